/*
 * Runs the screens in the order a device would, passing each activity's started Intent into the
 * next Robolectric build, and prints the visible texts that texts() gathers from each window. The
 * VideoApiServer is started before any screen and stopped in finally, so its port is released even
 * when a screen throws.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.melnodex.video.stub.VideoApiServer;
import com.melnodex.video.ui.activity.VideoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a device would: the launcher, the game screen, then, as the
 * game's script does, the album list from the video API stand-in. Prints what each screen shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        VideoApiServer server = VideoApiServer.fromFile(new File("stubs/videoapi/videos.json"));
        // A fixed port, not 0, so if another server already holds 18090, start() throws
        // UncheckedIOException before any screen is built.
        server.start(18090);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print("Launcher", splash);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity game = Robolectric.buildActivity(AppActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print("Game", game);

            NativeInteraction.PlayVideo();
            next = shadowOf(game).getNextStartedActivity();
            Activity list = Robolectric.buildActivity(VideoListActivity.class, next).setup().get();
            // Polls up to 50 times at 100 ms, about five seconds, until at least three texts show.
            // Replies come from the server's own threads, so real time has to pass, and idling the
            // main looper after each sleep runs work posted meanwhile. The list is printed even if
            // the limit is hit.
            for (int i = 0; i < 50 && texts(list.getWindow().getDecorView()).size() < 3; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print("Album list", list);
        } finally {
            server.stop();
        }
    }

    private static void print(String screen, Activity activity) {
        System.out.println(screen + " (" + activity.getClass().getSimpleName() + "): "
                + texts(activity.getWindow().getDecorView()));
    }

    /**
     * Collects texts depth-first in view order. A view that is not VISIBLE drops its whole
     * subtree, and empty TextViews are skipped. So a visible layout holding TextViews "A" and ""
     * plus a GONE group with "B" gives [A].
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
