/*
 * Callbacks that MvCache sends to observers attached under MessageID.OBSERVER_MVCACHE. Each one
 * tells the player where to play a video from, how caching or downloading is going, or that it
 * failed. When they are delivered through MessageCenter.notifyObservers, they run on the main
 * thread.
 */
package com.melnodex.video.listener;

import android.net.Uri;

/**
 * What MvCache tells its observers (MessageID.OBSERVER_MVCACHE) about the video it was asked for.
 */
public interface MvCacheListener {
    /**
     * Play from the video's network address; it is being cached meanwhile.
     */
    void onGetMVPlayerUrl(Uri uri);

    void onError(int errorCode);

    /**
     * The cache recovered the video after a read error.
     */
    void onRecovered(long vid);

    /**
     * Play from the cache file; isComplete is false while it is still being written.
     */
    void onGetMVPlayerCacheFile(Uri uri, boolean isComplete);

    /**
     * The player is asked to close.
     */
    void onFinish(boolean isSucc);

    void onGetMVDownloadFile(Uri uri);

    void onCacheStart();

    /**
     * The finished cache file's path.
     */
    void onCachePath(String path);

    void onCacheProgress(int progress);

    void onDownloadProgress(int progress);
}
