/*
 * Stand-in for the ad SDK's reward item (no ad SDK is served here). It carries nothing.
 */
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type, unlike the SDK's RewardItem.
 */
public class RewardItem {
}
