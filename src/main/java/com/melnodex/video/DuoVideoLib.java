/*
 * Static holder of build values and the shared database session.
 */
package com.melnodex.video;

import com.melnodex.child.story.BuildConfig;
import com.melnodex.video.db.greendao.DaoSession;

public class DuoVideoLib {
    /**
     * Taken from the generated BuildConfig of com.melnodex.child.story.
     */
    public static final int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static final String UMENG_CHANNEL = BuildConfig.FLAVOR_channel;
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;

    /**
     * Opened by App at start-up.
     */
    public static DaoSession mDaoSession;
}
