/*
 * Answers connectivity questions from the active network ConnectivityManager reports, looked up
 * afresh on every call so a change is seen at once.
 */
package com.melnodex.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.javascript.App;

public class NetworkUtils {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null, which both checks turn into false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        // Wi-Fi or any other connected type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
