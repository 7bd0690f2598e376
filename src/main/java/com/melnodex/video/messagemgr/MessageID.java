/*
 * Keys for MessageCenter observer lists.
 */
package com.melnodex.video.messagemgr;

public enum MessageID {
    /**
     * Observers are MvCacheListeners, told where a video can be played from.
     */
    OBSERVER_MVCACHE
}
