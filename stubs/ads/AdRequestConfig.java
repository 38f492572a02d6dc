/*
 * Stand-in for the ad SDK's ad request (no ad SDK is served here). It carries nothing.
 */
package ads;

public class AdRequestConfig {

    public static class Builder {
        public AdRequestConfig build() {
            return new AdRequestConfig();
        }
    }
}
