/*
 * Robolectric tests that drive AdManager through NativeInteraction and read back the script it
 * sends the game, which shows up as a log line under the Cocos2dxJavascriptJavaBridge tag. setUp
 * clears the AdManager singleton and starts a fresh AppActivity. Each test sets how the next loads
 * and the next shown video behave, and tearDown puts those back.
 */
package com.melnodex.child.story.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * Instrumenting AdManager's package makes its System.currentTimeMillis() follow Robolectric's clock,
 * which starts near 0 rather than at a device's epoch time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melnodex.child.story.b")
public class AdManagerTest {
    /**
     * The three scripts the game can get: reward earned, video skipped, and video error.
     */
    private static final String END_TRUE = "if(window.videoEndCallback) {window.videoEndCallback(true); window.videoEndCallback=null;}";
    private static final String END_FALSE = "if(window.videoEndCallback) {window.videoEndCallback(false); window.videoEndCallback=null;}";
    private static final String ERROR = "if(window.videoErrorCallback) {window.videoErrorCallback();}";

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        AdManager.INSTANCE = null;
        Robolectric.buildActivity(AppActivity.class).setup();
        looper.idle();
    }

    @After
    public void tearDown() {
        MMAdRewardVideo.failNextLoads(0);
        MMAdFullScreenInterstitial.failNextLoads(0);
        MMRewardVideoAd.setNextShow(MMRewardVideoAd.SHOW_REWARD);
        AdManager.INSTANCE = null;
        AppActivity.Instance = null;
    }

    /**
     * Counts bridge logs, runs the call, then idles the looper up to 100 times with 50 ms real
     * sleeps, about 5 s in all, since the script may come from another thread. Exactly one new log
     * must appear, and its text is returned.
     */
    private String script(Runnable call) throws InterruptedException {
        int before = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").size();
        call.run();
        for (int i = 0; i < 100; i++) {
            looper.idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
            if (logs.size() > before) {
                assertEquals(before + 1, logs.size());
                return logs.get(before).msg;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no script");
    }

    /** Shows the video with the next load failing: the result tells whether a loaded ad was ready. */
    private String showWithFailingLoad() throws InterruptedException {
        return script(() -> {
            MMAdRewardVideo.failNextLoads(1);
            NativeInteraction.showVideoAD();
        });
    }

    private void idleFor(long ms) {
        looper.idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void videoOutcomesReachTheGame() throws InterruptedException {
        NativeInteraction.initAD();
        looper.idle();
        // initAD loaded an ad, so the show plays it and rewards, while the load after it fails.
        assertEquals(END_TRUE, showWithFailingLoad());
        // Two seconds is the first retry delay, after which the next ad is ready.
        idleFor(2_000);
        MMRewardVideoAd.setNextShow(MMRewardVideoAd.SHOW_SKIP);
        assertEquals(END_FALSE, script(NativeInteraction::showVideoAD));
        MMRewardVideoAd.setNextShow(MMRewardVideoAd.SHOW_ERROR);
        assertEquals(ERROR, script(NativeInteraction::showVideoAD));
    }

    @Test
    public void failedVideoLoadsReportOnShowAndRetryAfterDoublingDelaysCappedAt64s() throws InterruptedException {
        // Seven failing loads retried after 2, 4, 8, 16, 32, 64 and 64 s put the first good load
        // at 190 s, so 1 ms earlier no ad is ready.
        MMAdRewardVideo.failNextLoads(7);
        NativeInteraction.initAD();
        looper.idle();
        idleFor(190_000 - 1);
        assertEquals(ERROR, showWithFailingLoad());
        // At the cap, each failing load pushes readiness 64 s on: 1 ms short of that the show
        // still errors, and at the full 64 s it plays.
        idleFor(64_000 - 1);
        assertEquals(ERROR, showWithFailingLoad());
        idleFor(64_000);
        assertEquals(END_TRUE, showWithFailingLoad());
        // After a good load the delay starts again at 2 s.
        idleFor(2_000);
        assertEquals(END_TRUE, showWithFailingLoad());
    }

    /** True when showInterAD asked for nothing: the last interstitial closed less than 2 minutes ago. */
    private boolean interstitialHeldBack() {
        NativeInteraction.showInterAD();
        // isIdle after the call means showInterAD queued nothing.
        return looper.isIdle();
    }

    private void showReadyInterstitial() {
        // The show still happens with the next load set to fail.
        MMAdFullScreenInterstitial.failNextLoads(1);
        assertFalse(interstitialHeldBack());
        looper.idle();
        assertTrue(interstitialHeldBack());
    }

    @Test
    public void interstitialShowsAtMostOncePerTwoMinutesAfterClose() {
        // Moved 2 minutes on first, as the clock starts near 0 and the hold-back is measured in
        // clock time.
        idleFor(120_000);
        MMAdFullScreenInterstitial.failNextLoads(1);
        NativeInteraction.initAD();
        looper.idle();
        // The first request queues work; idling runs the show and close, after which requests are
        // held back.
        assertFalse(interstitialHeldBack());
        looper.idle();
        assertTrue(interstitialHeldBack());
        // Held back at 119 999 ms after the close, and free again at exactly 120 000 ms.
        idleFor(120_000 - 1);
        assertTrue(interstitialHeldBack());
        idleFor(1);
        showReadyInterstitial();
        idleFor(120_000);
        showReadyInterstitial();
    }
}
