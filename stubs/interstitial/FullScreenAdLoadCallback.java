/*
 * Stand-in for the ad SDK's interstitial load callback.
 */
package interstitial;

import ads.AdLoadFailure;

public abstract class FullScreenAdLoadCallback {
    public void onAdLoaded(FullScreenAd ad) {
    }

    public void onAdFailedToLoad(AdLoadFailure error) {
    }
}
