// Stand-in for AdMob's RewardedAdLoadCallback (AdMob is not served here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }
}
