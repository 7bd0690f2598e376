/*
 * parse opens the asset, reads it as one string and copies adId from the object under the package
 * name; any failure leaves an empty config.
 */
package com.melnodex.child.story.utils;

import com.melnodex.base.log.AppLog;

import org.cocos2dx.javascript.App;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-package settings read from assets/global_config.json, keyed by package name.
 */
public class GlobalConfig {
    /**
     * Empty when the file, the package's entry or its adId is missing.
     */
    private String adId = "";

    public static GlobalConfig parse(String packageName) {
        GlobalConfig config = new GlobalConfig();
        try {
            InputStream in = App.getContext().getAssets().open("global_config.json");
            try {
                // The \A delimiter makes the whole stream one token; an empty file throws and is
                // caught below.
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // e.g. {"p.q": {"adId": "12"}} parsed for "p.q" gives adId "12"; a missing or
                // non-object entry gives null.
                JSONObject entry = new JSONObject(text).optJSONObject(packageName);
                if (entry != null) {
                    config.adId = entry.optString("adId", "");
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            AppLog.e("GlobalConfig", "no config for " + packageName + ": " + e);
        }
        return config;
    }

    public String getAdId() {
        return adId;
    }
}
