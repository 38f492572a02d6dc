/*
 * Stand-in for the ad SDK's full-screen content callback: every event is a no-op unless overridden.
 */
package ads;

public abstract class AdContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissed() {
    }

    public void onAdShowFailed(AdShowFailure error) {
    }

    public void onAdImpression() {
    }

    public void onAdShown() {
    }
}
