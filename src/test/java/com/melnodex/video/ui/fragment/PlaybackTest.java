/*
 * Plays videos in VideoPlayActivity and its DuoMvFrg fragment against a local stub server, with
 * Robolectric's MediaPlayer shadow reporting every video as 60 s long. Robolectric never creates a
 * surface by itself, so playOn waits for the fragment's new video view, fires its surface
 * callbacks, then idles until playback starts. Every change of video replaces the view, which is
 * why the previous view is passed in. Timed behaviour such as progress labels, completion, retries
 * and stall checks runs by advancing the main looper clock. Every activity opened is destroyed in
 * tearDown, and tests that end one early take it off the list first.
 */
package com.melnodex.video.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.manager.MvCacheManager;
import com.melnodex.video.player.impl.DuoMvPlayer;
import com.melnodex.video.player.playlist.PlaylistManager;
import com.melnodex.video.stub.VideoApiServer;
import com.melnodex.video.ui.activity.VideoPlayActivity;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shoujiduoduo.duovideolib.R;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Rebuilt from the stub file before each test and started on port 18090; a test may stop it
     * and start one with other data.
     */
    private VideoApiServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The create listener keeps the most recently created MediaPlayer here, so tests can fire its
     * error listener.
     */
    private MediaPlayer lastPlayer;

    @Before
    public void setUp() {
        server = VideoApiServer.fromFile(new File("stubs/videoapi/videos.json"));
        server.start(18090);
        // MediaInfo gives every data source a 60000 ms duration and a 100 ms preparation delay, so
        // a test can run a video to its end by advancing 61 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private VideoPlayActivity open(Intent intent) {
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static DuoMvFrg fragment(VideoPlayActivity activity) {
        return (DuoMvFrg) activity.getSupportFragmentManager().findFragmentById(R.id.melnodex_player_holder);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms so background threads can progress, then advances the looper by
        // 100 ms so delayed messages fire, for up to 100 rounds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a new surface after old and creates it as the device would. */
    private static void createSurface(DuoMvFrg frg, View old) throws InterruptedException {
        // A new video replaces the view, so the wait is for one that differs from old.
        idleUntil(() -> frg.getVideoView() != null && frg.getVideoView() != old);
        SurfaceHolder holder = shadowOf((SurfaceView) frg.getVideoView()).getFakeSurfaceHolder();
        // Calling each registered callback with the fake holder does what a real device would do
        // once the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) frg.getVideoView()).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Creates the next surface and waits for playback. */
    private static void playOn(DuoMvFrg frg, View old) throws InterruptedException {
        createSurface(frg, old);
        idleUntil(frg::isPlaying);
    }

    private static String text(VideoPlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(VideoPlayActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int index() {
        return PlaylistManager.getInstance().getCurIndex();
    }

    @Test
    public void albumFromTheGamePlaysAndTheControlsDriveIt() throws Exception {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // PlayVideoById(101) from the game starts the activity on the first video of an album with
        // two categories and four videos.
        NativeInteraction.PlayVideoById(101);
        VideoPlayActivity activity = open(shadowOf(game).getNextStartedActivity());
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        assertEquals("丑小鸭", text(activity, R.id.tv_video_title));
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_categories)).getCount());
        assertEquals(4, ((ListView) activity.findViewById(R.id.lv_videos)).getCount());
        // After 3 s the duration label reads 01:00, from the 60000 ms media info, and the position
        // has moved off 00:00.
        idleFor(3000);
        assertEquals("01:00", text(activity, R.id.tv_duration));
        assertNotEquals("00:00", text(activity, R.id.tv_position));

        View surface = frg.getVideoView();
        // Next and previous each swap in a new view and move the playlist index, here from 0 to 1
        // and back.
        click(activity, R.id.bt_next);
        playOn(frg, surface);
        assertEquals(1, index());
        assertEquals("海的女儿", text(activity, R.id.tv_video_title));

        surface = frg.getVideoView();
        click(activity, R.id.bt_prev);
        playOn(frg, surface);
        assertEquals(0, index());

        surface = frg.getVideoView();
        ListView videos = activity.findViewById(R.id.lv_videos);
        videos.performItemClick(videos, 2, 2);
        playOn(frg, surface);
        assertEquals("卖火柴的小女孩", text(activity, R.id.tv_video_title));

        // The play button pauses and shows the paused label; a second tap resumes.
        click(activity, R.id.bt_play);
        assertFalse(frg.isPlaying());
        assertEquals("已暂停", text(activity, R.id.tv_play_state));
        click(activity, R.id.bt_play);
        assertTrue(frg.isPlaying());

        surface = frg.getVideoView();
        // Running 61 s past the 60 s video lets it complete, and the next one starts, moving the
        // index from 2 to 3.
        idleFor(61000);
        playOn(frg, surface);
        assertEquals(3, index());

        // Back is reported as handled but does not finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void categoryAndVideoAreRememberedForTheNextVisit() throws Exception {
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 102));
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        View surface = frg.getVideoView();
        ListView categories = activity.findViewById(R.id.lv_categories);
        // A category click at position 1 and then a video click at position 2 are remembered;
        // reopening with the same cid comes back to that category and video at index 2.
        categories.performItemClick(categories, 1, 1);
        playOn(frg, surface);
        assertEquals("青蛙王子", text(activity, R.id.tv_video_title));
        surface = frg.getVideoView();
        ListView videos = activity.findViewById(R.id.lv_videos);
        videos.performItemClick(videos, 2, 2);
        playOn(frg, surface);
        // Taken off opened before being destroyed, so tearDown does not destroy it a second time.
        opened.remove(0).pause().stop().destroy();

        VideoPlayActivity again = open(new Intent().putExtra("cid", 102));
        playOn(fragment(again), null);
        assertEquals("不来梅的城市乐手", text(again, R.id.tv_video_title));
        assertEquals(2, index());
    }

    /** The default album with one category of count videos. */
    private static String album(int count) {
        StringBuilder videos = new StringBuilder();
        // Ids run from 60001 upward, and every video lasts 60000 ms.
        for (int i = 1; i <= count; i++) {
            videos.append(i > 1 ? "," : "").append("{\"id\":").append(60000 + i).append(",\"title\":\"v").append(i)
                    .append("\",\"duration\":60000,\"filesize\":1000,\"source\":\"melnodex\"}");
        }
        return "{\"albumPid\":26,\"defaultAlbum\":7,\"albums\":[{\"id\":7,\"name\":\"a\",\"categories\":["
                + "{\"id\":71,\"name\":\"c\",\"videos\":[" + videos + "]}]}]}";
    }

    @Test
    public void theListsEndLoadsTheNextPage() throws Exception {
        server.stop();
        // A single category of 130 videos: the list first shows 100, and selecting row 99 loads
        // the remaining 30 into both the list and the playlist.
        server = new VideoApiServer(album(130));
        server.start(18090);
        VideoPlayActivity activity = open(new Intent());
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        ListView list = activity.findViewById(R.id.lv_videos);
        assertEquals(100, list.getCount());
        list.setSelection(99);
        idleUntil(() -> list.getCount() == 130);
        assertEquals(130, PlaylistManager.getInstance().getPlaylist().size());

        // The next page comes from the cache first; the changed network page is not added again.
        opened.remove(0).pause().stop().destroy();
        server.stop();
        // The new data has 131 videos, so any network page added on top of the cached one would
        // push the count above 130.
        server = new VideoApiServer(album(131));
        server.start(18090);
        VideoPlayActivity again = open(new Intent());
        playOn(fragment(again), null);
        ListView more = again.findViewById(R.id.lv_videos);
        more.setSelection(99);
        idleUntil(() -> more.getCount() == 130);
        // After reaching 130 the loop keeps idling for up to 20 more rounds, giving a late network
        // page time to appear.
        for (int i = 0; i < 20 && more.getCount() == 130; i++) {
            Thread.sleep(20);
            idleFor(100);
        }
        assertEquals(130, more.getCount());
    }

    @Test
    public void aYoukuVideoLoops() throws Exception {
        // In category 105 the video at position 3 plays again after its 60 s end instead of moving
        // on, and the index stays at 3.
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 105));
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        View surface = frg.getVideoView();
        ListView videos = activity.findViewById(R.id.lv_videos);
        videos.performItemClick(videos, 3, 3);
        playOn(frg, surface);
        surface = frg.getVideoView();
        idleFor(61000);
        playOn(frg, surface);
        assertEquals("拔萝卜", text(activity, R.id.tv_video_title));
        assertEquals(3, index());
    }

    @Test
    public void errorsRetryUntilTheFifthOnOneVideo() throws Exception {
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 103));
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        MediaPlayer failing = lastPlayer;
        // Each of the first four errors shows the loading label and is retried on a new view.
        for (int i = 1; i <= 4; i++) {
            View surface = frg.getVideoView();
            shadowOf(failing).invokeErrorListener(1, -1010);
            assertEquals("加载中…", text(activity, R.id.tv_play_state));
            idleUntil(() -> frg.getVideoView() != surface);
        }
        // The fifth error on the same video shows the error label, and the playlist does not skip
        // but stays at index 0.
        shadowOf(failing).invokeErrorListener(1, -1010);
        assertEquals("播放出错，点击重试", text(activity, R.id.tv_play_state));
        assertEquals(0, index());
    }

    @Test
    public void aStalledStartIsRequestedAgainThenMarkedAnError() throws Exception {
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 104));
        DuoMvFrg frg = fragment(activity);
        // No surface is ever created here, so playback never starts.
        idleUntil(() -> frg.getVideoView() != null);
        View first = frg.getVideoView();
        // The first view survives 11 s; by 13 s the start has been requested again on a new view,
        // still loading, and 20 s later it is marked as an error.
        idleFor(11000);
        assertEquals(first, frg.getVideoView());
        idleFor(2000);
        assertNotEquals(first, frg.getVideoView());
        assertEquals("加载中…", text(activity, R.id.tv_play_state));
        idleFor(20000);
        assertEquals("播放出错，点击重试", text(activity, R.id.tv_play_state));
    }

    @Test
    public void withoutNetworkItSkipsFiveTimesThenAsks() throws Exception {
        // With no active network every load fails.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        VideoPlayActivity activity = open(new Intent());
        // the first load and the skip it makes are two of the five
        idleUntil(() -> index() == 1);
        // Clicks are 600 ms apart; with four videos here the index goes to 2, then 3, then wraps
        // to 0, and no dialog shows yet.
        for (int i = 2; i <= 4; i++) {
            idleFor(600);
            click(activity, R.id.bt_next);
            assertEquals(i % 4, index());
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        }
        idleFor(600);
        // This click is one skip too many, so a dialog is shown instead.
        click(activity, R.id.bt_next);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void leavingAndComingBackKeepsThePosition() throws Exception {
        // Starting an empty playlist drops any playlist a previous test left in the singleton.
        PlaylistManager.getInstance().startPlaylist(new DuoList<>(), 0);
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("cid", 105)).setup();
        VideoPlayActivity activity = controller.get();
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        idleFor(5000);
        int position = frg.getPlayProgress();
        View surface = frg.getVideoView();
        // Pausing and resuming replaces the surface, and playback picks up within 1 s of where it
        // stood after 5 s.
        controller.pause();
        controller.resume();
        opened.add(controller);
        playOn(frg, surface);
        assertTrue(Math.abs(frg.getPlayProgress() - position) < 1000);

        // Paused before leaving, the video stays paused after the return and the new surface, even
        // 3 s later, until play is tapped.
        click(activity, R.id.bt_play);
        surface = frg.getVideoView();
        controller.pause();
        controller.resume();
        createSurface(frg, surface);
        idleFor(3000);
        assertFalse(frg.isPlaying());
        assertEquals("已暂停", text(activity, R.id.tv_play_state));
        click(activity, R.id.bt_play);
        idleUntil(frg::isPlaying);
    }

    @Test
    public void seeksInsideTheBufferAtOnceAndBeyondItOnlyWhileCaching() throws Exception {
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 101));
        DuoMvFrg frg = fragment(activity);
        playOn(frg, null);
        // A 50% buffering update marks 30 s of the 60 s video as buffered, so a seek to 20 s takes
        // effect at once.
        frg.player.onBufferingUpdate(lastPlayer, 50);
        frg.seekTo(20000);
        idleFor(100);
        assertTrue(Math.abs(frg.getPlayProgress() - 20000) < 1000);
        // Once caching has finished, a seek to 45 s, past the buffer, is refused with a toast.
        idleUntil(() -> !MvCacheManager.getMvCache().isCaching());
        assertFalse(frg.seekTo(45000));
        idleFor(100);
        assertEquals("无法调整进度，请下载完成后重试", ShadowToast.getTextOfLatestToast());

        // A socket that is never answered keeps the cache busy; while caching is under way the
        // same seek is accepted and shows the buffering label.
        try (ServerSocket silent = new ServerSocket(0)) {
            VideoBean slow = new VideoBean();
            slow.rid = 1;
            slow.url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.mp4";
            MvCacheManager.getMvCache().requestUrl(slow, DuoMvFrg.QUALITYTYPE_HIGH);
            idleUntil(() -> MvCacheManager.getMvCache().isCaching());
            assertTrue(frg.seekTo(45000));
            assertEquals("缓冲中…", text(activity, R.id.tv_play_state));
            MvCacheManager.getMvCache().release();
        }
    }

    @Test
    public void theViewHostPlaysThroughTheSameCacheAndControls() throws Exception {
        VideoPlayActivity activity = open(new Intent().putExtra("cid", 104));
        playOn(fragment(activity), null);
        // DuoMvPlayer hosts the player in a TextureView and shares the activity's controls, so the
        // title appears in the activity's title view.
        DuoMvPlayer view = new DuoMvPlayer(activity, null);
        view.start();
        idleUntil(() -> view.getVideoView() != null);
        TextureView texture = (TextureView) view.getVideoView();
        // As with the surface view, Robolectric never makes the texture available, so the test
        // calls the listener itself.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleUntil(view::isPlaying);
        assertEquals("龟兔赛跑", text(activity, R.id.tv_video_title));

        MediaPlayer failing = lastPlayer;
        // After an error the view is replaced, and no new MediaPlayer is created until the new
        // texture is available.
        shadowOf(failing).invokeErrorListener(1, -1010);
        idleUntil(() -> view.getVideoView() != texture);
        assertSame("no player before the new surface", failing, lastPlayer);
        ((TextureView) view.getVideoView()).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idleUntil(view::isPlaying);
        // Destroying the host releases the player, leaving it in the END state.
        view.onFragmentDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer).getState());
    }
}
