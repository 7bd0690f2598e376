/*
 * Shows a video for the playlist's current item in a full-size TextureView and plays it with a
 * MediaPlayerWrapper2, getting the play URI from MvCacheManager through a listener registered with
 * MessageCenter. start or playNext leads to loadMvUrl, then restartPlayer, then requestMvUrl; the
 * cache manager answers through one of the onGetMV* callbacks, which attach a new texture view and
 * set playUri. startPlaying needs both that URI and the Surface from onSurfaceTextureAvailable, so
 * whichever arrives last starts playback. Player state, progress and errors are forwarded to the
 * VideoPlayer created by the PlayerController, and a TickTimer drives onTick, which re-requests
 * the URL and then times out while nothing plays. The host fragment must call onFragmentPause,
 * onFragmentResume and onFragmentDestroy; after destroy, released makes late callbacks return
 * early.
 */
package com.melnodex.video.player.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.melnodex.base.log.AppLog;
import com.melnodex.base.utils.NetworkUtils;
import com.melnodex.base.utils.TickTimer;
import com.melnodex.base.utils.ToastUtils;
import com.melnodex.video.data.SourceType;
import com.melnodex.video.listener.MvCacheListener;
import com.melnodex.video.manager.MvCacheManager;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.player.PlayerController;
import com.melnodex.video.player.VideoHost;
import com.melnodex.video.player.VideoPlayer;
import com.melnodex.video.player.playlist.PlaylistManager;
import com.melnodex.video.messagemgr.MessageCenter;
import com.melnodex.video.messagemgr.MessageID;
import com.melnodex.video.player.data.PlayState;
import com.melnodex.video.stats.StatsReporter;

import java.io.File;

import common.lib.core.func.BiCallback;

/**
 * Implements TickTimer.TickListener so the timer started in loadMvUrl and onFragmentResume calls
 * onTick once per tickInterval.
 */
@SuppressLint("NewApi")
public class DuoMvPlayer extends RelativeLayout implements TickTimer.TickListener, VideoHost {
    public static final String Tag = "DuoMvPlayer";
    /**
     * Created lazily by getMediaPlayer; restartPlayer releases it and sets it to null so the next
     * getMediaPlayer call builds a fresh wrapper with both listeners attached again. Read it
     * through getMediaPlayer.
     */
    MediaPlayerWrapper2 mediaPlayer;
    private boolean started = false;
    /**
     * One of the two inputs startPlaying waits for; set by the cache callbacks and cleared by
     * stop.
     */
    private Uri playUri = null;
    /**
     * Cache key passed with the bean to every MvCacheManager call. loadMvUrl and restartPlayer set
     * it to QUALITYTYPE_HIGH, so isMp4Quality is true after either has run.
     */
    public String quality = null;
    private VideoTextureView textureView = null;
    /**
     * Built from the texture view's SurfaceTexture once it is available; released and cleared by
     * attachTextureView and stop, so it always belongs to the current view.
     */
    private Surface surface = null;
    TickTimer timer = new TickTimer(this);
    /**
     * Position that startPlaying seeks to before starting; 0 means play from the beginning without
     * a seek.
     */
    int seekPosition = 0;
    int duration = 0;
    /**
     * Holds the last position read by updateProgress while playing. It is the resume point after
     * an IO error, and any value above 0 makes a preparing state be reported as BUFFERING.
     */
    int bufferPosition = 0;
    boolean preparing = false;
    /**
     * Timeout counter for onTick: requestMvUrl and startPlaying set it to 0, each tick adds one,
     * and a negative value stops counting (-1 after a timeout, -2 once playback has reached the
     * playing state).
     */
    int waitTicks = -1;
    /**
     * Timer period in milliseconds, also the divisor for the timeouts below: 12000 / 1000 gives a
     * URL re-request after 12 ticks, 32000 / 1000 an error after 32 ticks.
     */
    int tickInterval = 1000;
    private static final int URL_RETRY_TIMEOUT = 12000;
    private static final int PLAY_TIMEOUT = 32000;
    /**
     * loadMvUrl skips to the next item while there is no network and no local file; the sixth miss
     * in a row (count above 5) shows a dialog instead.
     */
    protected static final int MAX_NETWORK_RETRIES = 5;
    /**
     * True when the URI is a downloaded or cached file; getBufferedPercent then measures the file
     * instead of asking the player.
     */
    private boolean fromCache = false;
    /**
     * Set by onFragmentDestroy; the cache callbacks, player callbacks, updateProgress and onTick
     * test it and return early.
     */
    private boolean released = false;
    private VideoPlayer playerCallback = null;
    private Context context = null;

