// Stand-in for the Xiaomi ad SDK's MMAdFullScreenInterstitial: no real ads; a load answers on the
// main looper with a new ad, or with a load error while a test's failNextLoads count lasts.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdFullScreenInterstitial {
    private static int failingLoads = 0;

    private final String adId;

    public MMAdFullScreenInterstitial(Context context, String adId) {
        this.adId = adId;
    }

    /** Test switch: the next count loads answer onFullScreenInterstitialAdLoadError. */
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

    public void load(MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        final boolean fail = takeFailure();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onFullScreenInterstitialAdLoadError(new MMAdError(-1, "no ad (stand-in): " + adId));
                } else {
                    listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
                }
            }
        });
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoadError(MMAdError error);

        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);
    }
}
