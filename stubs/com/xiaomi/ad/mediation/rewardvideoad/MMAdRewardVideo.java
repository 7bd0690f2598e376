// Stand-in for the Xiaomi ad SDK's MMAdRewardVideo: no real ads; a load answers on the main
// looper with a new reward ad, or with a load error while a test's failNextLoads count lasts.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdRewardVideo {
    private static int failingLoads = 0;

    private final String adId;

    public MMAdRewardVideo(Context context, String adId) {
        this.adId = adId;
    }

    /** Test switch: the next count loads answer onRewardVideoAdLoadError. */
    public static synchronized void failNextLoads(int count) {
        failingLoads = count;
    }

    private static synchronized boolean takeFailure() {
        if (failingLoads > 0) {
            failingLoads--;
            return true;
        }
        return false;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, final RewardVideoAdListener listener) {
        final boolean fail = takeFailure();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onRewardVideoAdLoadError(new MMAdError(-1, "no ad (stand-in): " + adId));
                } else {
                    listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
                }
            }
        });
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
