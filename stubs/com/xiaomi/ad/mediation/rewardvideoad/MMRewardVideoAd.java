// Stand-in for the Xiaomi ad SDK's MMRewardVideoAd: no real video; showAd answers on the main
// looper with the callbacks of the outcome a test picked (default: watched to the reward).
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    public static final int SHOW_REWARD = 0;
    public static final int SHOW_SKIP = 1;
    public static final int SHOW_ERROR = 2;

    private static int nextShow = SHOW_REWARD;

    private RewardVideoAdInteractionListener listener;

    MMRewardVideoAd() {
    }

    /** Test switch: the outcome of the next showAd only; later shows reward again. */
    public static synchronized void setNextShow(int outcome) {
        nextShow = outcome;
    }

    private static synchronized int takeNextShow() {
        int outcome = nextShow;
        nextShow = SHOW_REWARD;
        return outcome;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored and no video plays, whereas the SDK shows the video in that
     * activity.
     */
    public void showAd(Activity activity) {
        final int outcome = takeNextShow();
        final RewardVideoAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        final MMRewardVideoAd ad = this;
        // One posted task fires every callback of the outcome back to back, with no user watching,
        // skipping or closing in between.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (outcome == SHOW_ERROR) {
                    l.onAdError(ad, new MMAdError(-2, "show failed (stand-in)"));
                } else if (outcome == SHOW_SKIP) {
                    l.onAdShown(ad);
                    l.onAdVideoSkipped(ad);
                    l.onAdClosed(ad);
                } else {
                    l.onAdShown(ad);
                    l.onAdReward(ad, new MMAdReward());
                    l.onAdVideoComplete(ad);
                    l.onAdClosed(ad);
                }
            }
        });
    }

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdClicked(MMRewardVideoAd ad);
    }
}
