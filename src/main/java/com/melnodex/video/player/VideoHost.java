/*
 * Declares what a player needs from the surface it drives: start, pause, stop and retry, readiness
 * checks, its view, seeking, progress, duration, original margins and full-screen state.
 */
package com.melnodex.video.player;

import android.view.View;

public interface VideoHost {
    void start();

    void pause();

    void stop();

    void retryPlay();

    boolean isPlaying();

    boolean isReady();

    View getVideoView();

    boolean seekTo(int pos);

    int getPlayProgress();

    int getDuration();

    int getOriTopMargin();

    int getOriLeftMargin();

    boolean isFullScreen();

}
