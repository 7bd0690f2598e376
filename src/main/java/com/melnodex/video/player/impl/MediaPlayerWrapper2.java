/*
 * Keeps one MediaPlayer at a time and builds a new one for each video. The display, surface and
 * seek listener setters store their value and also apply it to any current player, so values given
 * before setVideoUri carry over to every new player it makes. setActivity must come before
 * setVideoUri, because the activity is the context the data source is opened with. Prepared,
 * completion, error, info, buffering and size events go to the base class's own listener methods.
 */
package com.melnodex.video.player.impl;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The wrapper the video hosts use: it draws on a SurfaceHolder or a Surface and makes a new
 * MediaPlayer for each video.
 */
public class MediaPlayerWrapper2 extends MediaPlayerWrapper {
    private Activity activity;
    private SurfaceHolder display;
    private Surface surface;
    private MediaPlayer.OnSeekCompleteListener seekListener;

    public static MediaPlayerWrapper2 newInstance() {
        return new MediaPlayerWrapper2();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Drops any earlier video and starts preparing this one; a source that cannot be opened is
     * reported as an error.
     */
    public void setVideoUri(Uri uri) {
        // release() runs before the field is overwritten, so it still sees the previous player.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(seekListener);
        // When both are set only the holder is used and the surface is skipped.
        if (display != null) {
            mediaPlayer.setDisplay(display);
        } else if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(activity, uri);
            mediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            // A failed open goes through the same onError path as a player error, with
            // MEDIA_ERROR_IO as the extra, and the state is never moved to preparing.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void resume() {
        start();
    }

    public void stopPlay() {
        // stop() is only called on a prepared player; release() runs either way.
        if (isPrepared()) {
            mediaPlayer.stop();
        }
        release();
    }

    public int getVideoWidth() {
        return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
    }
}
