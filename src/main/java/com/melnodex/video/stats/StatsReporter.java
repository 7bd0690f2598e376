package com.melnodex.video.stats;

import com.melnodex.base.log.AppLog;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.javascript.App;

public class StatsReporter {
    /**
     * Sends an analytics event; category and params together make its value.
     */
    public static void report(String category, String event, String params) {
        AppLog.d("StatsReporter", event + ":" + category + params);
        MobclickAgent.onEvent(App.getContext(), event, category + params);
    }
}
