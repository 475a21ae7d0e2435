package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the ads SDK's rewarded ad, which no registry reached here serves. The app only
 * keeps a field of this type.
 */
public class RewardedAd {
}
