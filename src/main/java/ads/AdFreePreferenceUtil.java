package ads;

/**
 * The ad-free (subscribed) flag for the running app. MainActivity loads it from the default
 * preferences at start and the purchase results set it; ads and the layer cap read it.
 */
public class AdFreePreferenceUtil {
    /**
     * Held only in memory for this process; it is false until something sets it, so ads show by
     * default.
     */
    private static boolean adFree;

    public static boolean isAdFree() { return adFree; }

    public static void setAdFree(boolean value) { adFree = value; }
}
