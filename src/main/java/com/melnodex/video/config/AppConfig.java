/*
 * Compile-time switches; only AD_ENABLE differs between builds, taken from BuildConfig.
 */
package com.melnodex.video.config;

import com.melnodex.child.story.BuildConfig;

public class AppConfig {
    public static final boolean PRAISE_ENABLE = true;
    public static final boolean AD_ENABLE = BuildConfig.AD_ENABLE;
    /**
     * How the app was installed: 0 for a store install.
     */
    public static final int INSTALL_TYPE = 0;
    /**
     * Whether the video module is offered to the game.
     */
    public static final boolean VENABLE = true;
}
