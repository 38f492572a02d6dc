/*
 * Stand-in for the ad SDK's ad request (no ad SDK is served here). It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Has no setters, unlike the SDK's AdRequest.Builder.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
