/*
 * Static getters and setters over one private preferences file, fetched from the application
 * context on each call.
 */
package com.melnodex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.javascript.App;

/**
 * Values kept across starts in the app's shared preferences.
 */
public class PrefUtils {
    private static SharedPreferences prefs() {
        // Every key of the app shares the "app_prefs" file.
        return App.getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // defValue is returned until the key has been put.
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
