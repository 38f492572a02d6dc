/*
 * Stand-in for the ad SDK's interstitial ad (no ad SDK is served here). No ad ever fills: every
 * load reports a no-fill failure on the main thread, unless a test has called fillNextLoad().
 * Showing a filled ad runs its content callbacks: shown, impression, dismissed.
 */
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdContentCallback;
import ads.AdLoadFailure;
import ads.AdRequestConfig;

public class FullScreenAd {
    private static boolean fillNext;
    private AdContentCallback contentCallback;

    /** For tests only: the next load fills. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void load(Context context, String adUnitId, AdRequestConfig request, FullScreenAdLoadCallback callback) {
        final boolean fill = fillNext;
        fillNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new FullScreenAd());
            } else {
                callback.onAdFailedToLoad(new AdLoadFailure());
            }
        });
    }

    public void setContentCallback(AdContentCallback callback) {
        contentCallback = callback;
    }

    public void show(Activity activity) {
        if (contentCallback != null) {
            contentCallback.onAdShown();
            contentCallback.onAdImpression();
            contentCallback.onAdDismissed();
        }
    }
}
