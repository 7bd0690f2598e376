/*
 * Registers the application in a static field during onCreate, so getInstance and getContext
 * return null until then. The same onCreate builds the shared main-thread handler, the SDK, the
 * image loader and the video database session, in that order.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnodex.child.story.b.MiSdkHelper;
import com.melnodex.video.DuoVideoLib;
import com.melnodex.video.db.greendao.DaoMaster;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: starts the Mi SDK, the image loader (its disk cache holds the game's images)
 * and the video database.
 */
public class App extends Application {
    private static App instance;
    private Handler mainHandler;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code run by the setup below can already reach the context through
        // getContext.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        MiSdkHelper.initSdk(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());
        // Opens duovideo.db for writing and stores one session in DuoVideoLib's static field for
        // the video code.
        DuoVideoLib.mDaoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "duovideo.db").getWritableDb()).newSession();
    }
}
