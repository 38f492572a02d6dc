/*
 * Stand-in for the ad SDK's interstitial ad (no ad SDK is served here). No ad ever fills: every
 * load reports a no-fill failure on the main thread, unless a test has called fillNextLoad().
 * Showing a filled ad runs its content callbacks: shown, impression, dismissed.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private static boolean fillNext;
    private FullScreenContentCallback contentCallback;

    /** For tests only: the next load fills. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        final boolean fill = fillNext;
        fillNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    /**
     * Calls back before returning; the SDK reports dismissal only after the user closes the ad.
     */
    public void show(Activity activity) {
        if (contentCallback != null) {
            contentCallback.onAdShowedFullScreenContent();
            contentCallback.onAdImpression();
            contentCallback.onAdDismissedFullScreenContent();
        }
    }
}
