/*
 * Stand-in for the ad SDK's rewarded-ad load callback, under the names its caller uses:
 * a = load failed, b = loaded.
 */
package v3;

import ads.AdLoadFailure;

public abstract class d_2 {
    public void a(AdLoadFailure error) {
    }

    public void b(Object ad) {
    }
}
