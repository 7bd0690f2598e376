package com.melnodex.video.player;

import com.melnodex.video.data.SourceType;

/**
 * Drives playback of a video list; createPlayer builds a VideoPlayer bound to the given host.
 */
public interface PlayerController {

    void next();

    void playAt(int position, boolean autoPlay);

    void pause();

    void resume();

    void release();

    void hide();

    VideoPlayer createPlayer(VideoHost host, SourceType sourceType);

    void setPlayPosition(int pos);

    void setPlayingState(boolean stop);
}
