/*
 * Loads one rewarded ad as the screen is created and waits for a tap on the watch button. A tap
 * either tells the user the ad is still loading or shows the ad. The reward callback then saves
 * the current time in the same "yyyy-MM-dd HH:mm:ss" form that RelativeTime parses, and closes the
 * screen.
 */
package br.com.drarenia;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Removes the ads for a day once the user has watched a rewarded video: the time of the reward is
 * stored in the "SEM_ADS" preferences that MainActivity.checkCanShowAds reads.
 */
public class RemoverAdsActivity extends AppCompatActivity {

    /**
     * Created and loaded once per onCreate; the click listener reads it later, after the load has
     * had time to answer.
     */
    private RewardedAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remover_ads);

        // The load answers asynchronously, so isLoaded stays false for a tap that comes before it,
        // and that tap only shows the toast.
        rewardedAd = new RewardedAd(this, getString(R.string.admob_rewarded));
        // Nothing is done when the load finishes; readiness is checked through isLoaded at tap
        // time instead.
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
        });

        findViewById(R.id.assistirVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rewardedAd.isLoaded()) {
                    Toast.makeText(RemoverAdsActivity.this, R.string.anuncio_carregando, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The activity is closed only inside the reward callback, so closing the ad
                // without earning the reward leaves this screen open and stores nothing.
                rewardedAd.show(RemoverAdsActivity.this, new RewardedAdCallback() {
                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        // The file name and the key are both "SEM_ADS". The pattern has to stay
                        // the one its readers parse, or RelativeTime would return the raw string.
                        // apply writes to disk in the background.
                        getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE).edit()
                                .putString("SEM_ADS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                                .apply();
                        finish();
                    }
                });
            }
        });
    }
}
