/*
 * Declares the calls a playback controller offers: stepping between items, playing by id, pausing,
 * exiting, paging in more items, building players and recording position and state.
 */
package com.melnodex.video.player;

import com.melnodex.video.data.SourceType;

public interface PlayerController {

    void next();

    void playAt(int pid, boolean autoPlay);

    void pause();

    void exit();

    void previous();

    void loadNextPage();

    VideoPlayer createPlayer(VideoHost host, SourceType sourceType);

    void setPlayPosition(int pos);

    void setPlayingState(boolean isPlaying);
}
