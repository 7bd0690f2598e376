package com.melnodex.base.utils;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.javascript.App;

public class MarketUtils {
    /**
     * Opens the package's page in an app store. Throws ActivityNotFoundException when no store is
     * installed, so the caller can tell the praise did not happen.
     */
    public static void goToMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}
