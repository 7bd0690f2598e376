package com.melnodex.video.player;

import android.view.View;

import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.player.data.PlayState;

import lib.common.util.callback.DataListener;

import java.util.List;

/**
 * Player UI over a VideoHost; the state listener receives state updates as untyped objects.
 */
public interface VideoPlayer {
    void setStateListener(DataListener<Object> stateListener);

    void setPlayState(PlayState state);

    void reset();

    void setStartPosition(int curIndex);

    /**
     * Duration, progress and seek positions are all in milliseconds.
     */
    void setDurationMs(int total);

    void setProgress(int msec);

    void setVisible(boolean visible);

    void setSize(int width, int height);

    void onDestroy();

    boolean onError(int what, int extra);

    void attachHost(VideoHost videoHost);

    void setList(List<VideoBean> videoBeans);

    void setUrl(String currentUrl);

    void setPlaylist(DuoList<VideoBean> videos, int curIndex);

    void appendPlaylist(DuoList<VideoBean> videos, boolean isCurrent);

    void setPlaylistAt(DuoList<VideoBean> videos, int curIndex, boolean isCurrent);

    void setLooping(boolean loop);

    void play();

    void stopPlayback();

    boolean isPrepared();

    void seekToMs(int ms);

    boolean isPlaying();

    boolean isCompleted();

    View getVideoView();

    void hide();
}
