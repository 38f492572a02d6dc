/*
 * Stand-in for the Mobile Ads SDK's entry point (the SDK is not served here): nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here; the SDK starts its services.
     */
    public static void initialize(Context context) {
    }
}
