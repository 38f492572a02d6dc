/*
 * Stand-in for the consent library's form (the library is not served here); only its dismissal
 * listener is used.
 */
package com.google.android.ump;

/**
 * Has no show(), unlike the library's ConsentForm.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
