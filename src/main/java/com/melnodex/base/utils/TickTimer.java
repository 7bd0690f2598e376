/*
 * A Runnable that reposts itself on a main-looper Handler drives the ticks; start and stop add and
 * remove that one Runnable, so at most one tick is pending.
 */
package com.melnodex.base.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener on the main thread every interval between start and stop.
 */
public class TickTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TickListener listener;
    /**
     * Read on every tick; it only changes through start.
     */
    private int interval;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reposting before calling the listener lets onTick call stop and cancel the tick just
            // scheduled.
            handler.postDelayed(this, interval);
            listener.onTick();
        }
    };

    public TickTimer(TickListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts the count, so a second start does not double the ticks.
     */
    public void start(int intervalMs) {
        stop();
        interval = intervalMs;
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, intervalMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public interface TickListener {
        void onTick();
    }
}
