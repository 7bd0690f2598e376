/*
 * Reads the two policy addresses from string resources through the caller's context, which must
 * not be null.
 */
package com.melnodex.child.story.utils;

import android.content.Context;

import com.melnodex.child.story.R;

/**
 * Addresses of the policy pages; they are settings (res/values/settings.xml).
 */
public class UrlUtils {
    public static String getPolicyUrl(Context context) {
        return context.getString(R.string.policy_url);
    }

    public static String getAgreementUrl(Context context) {
        return context.getString(R.string.agreement_url);
    }
}
