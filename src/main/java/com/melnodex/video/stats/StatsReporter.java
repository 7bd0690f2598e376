/*
 * Sends one analytics event through MobclickAgent with the application context; category and
 * params are joined with no separator, so "video" and "id=3" give "videoid=3".
 */
package com.melnodex.video.stats;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.javascript.App;

public class StatsReporter {
    /**
     * Sends an analytics event; category and params together make its value.
     */
    public static void report(String category, String event, String params) {
        MobclickAgent.onEvent(App.getContext(), event, category + params);
    }
}
