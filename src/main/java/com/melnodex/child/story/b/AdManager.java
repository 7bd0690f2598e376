/*
 * Loads and shows one full-screen interstitial and one rewarded video through the Xiaomi mediation
 * SDK, keeping at most one loaded ad of each kind cached for the game. init() must run first to
 * call onCreate on both loaders and start the first loads. Show calls then take the cached ad,
 * show it on the UI thread and immediately load a replacement, or, when nothing is cached, load
 * with showWhenLoaded set. Failed loads retry with exponential backoff, and rewarded-video
 * outcomes are reported to the game's JavaScript on the GL thread through window callbacks.
 */
package com.melnodex.child.story.b;

import android.os.Handler;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SplashActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdManager {
    public static AdManager INSTANCE = null;

    private MMAdRewardVideo rewardVideo;
    private MMAdFullScreenInterstitial interstitial;
    /**
     * Time of the last interstitial close; it starts at 0, so the first showInterstitial call is
     * never blocked by the interval check.
     */
    private long lastInterstitialTime = 0;
    /**
     * Built with the no-argument Handler constructor, so both handlers run retries on the looper
     * of the thread that first creates the manager, and that thread must have a looper.
     */
    private Handler interstitialHandler = new Handler();
    private Handler rewardHandler = new Handler();
    /**
     * Loaded interstitial waiting to be shown; it is cleared before showing, so each ad object is
     * shown once.
     */
    private MMFullScreenInterstitialAd interstitialAd = null;
    private MMRewardVideoAd rewardVideoAd;

    // 最低插屏间隔时间
    private int interstitialIntervalMs  = 2 * 60 * 1000; // 2分钟

    /**
     * Consecutive load failures per ad kind, used as the backoff exponent and reset to 0 after a
     * successful load.
     */
    private int interstitialRetryCount = 0;
    private int rewardRetryCount = 0;

    private AdManager() {
        rewardVideo = new MMAdRewardVideo(App.getContext(), "YOUR_REWARD_VIDEO_AD_ID");
        interstitial = new MMAdFullScreenInterstitial(App.getContext(), "YOUR_INTERSTITIAL_AD_ID");
    }

    public static AdManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new AdManager();
        return INSTANCE;
    }

    public void showInterstitial() {
        // lastInterstitialTime is only set when an ad closes, so the two-minute gap is measured
        // from the previous close; calls inside the gap are dropped without loading anything.
        if (System.currentTimeMillis() - lastInterstitialTime < interstitialIntervalMs) return;
        AppActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    MMFullScreenInterstitialAd ad = interstitialAd;
                    // Clearing the cache before showing means a second call while this ad is on
                    // screen loads a new ad instead of reusing this one.
                    interstitialAd = null;

                    MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener listener = new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                        @Override
                        public void onAdClicked(MMFullScreenInterstitialAd ad) {

                        }

                        @Override
                        public void onAdShown(MMFullScreenInterstitialAd ad) {

                        }

                        @Override
                        public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {

                        }

                        @Override
                        public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {

                        }

                        @Override
                        public void onAdClosed(MMFullScreenInterstitialAd ad) {
                            // Starts the minimum-interval window only once the user has dismissed
                            // the ad.
                            lastInterstitialTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String message) {
                            Log.i("onAdRenderFail", message);
                        }
                    };

                    ad.setInteractionListener(listener);
                    ad.showAd(AppActivity.Instance);
                    // 自动reload
                    loadInterstitial(false);
                } else {
                    // 没加载好，直接加载并且显示
                    loadInterstitial(true);
                }
            }
        });
    }

    /**
     * Reward videos have no minimum interval; every call either shows the cached ad or starts a
     * load that shows the ad when it is ready.
     */
    public void showRewardVideo() {
        AppActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rewardVideoAd != null) {
                    MMRewardVideoAd ad = rewardVideoAd;
                    rewardVideoAd = null;
                    showRewardAd(ad);
                } else {
                    // 没加载好，直接加载并且显示
                    loadRewardVideo(true);
                }
            }
        });
    }

    /**
     * Must run before any show call: it initializes both loaders and preloads one ad of each kind
     * without showing them.
     */
    public void init() {
        rewardVideo.onCreate();
        interstitial.onCreate();
        loadInterstitial(false);
        loadRewardVideo(false);
    }

    public void onResume() {

    }

    /**
     * No ad work is done before the splash screen, so it continues straight away.
     */
    public void onSplashStart(final SplashActivity activity) {
        activity.proceed();
    }

    /**
     * Clearing the handler first discards any scheduled retry when a new load starts, so at most
     * one interstitial retry is pending at a time.
     */
    private void loadInterstitial(final boolean showWhenLoaded) {
        // 清理掉已经Pending的加载
        interstitialHandler.removeCallbacksAndMessages(null);

        MMAdFullScreenInterstitial.FullScreenInterstitialAdListener interstitialListener = new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                interstitialRetryCount++;
                // Backoff is 2^min(6, retries) seconds: the first failure waits 2 s, the second 4
                // s, and from the sixth failure on the delay stays at 64 s.
                long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryCount)));
                // 延迟重试
                interstitialHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitial(false);
                    }
                }, delayMs);
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                // The ad is cached before showInterstitial is called, so that call finds it;
                // showInterstitial still rechecks the interval first.
                interstitialAd = mmFullScreenInterstitialAd;
                if (showWhenLoaded) {
                    showInterstitial();
                }
                interstitialRetryCount = 0;
            }
        };

        MMAdConfig interstitialConfig = new MMAdConfig();
        interstitialConfig.supportDeeplink = true;
        interstitialConfig.imageHeight = 1920;
        interstitialConfig.imageWidth = 1080;
        interstitialConfig.viewWidth = 1080;
        interstitialConfig.viewHeight = 1920;
        // Requests horizontal ads and ties the interstitial to AppActivity.Instance, which must
        // already exist when a load starts.
        interstitialConfig.interstitialOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;
        interstitialConfig.setInsertActivity(AppActivity.Instance);

        interstitial.load(interstitialConfig, interstitialListener);
    }

    /**
     * Like loadInterstitial, it clears pending retries first so only one reward retry is queued at
     * a time.
     */
    private void loadRewardVideo(final boolean showWhenLoaded) {
        // 清理掉已经Pending的加载
        rewardHandler.removeCallbacksAndMessages(null);

        MMAdRewardVideo.RewardVideoAdListener rewardListener = new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {
                // Caches the ad first so the showRewardVideo call below finds it and shows it.
                rewardVideoAd = mmRewardVideoAd;
                if (showWhenLoaded) {
                    showRewardVideo();
                }
                rewardRetryCount = 0;
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                rewardRetryCount++;
                // Same backoff as interstitials: 2, 4, 8 seconds and so on, staying at 64 s from
                // the sixth failure on.
                long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, rewardRetryCount)));
                // 延迟重试
                rewardHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadRewardVideo(false);
                    }
                }, delayMs);
                // 调用游戏处理视频失败
                if (showWhenLoaded) {
                    // Only a load started by a show request tells the game, through
                    // window.videoErrorCallback on the GL thread, that no video is coming;
                    // background preloads only schedule the retry.
                    Cocos2dxActivity activity = AppActivity.Instance;
                    if (activity != null) {
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("if(window.videoErrorCallback) {window.videoErrorCallback();}");
                            }
                        });
                    }
                }
            }
        };
        MMAdConfig rewardConfig = new MMAdConfig();
        rewardConfig.supportDeeplink = true;// 设置广告跳转deeplink是否调起
        rewardConfig.imageHeight = 1920;// 单位 px
        rewardConfig.imageWidth = 1080;// 单位 px
        rewardConfig.viewWidth = 1080;// 单位 px
        rewardConfig.viewHeight = 1920;// 单位 px
        // Requests one reward, named by rewardName, per completed video.
        rewardConfig.rewardCount = 1;// 本次激励视频奖励的数量
        rewardConfig.rewardName = "解锁";// 奖励名字
        rewardConfig.userId = "test1234";// 用户的id
        rewardConfig.setRewardVideoActivity(AppActivity.Instance);
        rewardVideo.load(rewardConfig, rewardListener);
    }

    /**
     * Shows an already loaded reward ad, wires its outcomes to the game's JavaScript, then starts
     * loading the next ad so one can be cached for the next request.
     */
    private void showRewardAd(MMRewardVideoAd ad) {
        MMRewardVideoAd.RewardVideoAdInteractionListener interactionListener = new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {

            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {

            }

            @Override
            public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                Cocos2dxActivity activity = AppActivity.Instance;
                if (activity != null) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A granted reward calls videoEndCallback(true) and then clears it, so
                            // this path fires the callback at most once per request.
                            Cocos2dxJavascriptJavaBridge.evalString("if(window.videoEndCallback) {window.videoEndCallback(true); window.videoEndCallback=null;}");
                        }
                    });
                }
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                Cocos2dxActivity activity = AppActivity.Instance;
                if (activity != null) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A skip reports false and also clears the callback, so a later event
                            // for the same request cannot call it again.
                            Cocos2dxJavascriptJavaBridge.evalString("if(window.videoEndCallback) {window.videoEndCallback(false); window.videoEndCallback=null;}");
                        }
                    });
                }
            }

            @Override
            public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {

            }

            @Override
            public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                Cocos2dxActivity activity = AppActivity.Instance;
                if (activity != null) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // Playback errors use the same videoErrorCallback as failed loads, so
                            // the game handles both cases the same way.
                            Cocos2dxJavascriptJavaBridge.evalString("if(window.videoErrorCallback) {window.videoErrorCallback();}");
                        }
                    });
                }
            }

            @Override
            public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {

            }
        };
        ad.setInteractionListener(interactionListener);
        ad.showAd(AppActivity.Instance);
        // 重新加载
        loadRewardVideo(false);
    }
}
