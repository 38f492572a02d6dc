/*
 * Stand-in for the ad SDK's show error. The stand-in ads never fail to show.
 */
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's AdError.
 */
public class AdError {
}
