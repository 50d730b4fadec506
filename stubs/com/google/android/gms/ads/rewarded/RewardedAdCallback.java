// Stand-in for AdMob's RewardedAdCallback (AdMob is not served here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public abstract void onUserEarnedReward(RewardItem reward);
}
