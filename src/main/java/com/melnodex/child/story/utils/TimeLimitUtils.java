/*
 * Stores the limit type in PrefUtils under one key and converts it to milliseconds.
 */
package com.melnodex.child.story.utils;

import com.melnodex.base.utils.PrefUtils;

/**
 * The parent's play time limit: type 0, 1 or 2 for 10, 20 or 30 minutes; -1 when none was set.
 */
public class TimeLimitUtils {
    private static final String KEY_TIME_LIMIT_TYPE = "time_limit_type";

    public static int getTimeLimitType() {
        return PrefUtils.getInt(KEY_TIME_LIMIT_TYPE, -1);
    }

    public static void setTimeLimitType(int type) {
        PrefUtils.putInt(KEY_TIME_LIMIT_TYPE, type);
    }

    /**
     * The stored limit in milliseconds, or 0 for no limit.
     */
    public static long getTimeLimitMs() {
        int type = getTimeLimitType();
        // Unset (-1) or any out-of-range stored value counts as no limit.
        if (type < 0 || type > 2) {
            return 0;
        }
        // e.g. type 1 gives 2 * 10 * 60 * 1000 = 1200000 ms; the L keeps the arithmetic in long.
        return (type + 1) * 10 * 60 * 1000L;
    }
}