    /**
     * Only onSurfaceTextureAvailable acts. Returning true from onSurfaceTextureDestroyed tells the
     * TextureView to release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            AppLog.i(Tag, "onSurfaceTextureAvailable");
            // This and the URI callbacks both call startPlaying; the call made after both playUri
            // and surface are set is the one that starts playback.
            surface = new Surface(surfaceTexture);
            startPlaying();
        }
    };
    /**
     * True only while the playing file is a cache file that is still being written;
     * getBufferedPercent then reports its size against bean.fileSize.
     */
    boolean cacheInProgress = false;
    boolean pending = false;
    String urlToken = "";

    /**
     * cachedPosition and downloadPosition get the paused position in onFragmentPause and are
     * zeroed in playNext; onGetMVPlayerCacheFile seeks to one of them when the cache file is
     * incomplete.
     */
    private int cachedPosition = 0;
    private int downloadPosition = 0;

    /**
     * Attached under OBSERVER_MVCACHE in the constructor and detached in onFragmentDestroy. The
     * three onGetMV* methods answer requestUrl, each with a local or network URI.
     */
    private MvCacheListener cacheListener = new MvCacheListener() {

        @Override
        public void onCacheStart() {

        }

        @Override
        public void onCachePath(String path) {

        }

        @Override
        public void onRecovered(long vid) {
            // Ends the recovery started by the IO-error branch of playerListener.onError.
            seekPending = false;
        }

        // The downloaded file is complete, so cacheInProgress is cleared and progress is reported
        // as 100.
        @Override
        public void onGetMVDownloadFile(Uri uri) {
            if (released)
                return;

            fromCache = true;
            urlToken = "";
            if (uri != null) {
                cacheInProgress = false;

                // attachTextureView has just cleared surface, so the startPlaying call below
                // returns at its guard; playback begins when onSurfaceTextureAvailable calls
                // startPlaying with the new surface.
                attachTextureView();

                playUri = uri;
                startPlaying();

                AppLog.d(Tag, "startplay：" + uri.toString() + " pos:" + seekPosition);
                playerCallback.setProgress(100);
            } else {
                AppLog.i(Tag, "get download mv antistealingurl error!");
            }
        }

        @Override
        public void onGetMVPlayerUrl(Uri uri) {
            if (released)
                return;
            // A network URI, so getBufferedPercent asks the player for its buffer percentage.
            fromCache = false;
            if (uri != null) {
                cacheInProgress = false;
                attachTextureView();
                playUri = uri;
                startPlaying();
            } else {
                AppLog.i(Tag, "get mv antistealingurl error!");
            }
        }

        @Override
        public void onGetMVPlayerCacheFile(Uri uri, boolean isComplete) {
            AppLog.i(Tag, "onGetMVPlayerCacheFile");
            if (released)
                return;
            fromCache = true;
            urlToken = "";
            if (uri != null) {
                // A cache file that is still being written is in progress.
                cacheInProgress = !isComplete;
                attachTextureView();
                playUri = uri;
                startPlaying();

                // seekPosition is set after startPlaying returned at its null-surface guard, so
                // the surface callback applies it. Example: paused at 45000, onFragmentPause
                // stores 45000 in cachedPosition, and with MP4 quality the resumed incomplete
                // cache file starts at 45000.
                if (cacheInProgress) {
                    if (isMp4Quality()) {
                        seekPosition = cachedPosition;
                    } else {
                        seekPosition = downloadPosition;
                    }
                }

                AppLog.d(Tag, "startplay：" + uri.toString() + " pos:" + seekPosition);
            } else {
                AppLog.i(Tag, "get cache mv antistealingurl error!");
            }
        }

        // The cache manager could not supply a URI; the failure counts against the current bean
        // like a player error before ERROR is shown.
        @Override
        public void onError(int errorCode) {
            urlToken = "";
            cacheInProgress = false;
            AppLog.i(Tag, "get mv antistealingurl error:" + errorCode);
            trackSameBeanErrors();
            playerCallback.setPlayState(PlayState.ERROR);
        }

        @Override
        public void onDownloadProgress(int percent) {

        }

        @Override
        public void onCacheProgress(int percent) {

        }

        @Override
        public void onFinish(boolean isSucc) {
            // Exits the controller whether or not isSucc is true.
            controller.exit();
        }

    };
    /**
     * The first onFragmentResume does nothing; later ones restart the timer and reload the URL.
     */
    private boolean skipFirstResume = true;

