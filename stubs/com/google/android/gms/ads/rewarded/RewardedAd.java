// Stand-in for AdMob's RewardedAd (AdMob is not served here): a load answers later on the main
// looper, as the real service does; a shown ad counts as watched and grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            Log.d("Ads", "rewarded loaded");
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        Log.d("Ads", "rewarded shown");
        loaded = false;
        callback.onUserEarnedReward(new RewardItem() {
        });
    }
}
