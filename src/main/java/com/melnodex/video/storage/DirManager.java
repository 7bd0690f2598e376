/*
 * Gives the absolute path of a per-type folder under the app's files directory, creating it when
 * absent; type 3 gives files/dir3 and type 4 gives files/dir4.
 */
package com.melnodex.video.storage;

import org.cocos2dx.javascript.App;

import java.io.File;

/**
 * Folders in the app's private storage, one per type (11 holds the game's saved files).
 */
public class DirManager {
    public static final int MV_CACHE = 3;
    public static final int MV_DOWNLOAD = 4;

    public static String getDir(int type) {
        File dir = new File(App.getContext().getFilesDir(), "dir" + type);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