    /**
     * The context is cast to PlayerController here and to Activity in getMediaPlayer, so it must
     * be both. playerCallback is created before reportBeanInfo, which does nothing while it is
     * null.
     */
    public DuoMvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        released = false;
        controller = ((PlayerController) context);
        playerCallback = controller.createPlayer(this, SourceType.Melnodex);
        MvCacheManager.getMvCache().init();
        MessageCenter.getInstance().attachMessage(MessageID.OBSERVER_MVCACHE, cacheListener);
        reportBeanInfo(PlaylistManager.getInstance().getCurBean());
    }

    /**
     * Releases the current player and sets the field to null so a new wrapper is built, then asks
     * for the URL again; preparing stays true until onPrepared.
     */
    private void restartPlayer() {
        quality = QUALITYTYPE_HIGH;
        preparing = true;
        networkTipShown = false;
        MediaPlayerWrapper2 player = getMediaPlayer();
        player.release();
        mediaPlayer = null;
        requestMvUrl();
    }

    /**
     * Returns 0 to 100 when known. Example for an unfinished cache file: 3,000,000 bytes written
     * of a 12,000,000-byte bean gives 25; a complete local file gives 100; a network URI uses the
     * player's percentage.
     */
    private int getBufferedPercent() {
        if (fromCache) {
            if (cacheInProgress) {
                VideoBean bean = PlaylistManager.getInstance().getCurBean();
                String path = MvCacheManager.getMvCache().getCacheFilePath(bean, quality);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        return (int) (file.length() * 1F / bean.fileSize * 1F * 100f);
                    }
                }
                return 0;
            } else {
                return 100;
            }
        } else {
            MediaPlayerWrapper2 player = getMediaPlayer();
            if (player != null) {
                return player.getBufferPercentage();
            }
            return 0;
        }
    }

    /**
     * Replaces any child with a fresh full-size TextureView; the listener is set after adding,
     * which still catches onSurfaceTextureAvailable because the surface is created when the view
     * is first drawn.
     */
    private void attachTextureView() {
        // The old surface goes with the old view; startPlaying waits for the new one.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        removeTextureView();
        textureView = new VideoTextureView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(layoutParams);
        // addTextureView adds the textureView field, not its argument, so the field must be
        // assigned first as above.
        addTextureView(textureView, layoutParams);
        textureView.setSurfaceTextureListener(surfaceListener);
    }

    /**
     * Gives the player the surface and URI, seeks if seekPosition is non-zero, and queues start
     * through runWhenReady. waitTicks is reset to 0 so onTick times out if playback never begins.
     */
    private void startPlaying() {
        if (playUri == null || surface == null) {
            return;
        }
        MediaPlayerWrapper2 player = getMediaPlayer();
        if (player == null)
            return;
        player.setSurface(surface);
        player.setVideoUri(playUri);
        if (seekPosition != 0) {
            player.seekTo(seekPosition);
        }
        startPlayerAsync(player);
        if (playerCallback != null) {
            playerCallback.stopPlayback();
        }
        waitTicks = 0;
    }

    private void reportStartPlay() {
        VideoBean curBean = PlaylistManager.getInstance().getPlaylist()
                .getCurBean();
        if (curBean != null) {
            StatsReporter.report("play_net_video", "start_play", "&rid="
                    + curBean.rid);
        }
    }

    /**
     * rid of the bean that onTick last re-requested; also sent with player_error stats.
     */
    private long requestId = 0;

    /**
     * Returns silently with no current bean. Otherwise it zeroes waitTicks so onTick starts
     * counting, and the answer arrives through cacheListener.
     */
    private void requestMvUrl() {
        VideoBean bean = PlaylistManager.getInstance().getCurBean();
        if (bean == null)
            return;
        AppLog.d(Tag, "requestMvUrl");
        waitTicks = 0;
        MvCacheManager.getMvCache().requestUrl(bean, quality);
    }

    /**
     * Called by stop; the callers that resume at a position, such as onFragmentPause, set
     * seekPosition after calling stop.
     */
    private void resetPlaybackState() {
        seekPosition = 0;
        started = false;
        duration = 0;
        bufferPosition = 0;
        fromCache = false;
    }

    /**
     * Both getters delegate to the wrapper, creating one if none exists.
     */
    @Override
    public int getDuration() {
        MediaPlayerWrapper2 player = getMediaPlayer();
        return player.getDuration();
    }

    @Override
    public int getPlayProgress() {
        MediaPlayerWrapper2 player = getMediaPlayer();
        return player.getCurrentPosition();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public int getOriLeftMargin() {
        return 0;
    }

    @Override
    public int getOriTopMargin() {
        return 0;
    }

    /**
     * Null until the first attachTextureView; removeTextureView takes the view out of the layout
     * but leaves this field set.
     */
    @Override
    public View getVideoView() {
        return textureView;
    }

    /**
     * Synchronized so concurrent callers share one wrapper. Each new wrapper gets playerListener,
     * seekListener and the Activity before it is returned.
     */
    synchronized MediaPlayerWrapper2 getMediaPlayer() {
        if (mediaPlayer == null) {
            AppLog.d(Tag, "create new media player");
            mediaPlayer = MediaPlayerWrapper2.newInstance();
            mediaPlayer.setListener(playerListener);
            mediaPlayer.setOnSeekCompleteListener(seekListener);
            mediaPlayer.setActivity((Activity) context);
        }
        return mediaPlayer;
    }

    /**
     * Each completed seek, including the one startPlaying issues, tells playerCallback to play.
     */
    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerCallback.play();
        }
    };

    private MediaPlayerWrapper.Listener playerListener = new MediaPlayerWrapper.Listener() {

        @Override
        public void onPrepared(MediaPlayerWrapper mp) {
            AppLog.d(Tag, "onPrepared");
            MediaPlayerWrapper2 player = getMediaPlayer();

            // Starts only if the wrapper's target state is the playing state, so a pause
            // requested during preparation is kept.
            if (player.getTargetState() == MediaPlayerWrapper.STATE_PLAYING) {
                startPlayerAsync(player);
            }
            // Duration is read only once preparation finishes.
            duration = player.getDuration();
            preparing = false;
        }

        @Override
        public void onBufferingUpdate(MediaPlayerWrapper mp, int percent) {
            // The player's buffer percentage becomes the displayed progress.
            playerCallback.setProgress(percent);
        }

        @Override
        public void onCompletion(MediaPlayerWrapper mp) {
        }

        @Override
        public void onStateChanged(MediaPlayerWrapper mp) {
            if (released) {
                AppLog.d(Tag, "onStateChanged, mvFrag 已经退出，不在处理消息通知");
                return;
            }

            // Progress is refreshed before the state is mapped, so bufferPosition is current for
            // the BUFFERING choice below.
            updateProgress();
            MediaPlayerWrapper player = getMediaPlayer();
            // The playing state is the one isPlaying checks; reaching it stops the timeout count
            // and clears the same-bean error count.
            if (player.getState() == MediaPlayerWrapper.STATE_PLAYING) {
                started = true;
                // -2 makes onTick's waitTicks >= 0 check fail, so no timeout fires during
                // playback.
                waitTicks = -2;
                sameBeanErrors = 0;
                playerCallback.setPlayState(PlayState.PLAYING);
            } else if (player.getState() == MediaPlayerWrapper.STATE_PREPARING) {
                // Example: an error at 30000 ms leaves bufferPosition 30000, so the next preparing
                // state shows BUFFERING, not PREPAREING.
                if (bufferPosition > 0) {
                    playerCallback.setPlayState(PlayState.BUFFERING);
                } else {
                    playerCallback.setPlayState(PlayState.PREPAREING);
                }
            }

            // Checked after the state mapping so COMPLETED replaces any state set above.
            if (player.isCompleted()) {
                AppLog.i(Tag, "mv complete");
                playerCallback.setPlayState(PlayState.COMPLETED);
                started = false;
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayerWrapper mp, int width, int height) {
        }

        @Override
        public void onInfo(MediaPlayerWrapper mp, int what, int extra) {
        }

        // Counts the error, gives up to playerCallback.onError once the same-bean count exceeds 3,
        // and otherwise retries. Example from a new bean: errors one to five give counts 0, 1, 2,
        // 3, 4, so the fifth is passed on. Errors from cacheListener and onTick timeouts add to
        // the same count.
        @Override
        public boolean onError(MediaPlayerWrapper mp, int what, int extra) {
            if (released) {
                AppLog.d(Tag, "onError, " + what + "--->" + extra);
                AppLog.d(Tag, "onError, mvFrag 已经退出，不在处理错误");
                return false;
            }

            AppLog.d(Tag, "onError, " + what + "--->" + extra);

            // On MediaPlayer.MEDIA_ERROR_MALFORMED the cached file for this bean and quality is
            // dropped so the next load cannot reuse it.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260) && extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                // 格式错误，将文件删除
                MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(),
                        quality);
            }
            trackSameBeanErrors();
            if (sameBeanErrors > 3) {
                playerCallback.onError(what, extra);
                return true;
            }
            // While the retry runs, the UI shows buffering or preparing instead of an error.
            if (bufferPosition > 0) {
                playerCallback.setPlayState(PlayState.BUFFERING);
            } else {
                playerCallback.setPlayState(PlayState.PREPAREING);
            }
            // On MediaPlayer.MEDIA_ERROR_IO playback resumes from the last position seen
            // while playing, and seekPending stays true until the cache reports onSeekFinished.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260 || what == 261) && extra == MediaPlayer.MEDIA_ERROR_IO) {
                // Resumes from the last position read while playing.
                seekPosition = bufferPosition;
                AppLog.d(Tag, "onError  position:" + seekPosition + "--->");
                // Runs as a MessageCenter task; if recoverFrom returns false the error goes to
                // playerCallback, and on success onRecovered clears seekPending later.
                MessageCenter.getInstance().postTask(new MessageCenter.MessageTask() {

                    @Override
                    public void call() {
                        seekPending = true;
                        boolean seeked = MvCacheManager.getMvCache().recoverFrom(
                                PlaylistManager.getInstance().getCurBean(),
                                quality, bufferPosition);
                        if (!seeked) {
                            playerCallback.onError(what, extra);
                        }
                    }
                });
                AppLog.d("MVCache", seekPosition + "###2###"
                        + "--------------OnErrorListener----" + what + "-" + extra
                        + "-----######" + mp.getState());
            } else {
                // Any other error is reported with requestId, the cache for this bean and quality
                // is dropped, and loading starts over from loadMvUrl.
                StatsReporter.report("player_error", what + "--->" + extra,
                        "&rid=" + requestId);
                MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(),
                        quality);
                loadMvUrl();
            }
            return true;
        }
    };

    /**
     * With requestId, limits onTick to one URL re-request per timeout period. Example: tick 13
     * re-requests and sets needReload; ticks 14 to 32 do nothing; tick 33 reports ERROR, clears
     * needReload and sets waitTicks to -1.
     */
    private boolean needReload = false;

    /**
     * Not a pure check: a new id is stored and needReload cleared, so the first call for a bean
     * always returns false.
     */
    private boolean isSameRequest(long id) {
        if (requestId != id) {
            requestId = id;
            needReload = false;
        }

        return needReload;
    }

    /**
     * Marks the current id as already re-requested, so isSameRequest returns true until onTick's
     * timeout clears needReload.
     */
    private void setRequestId(long id) {
        if (requestId != id) {
            requestId = id;
        }
        needReload = true;
    }

    /**
     * The can't-seek toast is shown at most once for the life of this view; nothing resets this
     * flag.
     */
    boolean bufferWarningShown = false;
    boolean networkTipShown = false;

    /**
     * 更新播放器进度
     */
    void updateProgress() {
        // Does nothing unless the wrapper reports playing; the position is stored at once, but
        // playerCallback is updated in a posted task, which reads the duration when it runs.
        if (released) {
            return;
        }
        final MediaPlayerWrapper2 player = getMediaPlayer();
        if (player.isPlaying()) {
            bufferPosition = player.getCurrentPosition();
            if (playerCallback != null) {
                MessageCenter.getInstance().postTask(new MessageCenter.MessageTask() {

                    @Override
                    public void call() {
                        playerCallback.setStartPosition(bufferPosition);
                        playerCallback.setDurationMs(player.getDuration());
                    }
                });
            }
        }
    }

    /**
     * 从指定位置播放
     *
     * @param position 目标位置
     * @return true 表示缓存不足，正在从网络加载, false 表示其他情况
     */
    @Override
    public boolean seekTo(int position) {
        // Turns the target into a percentage of the duration and compares it with
        // getBufferedPercent. Example: duration 200000 and position 50000 give 25; with 40
        // buffered it seeks in place, with 10 it takes the out-of-buffer branch. Targets at or
        // past 100 percent return false without seeking.
        MediaPlayerWrapper2 player = getMediaPlayer();
        if (player != null) {

            int duration = player.getDuration();

            int bufPercent = getBufferedPercent();
            int percent = (int) (position * 1f / duration * 100);

            AppLog.d("DuoMvPlayer", "changeProgress, bufPercent:"
                    + bufPercent + ", playPercent:" + percent);

            if (percent >= 100) {
                return false;
            }

            if (percent <= bufPercent) {
                // Negative targets seek to 0.
                int target = position < 0 ? 0 : position;
                AppLog.i("SeekTo", "track seeTo::" + position);
                player.seekTo(target);
                player.start();
            } else {
                if (position > duration){
                    position = duration;
                }

                // While caching is running, the cache is restarted and the player seeks anyway,
                // showing BUFFERING and returning true; otherwise a toast is shown and nothing
                // seeks.
                if (MvCacheManager.getMvCache().isCaching()) {
                    MvCacheManager.getMvCache().restartCache();
                    bufferPosition = position;
                    player.seekTo(position);
                    player.start();
                    AppLog.d("SeekTo", "at buffer outter:" + percent + ">"
                            + bufPercent + ",but <" + duration);
                    playerCallback.setPlayState(PlayState.BUFFERING);
                    return true;
                } else {
                    if (!bufferWarningShown) {
                        bufferWarningShown = true;
                        ToastUtils.showLongToast("无法调整进度，请下载完成后重试");
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void stop() {
        AppLog.d(Tag, "Stop play mv");
        MediaPlayerWrapper2 player = getMediaPlayer();
        player.stopPlay();
        player.setSurface(null);
        if (surface != null) {
            surface.release();
        }
        surface = null;
        playUri = null;
        removeTextureView();
        resetPlaybackState();
    }

    @Override
    public void start() {
        playNext(PlaylistManager.getInstance().getCurBean());
    }

    public void skipToNext() {
        stop();
        controller.next();
    }

    /**
     * released is set before the cache and player are released, so callbacks caused by those
     * releases return early. getMediaPlayer creates a wrapper first if none exists.
     */
    public void onFragmentDestroy() {
        if (timer != null)
            timer.stop();
        MessageCenter.getInstance().detachMessage(MessageID.OBSERVER_MVCACHE, cacheListener);
        released = true;
        MvCacheManager.getMvCache().release();
        getMediaPlayer().release();
    }

    public void onFragmentResume() {
        AppLog.d(Tag, "fragment resume");
        if (skipFirstResume) {
            skipFirstResume = false;
        } else {
            if (timer != null)
                timer.start(tickInterval);
            loadMvUrl();
        }
    }

    /**
     * The position is read before stop, which zeroes seekPosition; it is then stored in
     * seekPosition, cachedPosition and downloadPosition so the reload in onFragmentResume resumes
     * there.
     */
    public void onFragmentPause() {
        AppLog.d(Tag, "fragment pasue");
        if (timer != null)
            timer.stop();
        MediaPlayerWrapper2 player = getMediaPlayer();
        int playProgress = 0;
        // In the error state the current position is not read and 0 is kept.
        if (player.getState() != MediaPlayerWrapper.STATE_ERROR) {
            playProgress = player.getCurrentPosition();
        }
        wasPlaying = player.isPlaying();
        stop();
        seekPosition = playProgress;
        cachedPosition = downloadPosition = playProgress;
    }

    private boolean wasPlaying = true;

    /**
     * No timeout counting once playerCallback reports prepared or the player is playing; released
     * is tested after those checks and stops the timer.
     */
    @Override
    public void onTick() {
        updateProgress();
        if (playerCallback.isPrepared()) {
            return;
        }
        MediaPlayerWrapper2 player = getMediaPlayer();
        if (player != null && player.isPlaying()) {
            return;
        }
        if (released) {
            AppLog.d(Tag, "onTimer, Frg has destroyed, return");
            timer.stop();
            return;
        }

        // Re-requests the URL after 12 ticks and reports ERROR after 32 (see needReload); a URL
        // request restarts the count from 0.
        if (waitTicks >= 0) {
            waitTicks++;
            VideoBean bean = PlaylistManager.getInstance().getCurBean();

            if ((waitTicks > URL_RETRY_TIMEOUT / tickInterval) && bean != null
                    && !isSameRequest(bean.rid)) {
                MvCacheManager.getMvCache().requestUrl(bean, quality);
                setRequestId(bean.rid);
            } else if (waitTicks > PLAY_TIMEOUT / tickInterval) {
                AppLog.i(Tag, "playNextMv");
                waitTicks = -1;
                trackSameBeanErrors();
                if (playerCallback != null) {
                    playerCallback.setPlayState(PlayState.ERROR);
                }
                needReload = false;
            }
        }
    }

    /**
     * Consecutive loads with no network and no local file; reset to 0 whenever a load goes ahead.
     */
    private int networkRetries = 0;

    /**
     * Checks for a downloaded file or cache file first; the URI itself still arrives later through
     * cacheListener after restartPlayer. With neither file and no network, playback skips to the
     * next item or, after too many misses, shows a dialog whose button exits the controller.
     */
    public void loadMvUrl() {

        AppLog.i(Tag, "loadMVUrl in, thread id:" + Thread.currentThread().getId());
        fromCache = false;
        quality = QUALITYTYPE_HIGH;

        if (timer != null) {
            timer.start(tickInterval);
        }

        VideoBean bean = PlaylistManager.getInstance().getPlaylist()
                .getCurBean();
        if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
            ToastUtils.showLongToast("该视频无法播放");
            return;
        }
        Uri playUri = MvCacheManager.getDownloadCache().getDownloadUri(bean, quality);
        String cacheMp4 = MvCacheManager.getMvCache().getCacheFilePath(bean, quality);

        if ((playUri == null) && TextUtils.isEmpty(cacheMp4)) {
            if (NetworkUtils.isNetworkAvailable()) {
                // retry
                networkRetries = 0;
                if (NetworkUtils.isMobileNetwork()){
                    ToastUtils.showLongToast("当前正在试用移动网络，请注意流量");
                }
                restartPlayer();
            } else {
                // Example: six loads in a row with no network and no file; the first five skip to
                // the next item, the sixth shows the dialog.
                networkRetries++;
                if (networkRetries > MAX_NETWORK_RETRIES && context != null) {
                    new AlertDialog.Builder(context)
                            .setMessage("当前网络不可用，建议您播放已下载资源。")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            controller.exit();
                                        }
                                    }).show();
                } else {
                    AppLog.d(Tag, "no network, try next one, times:" + networkRetries);
                    skipToNext();
                }
            }
            return;
        }

        networkRetries = 0;
        restartPlayer();
    }

    protected boolean isMp4Quality() {
        // Only QUALITYTYPE_HIGH is assigned to quality by the shown code, so this is true after
        // any load.
        return QUALITYTYPE_HIGH.equals(quality);
    }

    /**
     * Does nothing for a null bean or before playerCallback exists; the duration sent is the
     * bean's value, later replaced by the player's in updateProgress.
     */
    public void reportBeanInfo(VideoBean bean) {
        if (bean != null && playerCallback != null) {
            playerCallback.setUrl(bean.url);
            playerCallback.setDurationMs(bean.duration);
        }
    }

    /**
     * Set by the IO-error recovery task and cleared by onRecovered.
     */
    boolean seekPending = false;

    protected boolean sticky = false;
    protected long lastBeanId = 0;
    protected int sameBeanErrors = 0;

    // 同一视频连续出错时累加计数，切换视频后清零
    protected void trackSameBeanErrors() {
        VideoBean bean = PlaylistManager.getInstance().getCurBean();
        if (bean != null) {
            if (lastBeanId != bean.rid) {
                lastBeanId = bean.rid;
                sameBeanErrors = 0;
            } else {
                sameBeanErrors++;
            }
        }
    }

    public static final String QUALITYTYPE_HIGH = "MP4";
    boolean loopFlag = false;

    @Override
    public void retryPlay() {
        AppLog.d(Tag, "retryPlay");
        MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(),
                quality);
        loadMvUrl();
    }

    @Override
    public void pause() {
        MediaPlayerWrapper2 player = getMediaPlayer();
        // Toggles: pauses in the playing state, otherwise resumes.
        if (player.getState() == MediaPlayerWrapper.STATE_PLAYING)
            player.pause();
        else
            player.resume();
    }

    @Override
    public boolean isPlaying() {
        MediaPlayerWrapper2 player = getMediaPlayer();
        return player.getState() == MediaPlayerWrapper.STATE_PLAYING;
    }

    protected boolean showMobileTip = false;
    protected boolean mobileTipShown = false;

    /**
     * Zeroes every stored position so the new bean starts at 0, sets the mobile-network tip flag
     * at most once for this view, releases the player and loads the URL.
     */
    private void playNext(VideoBean bean) {
        if (bean == null) {
            return;
        }
        reportBeanInfo(bean);
        seekPosition = cachedPosition = downloadPosition = 0;
        bufferPosition = 0;
        if (NetworkUtils.isMobileNetwork() && !mobileTipShown) {
            mobileTipShown = true;
            showMobileTip = true;
        }
        getMediaPlayer().release();
        AppLog.d(Tag, "playNext");
        loadMvUrl();
    }

    private PlayerController controller;

    /**
     * Removes every child, not only the texture view, and hides the layout until the next view is
     * added.
     */
    public void removeTextureView() {
        removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Adds the textureView field; callers assign that field before calling.
     */
    public void addTextureView(VideoTextureView textureView, LayoutParams lp) {
        setClipChildren(true);
        addView(this.textureView, lp);
        setVisibility(VISIBLE);
    }

    /**
     * Touch and trackball events return false, so they are not consumed and go to the parent
     * views.
     */
    private class VideoTextureView extends TextureView {

        public VideoTextureView(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            return false;
        }

        public VideoTextureView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

    }

    /**
     * Start the asynchronous MediaPlayer in order to play the video.
     */
    private void startPlayerAsync(final MediaPlayerWrapper2 player) {
        // playerCallback decides when start runs; both callback arguments are ignored. Called from
        // startPlaying and from onPrepared when the target state is playing.
        playerCallback.runWhenReady(new BiCallback<Object>() {
            @Override
            public Object call(Object first, Object second) {
                player.start();
                return null;
            }
        });
    }
}
