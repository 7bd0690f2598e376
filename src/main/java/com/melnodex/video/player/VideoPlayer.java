package com.melnodex.video.player;

import android.view.View;

import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.player.data.PlayState;

import com.melnodex.video.net.http.HttpCallback.DataListener;

import common.lib.core.func.BiCallback;

import java.util.List;

/**
 * Player UI over a VideoHost; the state listener receives state updates as untyped objects.
 */
public interface VideoPlayer {
    void setStateListener(DataListener<Object> stateListener);

    void setPlayState(PlayState state);

    void reset();

    /**
     * Duration and positions are all in milliseconds: this is the play position.
     */
    void setStartPosition(int position);

    void setDurationMs(int total);

    /**
     * The buffered part, in percent of the duration.
     */
    void setProgress(int percent);

    void setVisible(boolean visible);

    void setSize(int width, int height);

    void onDestroy();

    boolean onError(int what, int extra);

    void attachHost(VideoHost videoHost);

    void setList(List<VideoBean> videoBeans);

    void setUrl(String currentUrl);

    void setPlaylist(DuoList<VideoBean> categories, int curPid);

    void appendPlaylist(DuoList<VideoBean> videos, boolean hasMore);

    void setPlaylistAt(DuoList<VideoBean> videos, int curIndex, boolean hasMore);

    void setLooping(boolean loop);

    void play();

    void stopPlayback();

    boolean isPrepared();

    void seekToMs(int ms);

    boolean isPlaying();

    boolean isCompleted();

    View getVideoView();

    void hide();

    /**
     * Runs the callback, which starts the player, once the controls let it start.
     */
    void runWhenReady(BiCallback<Object> callback);

    void resumePlay();
}
