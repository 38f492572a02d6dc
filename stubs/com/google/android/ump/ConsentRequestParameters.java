/*
 * Stand-in for the consent library's request parameters (the library is not served here).
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        /**
         * Drops the flag that the library would send.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
