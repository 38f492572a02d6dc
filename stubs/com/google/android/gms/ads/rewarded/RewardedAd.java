/*
 * Stand-in for the ad SDK's rewarded ad (no ad SDK is served here). No ad ever fills: every load
 * reports a no-fill failure on the main thread, unless a test has called fillNextLoad(). Showing a
 * filled ad runs: shown, the reward, impression, dismissed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static boolean fillNext;
    private FullScreenContentCallback contentCallback;

    /** For tests only: the next load fills. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        final boolean fill = fillNext;
        fillNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new RewardedAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (contentCallback != null) {
            contentCallback.onAdShowedFullScreenContent();
        }
        // Everything runs inside show(); the SDK rewards and dismisses later, while the user
        // watches and after the user closes the ad.
        rewardListener.onUserEarnedReward(new RewardItem());
        if (contentCallback != null) {
            contentCallback.onAdImpression();
            contentCallback.onAdDismissedFullScreenContent();
        }
    }
}
