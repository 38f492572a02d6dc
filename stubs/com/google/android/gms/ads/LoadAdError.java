/*
 * Stand-in for the ad SDK's load error: the stand-in ads never fill, so this is the no-fill error.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public static final int NO_FILL = 3;

    /**
     * Always 3 here; the SDK's error reports the actual failure code.
     */
    public int getCode() {
        return NO_FILL;
    }

    @Override
    public String toString() {
        return "Code: " + NO_FILL + ", Message: No fill.";
    }
}
