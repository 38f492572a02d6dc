/*
 * Shows an unlock prompt that lets the user watch a rewarded ad, upgrade through
 * InAppBillingActivity or close back to MainActivity. A rewarded ad starts loading as soon as the
 * screen is created; the watch text turns from gray to the accent color and the progress bar hides
 * once the ad is ready. After the user earns the reward and dismisses the ad, the screen closes
 * and opens StartActivity with the same position and projectName it received.
 */
package apps.one.studio.draw.animals.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.MainActivity;
import apps.one.studio.draw.animals.activity.StartActivity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class rewardActivity extends AppCompatActivity {

    private ImageButton closeButton;
    private TextView upgradeText, watchText;
    /**
     * Passed through unchanged to StartActivity after the reward.
     */
    int position;
    private String projectName;
    private RewardedAd rewardedAd;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unlock_reward_ads);
        setFinishOnTouchOutside(false);

        // Without extras, position stays 0 and projectName stays null, and those values are
        // forwarded as they are.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("position");
            projectName = bundle.getString("projectName");
        }


        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        // The load runs asynchronously and reports back later, after onCreate has bound watchText
        // and progressBar below.
        RewardedAd.load(this, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("reward Ads", adError.toString());
                // After a failed load, watch taps only log. The progress bar stays visible and the
                // text stays gray.
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                onRewardedAdLoaded(ad);
            }

            public void onRewardedAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                watchText.setTextColor(ContextCompat.getColor(rewardActivity.this, R.color.colorAccent));
                progressBar.setVisibility(View.INVISIBLE);
                Log.d("reward Ads", "Ad was loaded.");
            }
        });

        closeButton = findViewById(R.id.closeButton);
        upgradeText = findViewById(R.id.upgrade);
        watchText = findViewById(R.id.watch);
        progressBar = findViewById(R.id.progress);

        // The gray color is only a visual cue; taps are still handled and only log until the ad
        // has loaded.
        watchText.setTextColor(ContextCompat.getColor(rewardActivity.this, R.color.colorAccentGray));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rewardActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        upgradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rewardActivity.this, InAppBillingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        watchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd != null) {
                    rewardedAd.show(rewardActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // The dismiss handler is installed only from the reward callback, so
                            // closing the ad before earning the reward leaves the user on this
                            // screen.
                            if (rewardedAd != null) {
                                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        Log.d("reward Ads", "Ad was clicked.");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d("reward Ads", "Ad dismissed fullscreen content.");
                                        // The ad is cleared after it is shown, so another tap only
                                        // logs.
                                        rewardedAd = null;
                                        // finish only schedules the close, so starting
                                        // StartActivity right after it still works.
                                        finish();

                                        Bundle bundle = new Bundle();
                                        bundle.putInt("position", position);
                                        bundle.putString("projectName", projectName);
                                        Intent intent = new Intent(rewardActivity.this, StartActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("reward Ads", "Ad failed to show fullscreen content.");
                                        rewardedAd = null;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        Log.d("reward Ads", "Ad recorded an impression.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        Log.d("reward Ads", "Ad showed fullscreen content.");
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Log.d("reward Ads", "The rewarded ad wasn't ready yet.");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
