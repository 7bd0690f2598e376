/*
 * Game activity that registers itself as Instance, builds a plain view with a hidden banner, and
 * logs in through MiSdkHelper. Play time is counted only between onResume and onPause. onResume
 * schedules autoLock for what is left of the TimeLimitUtils limit, and onPause cancels it and adds
 * the elapsed time. When autoLock fires, it resets the count and opens LockActivity with isAuto
 * set.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnodex.child.story.R;
import com.melnodex.child.story.b.MiSdkHelper;
import com.melnodex.child.story.parent.LockActivity;
import com.melnodex.child.story.utils.TimeLimitUtils;
import com.melnodex.video.util.ScreenUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The scripts reach it through NativeInteraction and Instance. While it is
 * shown it counts play time against the parent's limit and opens the lock when the limit is
 * reached.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity Instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View banner;
    /**
     * Shown time since creation or since the last lock, summed over pauses; it lives only in this
     * instance.
     */
    private long playedMs = 0;
    private long resumedAt = 0;

    private final Runnable autoLock = new Runnable() {
        @Override
        public void run() {
            // Resetting both means the pause caused by opening LockActivity adds almost nothing,
            // so after the lock a full limit starts again.
            playedMs = 0;
            resumedAt = SystemClock.uptimeMillis();
            Intent intent = new Intent(AppActivity.this, LockActivity.class);
            intent.putExtra("isAuto", true);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        FrameLayout root = new FrameLayout(this);
        TextView game = new TextView(this);
        game.setText(R.string.app_name);
        root.addView(game);
        banner = new View(this);
        banner.setBackgroundColor(0xFF3F51B5);
        banner.setVisibility(View.GONE);
        root.addView(banner, new FrameLayout.LayoutParams(ScreenUtil.dp2px(this, 320), ScreenUtil.dp2px(this, 50)));
        setContentView(root);
        MiSdkHelper.login(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.uptimeMillis();
        long limitMs = TimeLimitUtils.getTimeLimitMs();
        // A limit of 0 or less means none. With a 10-minute limit and 6 minutes played, the lock
        // is posted 4 minutes ahead; played time past the limit gives a delay of 0.
        if (limitMs > 0) {
            handler.postDelayed(autoLock, Math.max(0, limitMs - playedMs));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(autoLock);
        playedMs += SystemClock.uptimeMillis() - resumedAt;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so an older instance's destroy does not wipe a
        // newer one.
        if (Instance == this) {
            Instance = null;
        }
    }

    public void endGame() {
        finish();
    }

    public void quitGame() {
        MiSdkHelper.exit(this);
    }

    /**
     * Shows or hides the banner area with its top left corner at x, y pixels.
     */
    public void showBanner(final boolean show, final int x, final int y) {
        // Posted to the UI thread, the only thread views may be changed on, so callers may use any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.setX(x);
                banner.setY(y);
                banner.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
