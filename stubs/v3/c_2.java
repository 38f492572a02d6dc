/*
 * Stand-in for the ad SDK's rewarded ad, under the names its caller uses: b = load, c = set the
 * content callback, d = show. No ad ever fills: every load reports a no-fill failure on the main
 * thread, unless a test has called fillNextLoad(). Showing a filled ad runs: shown, the reward,
 * impression, dismissed.
 */
package v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.AdContentCallback;
import ads.AdLoadFailure;
import ads.AdRequestConfig;
import d3.o_2;

public class c_2 {
    private static boolean fillNext;
    private AdContentCallback contentCallback;

    /** For tests only: the next load fills. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void b(Context context, String adUnitId, AdRequestConfig request, d_2 callback) {
        final boolean fill = fillNext;
        fillNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.b(new c_2());
            } else {
                callback.a(new AdLoadFailure());
            }
        });
    }

    public void c(AdContentCallback callback) {
        contentCallback = callback;
    }

    public void d(Activity activity, o_2 rewardListener) {
        if (contentCallback != null) {
            contentCallback.onAdShown();
        }
        rewardListener.a(new b_2());
        if (contentCallback != null) {
            contentCallback.onAdImpression();
            contentCallback.onAdDismissed();
        }
    }
}
