/*
 * Keeps a MediaPlayer's state in int constants, beside a target state set by start and pause. The
 * player's callbacks update both and pass each event on to a single Listener. Each state change
 * made through setState also reaches onStateChanged. Calls that need a prepared player are guarded
 * by isPrepared; until then duration and position read as 0, and a seek is held back. release
 * resets every field so the wrapper starts over from IDLE.
 */
package com.melnodex.video.player.impl;

import android.media.MediaPlayer;

/**
 * A MediaPlayer with its state kept beside it, so callers can ask at any time. The listener hears
 * every state change and the player's callbacks.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {
    public static final int STATE_IDLE = 0;
    /**
     * Preparing, or buffering after playback started.
     */
    public static final int STATE_PREPARING = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;

    public interface Listener {
        void onPrepared(MediaPlayerWrapper mp);

        void onBufferingUpdate(MediaPlayerWrapper mp, int percent);

        void onCompletion(MediaPlayerWrapper mp);

        void onStateChanged(MediaPlayerWrapper mp);

        void onVideoSizeChanged(MediaPlayerWrapper mp, int width, int height);

        void onInfo(MediaPlayerWrapper mp, int what, int extra);

        boolean onError(MediaPlayerWrapper mp, int what, int extra);
    }

    protected MediaPlayer mediaPlayer;
    protected Listener listener;
    /**
     * Set through setState, except in onError, which sets it without calling onStateChanged.
     */
    private int state = STATE_IDLE;
    /**
     * STATE_PLAYING once start was asked for, even before the player is prepared.
     */
    private int targetState = STATE_IDLE;
    private int bufferPercent = 0;
    /**
     * In ms. A later seek before preparation replaces an earlier one. A value of 0 means none,
     * which is the same as starting at the beginning.
     */
    private int pendingSeek = 0;
    /**
     * Set in onPrepared and cleared by release; an ERROR state also makes isPrepared false.
     */
    private boolean prepared = false;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getTargetState() {
        return targetState;
    }

    public int getBufferPercentage() {
        return bufferPercent;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    /**
     * True from onPrepared until the player is released or fails.
     */
    protected boolean isPrepared() {
        return mediaPlayer != null && prepared && state != STATE_ERROR;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void start() {
        targetState = STATE_PLAYING;
        // onPrepared does not start the player. A start asked for before preparation takes effect
        // only when start is called again.
        if (isPrepared() && state != STATE_PLAYING) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        targetState = STATE_PAUSED;
        // Outside PLAYING only the target changes. A pause during buffering therefore keeps
        // BUFFERING_END from going back to PLAYING, because the target is no longer PLAYING.
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    /**
     * Before the player is prepared the position is kept and sought once it is.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            mediaPlayer.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The state is set directly, so the listener hears nothing about the reset.
        state = STATE_IDLE;
        targetState = STATE_IDLE;
        bufferPercent = 0;
        pendingSeek = 0;
        prepared = false;
    }

    /**
     * Notifies on every call, even when the state has not changed.
     */
    protected void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The held seek is applied before the state turns PREPARED and before the listener hears
        // onPrepared.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        prepared = true;
        setState(STATE_PREPARED);
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        if (listener != null) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With the target set to COMPLETED, a late BUFFERING_END cannot move the state back to
        // PLAYING.
        targetState = STATE_COMPLETED;
        setState(STATE_COMPLETED);
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = STATE_ERROR;
        // Without a listener this returns false, and MediaPlayer then goes on to call
        // onCompletion, which sets COMPLETED.
        return listener != null && listener.onError(this, what, extra);
    }

    /**
     * Buffering during playback shows as STATE_PREPARING until it ends.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // For example, with state PLAYING, BUFFERING_START sets PREPARING. BUFFERING_END then
        // returns to PLAYING only if the target is still PLAYING.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
            setState(STATE_PREPARING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_PREPARING && targetState == STATE_PLAYING) {
            setState(STATE_PLAYING);
        }
        if (listener != null) {
            listener.onInfo(this, what, extra);
        }
        // Always reports the info as handled, whether or not a listener is set.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (listener != null) {
            listener.onVideoSizeChanged(this, width, height);
        }
    }
}
