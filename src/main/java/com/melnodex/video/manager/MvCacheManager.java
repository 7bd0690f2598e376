/*
 * Holds one shared MvCache and one shared DownloadCache for the whole process. Both are built when
 * the class loads, and every caller gets the same instances. DownloadCache only looks up finished
 * downloads on disk.
 */
package com.melnodex.video.manager;

import android.net.Uri;

import com.melnodex.video.cache.MvCache;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.storage.DirManager;

import java.io.File;

public class MvCacheManager {
    /**
     * Static and final, so every getMvCache caller shares this cache and its state.
     */
    private static final MvCache mvCache = new MvCache();
    private static final DownloadCache downloadCache = new DownloadCache();

    public static MvCache getMvCache() {
        return mvCache;
    }

    public static DownloadCache getDownloadCache() {
        return downloadCache;
    }

    /**
     * Videos downloaded for playing offline, in DirManager.MV_DOWNLOAD named "rid.quality".
     */
    public static class DownloadCache {
        public Uri getDownloadUri(VideoBean bean, String quality) {
            // The file name is the bean's rid, a dot, then the quality string; for example, rid
            // 123 and quality "720" give "123.720".
            File file = new File(DirManager.getDir(DirManager.MV_DOWNLOAD), bean.rid + "." + quality);
            // Returns null when nothing is there, or when the path is a directory, so callers must
            // check before playing.
            return file.isFile() ? Uri.fromFile(file) : null;
        }
    }
}
