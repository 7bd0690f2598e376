/*
 * Records per key the uptime of the last allowed run in one static map; the method is synchronized
 * so a check and its update happen together.
 */
package com.melnodex.video.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets an action under one key run at most once per interval; a clock that went back lets it
 * run.
 */
public class ThrottleUtil {
    private static final Map<String, Long> lastRun = new HashMap<>();

    public static synchronized boolean canRun(String key, long intervalMs) {
        long now = SystemClock.uptimeMillis();
        Long last = lastRun.get(key);
        // With a 1000 ms interval and a last run at 5000, a call at 5999 is refused and one at
        // 6000 runs; a refused call keeps the stored time.
        if (last != null && now >= last && now - last < intervalMs) {
            return false;
        }
        lastRun.put(key, now);
        return true;
    }
}
