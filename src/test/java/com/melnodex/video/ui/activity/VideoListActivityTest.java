/*
 * Opens the album grid from the game through NativeInteraction.PlayVideo and checks paging, error
 * retry and history rows against a local stub server holding 65 albums. Albums arrive in pages of
 * 30, and past the last album the grid shows a footer text. Helpers scroll to an adapter position
 * before reading or tapping it. await polls while draining the main looper, because server replies
 * come back on other threads.
 */
package com.melnodex.video.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.melnodex.video.bean.VideoAlbum;
import com.melnodex.video.stub.VideoApiServer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import shoujiduoduo.duovideolib.R;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    /**
     * Holds 65 albums with ids 1000 to 1064, named A0 to A64; tests start it only when they want
     * the server reachable.
     */
    private final VideoApiServer server = new VideoApiServer(albums(65));
    private Activity game;
    private ActivityController<VideoListActivity> list;
    private EasyRecyclerView grid;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * For n = 2 this gives
     * {"albumPid":26,"albums":[{"id":1000,"name":"A0"},{"id":1001,"name":"A1"}]}.
     */
    private static String albums(int n) {
        StringBuilder json = new StringBuilder("{\"albumPid\":26,\"albums\":[");
        for (int i = 0; i < n; i++) {
            json.append(i > 0 ? "," : "").append("{\"id\":").append(1000 + i).append(",\"name\":\"A").append(i).append("\"}");
        }
        return json.append("]}").toString();
    }

    private void open() {
        // The game activity is kept across calls, so a second open starts the list from the same
        // game.
        if (game == null) {
            game = Robolectric.buildActivity(AppActivity.class).setup().get();
        }
        NativeInteraction.PlayVideo();
        list = Robolectric.buildActivity(VideoListActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        grid = list.get().findViewById(R.id.rv_video_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 100 times at 50 ms, about five seconds, and fails the test if the condition
        // is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private RecyclerArrayAdapter<VideoAlbum> adapter() {
        return (RecyclerArrayAdapter<VideoAlbum>) grid.getAdapter();
    }

    private int count() {
        // The adapter is null until the first page has loaded.
        return adapter() == null ? 0 : adapter().getCount();
    }

    private View at(int position) {
        RecyclerView.ViewHolder h = null;
        // The holder may not be laid out after one scroll, so scrolling and idling repeat up to
        // three times; scrolling to the last position is also what asks for the next page.
        for (int i = 0; i < 3 && h == null; i++) {
            grid.scrollToPosition(position);
            idle();
            h = grid.findViewHolderForAdapterPosition(position);
        }
        return h.itemView;
    }

    private String text(int position) {
        View view = at(position);
        // Positions at or past count() are the footer, which is itself the TextView carrying the
        // status.
        return ((TextView) (position < count() ? view.findViewById(R.id.tv_album_name) : view)).getText().toString();
    }

    private boolean history(int position) {
        return at(position).findViewById(R.id.ic_history).getVisibility() == View.VISIBLE;
    }

    private int tap(int position) {
        at(position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // Advancing the clock and taking the list activity back through restart and resume lets it
        // show the new history rows before the next read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        list.pause().stop().restart().start().resume();
        idle();
        return intent.getIntExtra("cid", 0);
    }

    @Test
    public void playVideoPagesAlbumsAndLeadsWithTheTwoLastOpened() throws Exception {
        server.start(18090);
        open();
        // Pages of 30 arrive as the end is reached: 30, then 60, then 65 with the no-more footer.
        await(() -> count() == 30);
        assertEquals("A0", text(0));
        assertFalse(history(0));
        at(30);
        await(() -> count() == 60);
        assertEquals("A59", text(59));
        at(60);
        await(() -> count() == 65 && "没有更多了".equals(text(65)));

        // Opening A5 puts a copy of it at the head with the history mark, and the plain albums
        // then start at position 1.
        assertEquals(1005, tap(5));
        assertEquals("A5", text(0));
        assertTrue(history(0));
        assertEquals("A0", text(1));
        assertFalse(history(1));
        // With A5 leading, position 8 is A7; with A7 and A5 leading, position 11 is A9. Only the
        // two most recent stay in front, so A9 and A7 lead, A0 is third, and the count is 65
        // albums plus two history rows, 67.
        assertEquals(1007, tap(8));
        assertEquals(1009, tap(11));
        assertEquals("A9", text(0));
        assertEquals("A7", text(1));
        assertTrue(history(0) && history(1));
        assertEquals("A0", text(2));
        assertFalse(history(2));
        assertEquals(67, count());
    }

    @Test
    public void failedPagesShowAnErrorThatRetriesOnATap() throws Exception {
        open();
        // Without a server the first page fails, so the error view shows and no adapter is set
        // until a tap on the view retries.
        View error = list.get().findViewById(R.id.view_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertNull(grid.getAdapter());
        server.start(18090);
        error.performClick();
        await(() -> count() == 30);
        assertEquals(View.GONE, error.getVisibility());

        // A later page that fails shows the retry text in the footer, and tapping the footer loads
        // that page.
        server.stop();
        at(30);
        await(() -> "加载失败，点击重试".equals(text(30)));
        server.start(18090);
        at(30).performClick();
        await(() -> count() == 60);
        assertEquals("A30", text(30));
    }

    @Test
    public void reopenedListShowsEachAlbumOnce() throws Exception {
        server.start(18090);
        open();
        await(() -> count() == 30);
        // The list is destroyed and reopened from the same game; after paging once more, the first
        // 60 items must be A0 to A59 with none repeated.
        list.pause().stop().destroy();
        open();
        await(() -> count() >= 30);
        at(count());
        await(() -> count() >= 60);
        for (int i = 0; i < 60; i++) {
            assertEquals("A" + i, adapter().getItem(i).name);
        }
    }
}
