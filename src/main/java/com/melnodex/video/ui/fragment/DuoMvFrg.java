/*
 * Plays the current playlist video in a fragment on a SurfaceView, using a downloaded file, a
 * cache file or a network URL supplied by the shared MvCache. loadMvUrl is reached from start,
 * resumeFragment, retryPlay and player errors; it drops the player and asks the cache for a URL,
 * and the cache answers through cacheListener, which is attached to MessageCenter between onAttach
 * and onDetach. Each answer builds a fresh MvSurfaceView, whose SurfaceCallback binds the lazily
 * created player from getPlayer, seeks to resumePosition and starts once playView is ready.
 * playerListener maps player states and errors onto playView and a per-video failure count, while
 * a TickTimer drives progress updates and a watchdog that re-requests the URL or reports an error
 * when playback never starts. pauseFragment releases the player and removes the surface, so every
 * later resume goes through loadMvUrl again.
 */
package com.melnodex.video.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melnodex.base.log.AppLog;
import com.melnodex.base.utils.NetworkUtils;
import com.melnodex.base.utils.TickTimer;
import com.melnodex.base.utils.ToastUtils;
import com.melnodex.core.thread.DuoThreadPool;
import com.melnodex.video.cache.MvCache;
import com.melnodex.video.data.SourceType;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.listener.MvCacheListener;
import com.melnodex.video.manager.MvCacheManager;
import com.melnodex.video.messagemgr.MessageCenter;
import com.melnodex.video.messagemgr.MessageID;
import com.melnodex.video.player.PlayerController;
import com.melnodex.video.player.VideoHost;
import com.melnodex.video.player.VideoPlayer;
import com.melnodex.video.player.playlist.PlaylistManager;
import com.melnodex.video.player.data.CurPlaylist;
import com.melnodex.video.player.data.PlayState;
import com.melnodex.video.player.impl.MediaPlayerWrapper;
import com.melnodex.video.player.impl.MediaPlayerWrapper2;

import common.lib.core.func.BiCallback;

import java.io.File;
import java.lang.ref.WeakReference;

import shoujiduoduo.duovideolib.R;

/**
 * Serves as the VideoHost for the playView that the hosting PlayerController activity creates, and
 * as the TickTimer listener that polls progress and runs the start-up watchdog.
 */
public class DuoMvFrg extends BaseFrg implements TickTimer.TickListener,
        VideoHost {

    public static final String Tag = "DuoMvFrg";

    /**
     * Quality key passed to every cache lookup; loadMvUrl and resetPlayback both set qualityType
     * to it before requesting a URL.
     */
    public static final String QUALITYTYPE_HIGH = "MP4";

    /**
     * Null after pauseFragment or resetPlayback, so the next getPlayer call builds a new player
     * with the listeners attached.
     */
    MediaPlayerWrapper2 player;
    private boolean playing = false;
    private RelativeLayout videoContainer;
    /**
     * Set by startPlayback and read when the surface is created; surfaceCreated binds nothing
     * while it is null.
     */
    private Uri videoUri = null;

    public String qualityType = null;

    private MvSurfaceView surfaceView = null;
    SurfaceCallback surfaceCallback = null;

    TickTimer timer = new TickTimer(this);
    /**
     * Millisecond position the next surface seeks to, with 0 meaning the start; it is filled from
     * pauseFragment, from an IO error (bufferPosition) or from the partial-cache callback.
     */
    int resumePosition = 0;
    int duration = 0;
    /**
     * Last position read while playing; a value above 0 lets PREPARING be shown as BUFFERING
     * rather than first-time preparing, and it is the point IO recovery restarts from.
     */
    int bufferPosition = 0;
    boolean preparing = false;

    private static final int CACHE_WAIT_MS = 12000;
    private static final int PLAY_TIMEOUT_MS = 32000;
    /**
     * Watchdog counter for onTick: 0 or more counts ticks since the URL request or surface
     * creation, -2 marks that playback reached PLAYING and -1 that the timeout fired; any negative
     * value stops the counting.
     */
    int retryCount = -1;
    /**
     * Tick period in ms; the watchdog limits are divided by it, so with 1000 they become 12 and 32
     * ticks.
     */
    int timerInterval = 1000;

    private PlayerController host;
    /**
     * Chooses where getBufferPercent reads from: the cache file size when true, the player's own
     * buffering percentage when false.
     */
    private boolean playingFromCache = false;

    /**
     * Set in onDestroyView so that late player callbacks and ticks are ignored once the view is
     * gone.
     */
    private boolean viewDestroyed = false;

    private VideoPlayer playView = null;
    /**
     * True while the video plays from a cache file that is still being written; getBufferPercent
     * then measures the file on disk.
     */
    boolean cacheInProgress = false;
    boolean cacheDone = false;
    String loadingUrl = "";

    /**
     * Both are copied from resumePosition in pauseFragment and reset to 0 for a new video; the
     * partial-cache callback picks one by isMp4Quality.
     */
    private int mp4ResumePosition = 0;
    private int otherResumePosition = 0;
    private MvCacheListener cacheListener = new MvCacheListener() {

        @Override
        public void onGetMVPlayerUrl(Uri uri) {
            // Answers arriving while the fragment is not resumed are dropped, so a URL delivered
            // after pauseFragment does not build a surface.
            if(!isResumed()){
                return;
            }
            playingFromCache = false;
            if (uri != null) {
                cacheInProgress = false;
                // prepareSurface must run first because it creates the SurfaceCallback that
                // startPlayback registers on the new surface.
                prepareSurface();
                startPlayback(uri);
                // This seek hits the current player at once; surfaceCreated seeks again to the
                // same position after attaching the display.
                if(resumePosition!=0){
                    getPlayer().seekTo(resumePosition);
                    AppLog.d(Tag, "--1--------------onGetMVPlayerUrl---seekTo-" + resumePosition);
                }
                logStartPlay("network");
            } else {
                AppLog.e(Tag, "get mv antistealingurl error!");
            }
        }

        @Override
        public void onError(int errorCode) {
            loadingUrl = "";
            cacheInProgress = false;
            AppLog.e(Tag, "get mv antistealingurl error:" + errorCode);
            // A URL failure counts toward the same per-video failure limit as player errors.
            updateFailureCount();
            playView.setPlayState(PlayState.ERROR);
        }

        @Override
        public void onRecovered(long vid) {
            // Clears the flag set by the IO-error recovery task once the cache reports it has
            // recovered.
            recovering = false;
        }

        @Override
        public void onGetMVPlayerCacheFile(Uri uri, boolean isComplete) {
            AppLog.e("mvtrace","onGetMVPlayerCacheFile");
            if(!isResumed()){
                return;
            }
            playingFromCache = true;
            loadingUrl = "";
            if (uri != null) {
                // A complete file leaves cacheInProgress false, so getBufferPercent reports 100
                // and any seek is allowed.
                cacheInProgress = !isComplete;
                prepareSurface();
                startPlayback(uri);
                // For a partial cache the playback resumes from the position saved at pause
                // instead of any position an IO error stored.
                if(cacheInProgress){
                    if(isMp4Quality())
                        resumePosition = mp4ResumePosition;
                    else
                        resumePosition = otherResumePosition;
                }
                if(isComplete){
                    logStartPlay("finish_cache");
                }else {
                    logStartPlay("unfinish_cache");
                }
                AppLog.d(Tag, "startplay：" + uri.toString() + " pos:" + resumePosition);
            } else {
                AppLog.e(Tag, "get cache mv antistealingurl error!");
            }

        }

        @Override
        public void onFinish(boolean isSucc) {
            // The cache finishing, whether or not it succeeded, exits the player through the host.
            releaseResources();
        }

        @Override
        public void onGetMVDownloadFile(Uri uri) {
            if(!isResumed()){
                return;
            }
            playingFromCache = true;
            loadingUrl = "";
            if (uri != null) {
                cacheInProgress = false;
                prepareSurface();
                startPlayback(uri);
                AppLog.d(Tag, "startplay：" + uri.toString() + " pos:" + resumePosition);
                // A downloaded file is fully local, so the progress bar is shown full at once.
                playView.setProgress(100);
                logStartPlay("download");
            } else {
                AppLog.e(Tag, "get download mv antistealingurl error!");
            }
        }

        @Override
        public void onCacheStart() {

        }

        @Override
        public void onCachePath(String path) {

        }

        @Override
        public void onCacheProgress(int progress) {

        }

        @Override
        public void onDownloadProgress(int progress) {

        }
    };

    /**
     * Releases and drops the current player so the next getPlayer builds a fresh one, then
     * requests the URL; the cache callbacks continue the chain.
     */
    private void resetPlayback() {
        qualityType = QUALITYTYPE_HIGH;
        preparing = true;
        urlReady = false;
        getPlayer().release();
        player = null;
        requestPlayUrl();
    }

    /**
     * For a partial cache, the share of the file on disk: 3,000,000 of a 12,000,000-byte fileSize
     * gives 0.25 * 100 = 25. A complete cache reports 100 and network playback uses the player's
     * percentage.
     */
    private int getBufferPercent() {
        if(playingFromCache){
            if(cacheInProgress){
                String file = MvCacheManager.getMvCache().getCacheFilePath(PlaylistManager.getInstance().getCurBean(), qualityType);
                if(!TextUtils.isEmpty(file)){
                    File f = new File(file);
                    if(f.exists()){
                        return (int)((f.length() * 1.0f/PlaylistManager.getInstance().getCurBean().fileSize * 1.0f) * 100);
                    }
                }else{
                    return 0;
                }
            }else {
                return 100;
            }
        }else{
            MediaPlayerWrapper2 player = getPlayer();
            if(player!=null){
                return player.getBufferPercentage();
            }
            return 0;
        }
        // Reached when a cache path exists but the file does not, so nothing is counted as
        // buffered.
        return 0;
    }


    private boolean firstResume = true;
    private int networkRetryCount = 0;
    private boolean wasPlayingOnPause = true;

    private int videoWidth = 0;
    private int videoHeight = 0;
    private int leftMargin = 0;
    private int topMargin = 0;

    /**
     * Setting retryCount to 0 starts the onTick watchdog; with no current video nothing is
     * requested and the counter is left as it was.
     */
    private void requestPlayUrl() {
        VideoBean bean = PlaylistManager.getInstance().getCurBean();
        if(bean==null){
            return;
        }
        AppLog.d(Tag, "requestMvUrl");
        retryCount = 0;
        MvCacheManager.getMvCache().requestUrl(bean, qualityType);

    }

    /**
     * Clears positions and flags so the next video starts from 0 without reusing cache state.
     */
    private void resetState() {
        resumePosition = 0;
        playing = false;
        duration = 0;
        bufferPosition = 0;
        playingFromCache = false;
    }

    /**
     * Each finished seek tells playView to play, so a seek from seekTo or surfaceCreated ends in
     * the playing state on the view.
     */
    private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playView.play();
        }
    };

    private MediaPlayerWrapper.Listener playerListener = new MediaPlayerWrapper.Listener() {
        @Override
        public void onStateChanged(MediaPlayerWrapper mp){
            if(viewDestroyed){
                AppLog.d(Tag, "onStateChanged, mvFrag 已经退出，不在处理消息通知");
                return;
            }
            updateProgress();
            MediaPlayerWrapper player = getPlayer();
            if (player.getState() == MediaPlayerWrapper.STATE_PLAYING) {
                playing = true;
                // -2 stops the watchdog from counting, and the failure count restarts because this
                // video did play.
                retryCount = -2;
                failureCount = 0;
                playView.setPlayState(PlayState.PLAYING);
            } else if (player.getState() == MediaPlayerWrapper.STATE_PREPARING) {
                // A position above 0 means playback already ran, so preparing again is shown as
                // buffering.
                if (bufferPosition > 0) {
                    playView.setPlayState(PlayState.BUFFERING);
                } else {
                    playView.setPlayState(PlayState.PREPAREING);
                }
            }

            if (player.isCompleted()) {
                AppLog.e(Tag, "mv complete");
                playView.setPlayState(PlayState.COMPLETED);
                playing = false;
            }
        }

        @Override
        public void onCompletion(MediaPlayerWrapper mp) {

        }

        @Override
        public boolean onError(final MediaPlayerWrapper mp, final int what, final int extra) {
            if (viewDestroyed) {
                AppLog.d(Tag, "onError, " + what + "--->" + extra);
                AppLog.d(Tag, "onError, mvFrag 已经退出，不在处理错误");
                return false;
            }
            AppLog.d(Tag, "onError, " + what + "--->" + extra);
            // A malformed file drops the cached file for this video and quality, so the retry
            // below cannot reuse it.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260) && extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(), qualityType);
            }
            // Counting from a new video, the first failure sets the count to 0 and each later one
            // adds 1, so the fifth consecutive failure gives 4 and is handed to playView as final.
            updateFailureCount();
            if (failureCount > 3) {
                playView.onError(what, extra);
                return true;
            }

            if (bufferPosition > 0) {
                playView.setPlayState(PlayState.BUFFERING);
            } else {
                playView.setPlayState(PlayState.PREPAREING);
            }

            // For an IO error the cache is asked to recover from the last known play position. The
            // request runs as a posted task, and it reports an error only if recoverFrom refuses.
            // Every other error clears the cache and reloads the URL from scratch.
            if (((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260 || what == 261) && extra == MediaPlayer.MEDIA_ERROR_IO) ) {
                // The restarted playback seeks to the last position read while playing.
                resumePosition = bufferPosition;
                AppLog.d(Tag, "onError  position:" + resumePosition + "--->");
                MessageCenter.getInstance().postTask(new MessageCenter.MessageTask(){
                    @Override
                    public void call(){
                        recovering = true;
                        MvCache cache = MvCacheManager.getMvCache();
                        VideoBean bean = PlaylistManager.getInstance().getCurBean();
                        // The task reads bufferPosition when it runs, which may differ from the
                        // value copied into resumePosition if a tick updated it in between.
                        if (!cache.recoverFrom(bean, qualityType, bufferPosition)) {
                            playView.onError(what, extra);
                        }
                    }
                });
                AppLog.d("MVCache", resumePosition + "###2###--------------OnErrorListener----" + what + "-" + extra + "-----######" + mp.getState());
            } else {
                // Any other error discards the cache entry and loadMvUrl starts again from a new
                // URL request.
                MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(), qualityType);
                loadMvUrl();
            }
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayerWrapper mp, int percent) {
            playView.setProgress(percent);
        }

        // Starts only if the player's target state is playing, i.e. start was requested before
        // preparation finished.
        @Override
        public void onPrepared(MediaPlayerWrapper mp) {
            AppLog.d(Tag, "onPrepared");
            MediaPlayerWrapper2 player = getPlayer();
            if (player.getTargetState() == MediaPlayerWrapper.STATE_PLAYING) {
                startWhenReady(player);
            }
            // Duration is stored and preparing cleared whether or not start was requested.
            duration = player.getDuration();
            preparing = false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayerWrapper mp, int width, int height) {
            DuoMvFrg.this.onVideoSizeChanged(width, height);
        }

        @Override
        public void onInfo(MediaPlayerWrapper mp, int what, int extra) {

        }
    };

    /**
     * Called only for its side effect of creating the player if none exists.
     */
    void ensurePlayerCreated() {
        getPlayer();
    }

    public void hideVideoView() {
        videoContainer.removeAllViews();
        videoContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean isPlaying() {
        // Calls getPlayer, so asking this after a release creates a new idle player that reports
        // not playing.
        return getPlayer().getState() == MediaPlayerWrapper.STATE_PLAYING;
    }

    /**
     * Synchronized so concurrent callers share one instance; the listeners and activity are wired
     * once per new player, and the method never returns null.
     */
    synchronized MediaPlayerWrapper2 getPlayer() {
        if (player == null) {
            player = MediaPlayerWrapper2.newInstance();
            player.setListener(playerListener);
            player.setOnSeekCompleteListener(seekListener);
            player.setActivity(getActivity());
        }
        return player;
    }

    /**
     * A new callback each time means releaseResources can only unregister the most recent one.
     */
    void prepareSurface() {
        surfaceCallback = new SurfaceCallback();
        duration = 0;
        getPlayer();
    }

    protected boolean isMp4Quality() {
        return QUALITYTYPE_HIGH.equals(qualityType);
    }

    protected static final int MAX_NETWORK_RETRIES = 5;

    /**
     * With no downloaded or cached copy and no network, each call adds 1 to networkRetryCount:
     * calls 1 to 5 skip to the next video, and the sixth shows a dialog whose cancel exits. Any
     * call that can play resets the count to 0.
     */
    public void loadMvUrl() {
        AppLog.i(Tag, "loadMVUrl in, thread id:" + Thread.currentThread().getId());
        playingFromCache = false;
        qualityType = QUALITYTYPE_HIGH;
        timer.start(timerInterval);
        CurPlaylist playlist = PlaylistManager.getInstance().getPlaylist();
        if (playlist == null) {
            return;
        }

        VideoBean bean = playlist.getCurBean();

        if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
            ToastUtils.showLongToast("该视频无法播放");
            return;
        }

        // A download URI or cache path lets playback start even without network, and it is checked
        // before the network state.
        Uri url = MvCacheManager.getDownloadCache().getDownloadUri(bean, qualityType);
        String file = MvCacheManager.getMvCache().getCacheFilePath(bean, qualityType);
        if (url != null || !TextUtils.isEmpty(file)) {
            networkRetryCount = 0;
            resetPlayback();
        } else {
            // 获取当前的网络情况，是wifi还是移动网络还是不可用
            if (NetworkUtils.isNetworkAvailable()) {
                networkRetryCount = 0;

                if(NetworkUtils.isMobileNetwork()){
                    ToastUtils.showLongToast("当前正在使用移动网络，请注意流量");
                }
                resetPlayback();
            } else if (++networkRetryCount > MAX_NETWORK_RETRIES && getActivity() != null) {
                // 超过重试的次数
                new AlertDialog.Builder(getActivity()).setMessage("当前网络不可用，建议您播放已下载资源。")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 退出
                                releaseResources();
                            }
                        }).show();
            } else {
                AppLog.d(Tag, "no network, try next one, times:" + networkRetryCount);
                skipToNext();
            }
        }
    }

    /**
     * Releases this player and resets state before the host moves to another video.
     */
    public void skipToNext(){
        stop();
        host.next();
    }

    @Override
    public View getVideoView() {
        return surfaceView;
    }

    /**
     * Saves position and play state, releases the player on a pool thread and removes the surface,
     * leaving resumeFragment to rebuild everything through loadMvUrl.
     */
    public void pauseFragment(){
        AppLog.d(Tag, "fragment pasue");
        timer.stop();
        ensurePlayerCreated();
        MediaPlayerWrapper2 player = getPlayer();
        // A player in the error state has no useful position, so the earlier resumePosition is
        // kept.
        if (player.getState() != MediaPlayerWrapper.STATE_ERROR) {
            resumePosition = player.getCurrentPosition();
        }
        mp4ResumePosition = otherResumePosition = resumePosition;
        // Read before the release so surfaceCreated can restore a paused state on the next resume.
        wasPlayingOnPause = player.isPlaying();
        firstResume = false;

        // The release runs off this thread; the task holds the player weakly, so a player already
        // collected is not touched.
        DuoThreadPool.runThread(DuoThreadPool.JobType.IMMEDIATELY, new WeakPlayerTask(player));

        // 释放
        this.player = null;

        if (surfaceCallback != null) {
            surfaceCallback = null;
        }
        // Requires an attached activity; a landscape request is undone so the activity returns to
        // portrait.
        if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setFullScreenFlag(false);
        hideVideoView();
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must implement PlayerController or the cast throws; the cache is
        // initialized before the listener is attached.
        host = (PlayerController) activity;
        MvCacheManager.getMvCache().init();
        // Pairs with detachMessage in onDetach, so cache callbacks reach this fragment only while
        // attached.
        MessageCenter.getInstance().attachMessage(MessageID.OBSERVER_MVCACHE, cacheListener);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDestroyed = false;
        View rootView = inflater.inflate(R.layout.fragment_duo_video_player,
                container, false);
        videoContainer = rootView.findViewById(R.id.mv_video_view);
        // The activity builds playView with this fragment as its host; most callbacks assume it is
        // non-null afterwards.
        playView = ((PlayerController)getActivity()).createPlayer(this, SourceType.Melnodex);

        applyMvInfo(PlaylistManager.getInstance().getCurBean());
        return rootView;
    }

    /**
     * Does nothing when either the video or playView is missing.
     */
    public void applyMvInfo(VideoBean bean) {
        if(bean!=null&&playView!=null){
            playView.setUrl(bean.url);
            playView.setDurationMs(bean.duration);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }



    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Delegates to getPlayer, which creates a player if none exists.
     */
    @Override
    public int getDuration(){
        return getPlayer().getDuration();
    }

    @Override
    public int getOriLeftMargin() {
        return leftMargin;
    }

    @Override
    public int getOriTopMargin() {
        return topMargin;
    }

    @Override
    public int getPlayProgress() {
        return getPlayer().getCurrentPosition();
    }

    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.stop();
        }
        // Later player callbacks and ticks see this flag and return without touching the view.
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MessageCenter.getInstance().detachMessage(MessageID.OBSERVER_MVCACHE, cacheListener);
        super.onDetach();
    }

    /**
     * A resume before any pause comes with the screen's creation, whose album load starts playback,
     * so it is skipped. Every resume after a pause must fetch the URL again because pauseFragment
     * released the player. If the video was paused when the fragment paused, surfaceCreated leaves
     * the new player paused until the user plays again.
     */
    public void resumeFragment(){
        AppLog.d(Tag, "fragment resume");
        timer.start(timerInterval);
        if (firstResume) {
            firstResume = false;
        } else {
            // 总是需要重新获取播放地址
            loadMvUrl();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back releases the cache and exits through the host, and the key is reported as consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AppLog.d(Tag, "KEYCODE_BACK");
                releaseResources();
                return true;
        }
        return false;
    }

    /**
     * The callback is removed before the cache is released so the old surface cannot restart a
     * player afterwards.
     */
    public void releaseResources() {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        MvCacheManager.getMvCache().release();
        host.exit();
    }



    /**
     * Adds or clears FLAG_FULLSCREEN on the activity's window; needs an attached activity.
     */
    private void setFullScreenFlag(boolean fullScreen) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (fullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.setAttributes(attrs);
    }

    /**
     * Reads the position on the calling thread and posts the view update as a task. The position
     * goes to setStartPosition and the total length to setDurationMs.
     */
    void updateProgress() {
        if (!isResumed()) {
            return;
        }
        final MediaPlayerWrapper2 player = getPlayer();
        // Only a playing player updates bufferPosition, so a stalled player keeps the last good
        // position for error recovery.
        if (player.isPlaying()) {
            bufferPosition = player.getCurrentPosition();
            if(playView != null) {
                MessageCenter.getInstance().postTask(new MessageCenter.MessageTask() {
                    @Override
                    public void call() {
                        playView.setStartPosition(bufferPosition);
                        playView.setDurationMs(player.getDuration());
                    }
                });

            }
        }
    }

    public void showVideoView() {
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Set once and not reset anywhere in this class, so the can't-seek toast shows at most once
     * per fragment instance.
     */
    boolean seekWarningShown = false;

    /**
     * The target percent is msec / duration * 100: 30000 of 120000 ms gives 25. At 100 or more the
     * seek is refused; up to the buffered percent it seeks directly; beyond it, only a running
     * cache allows the seek, restarting the cache and showing buffering.
     */
    @Override
    public boolean seekTo(int msec){
        MediaPlayerWrapper2 p = getPlayer();
        if (p == null) {
            return false;
        }
        final int duration = p.getDuration();
        final int bufPercent = getBufferPercent();
        int seekPercent = (int)((1.0f*msec)/duration*100);
        AppLog.d(Tag, "changeProgress, bufPercent:" + bufPercent+", playPercent:"+seekPercent);
        if(seekPercent>=100){
            return false;
        }
        // Negative targets are raised to 0 before seeking.
        if ( seekPercent<= bufPercent ) {
            AppLog.e("SeekTo","track seeTo::"+msec);
            if(msec < 0 ){
                msec = 0;
            }
            p.seekTo(msec);
            p.start();
        } else if (seekPercent> bufPercent) {
            if(msec > duration){
                msec = duration;
            }
            // 需要检查是否在下载
            if (MvCacheManager.getMvCache().isCaching()) {
                MvCacheManager.getMvCache().restartCache();
                bufferPosition = msec;
                p.seekTo(msec);
                p.start();
                AppLog.d("SeekTo", "at buffer outter:" + seekPercent + ">" + bufPercent+",but <"+duration);
                playView.setPlayState(PlayState.BUFFERING);
                return true;
            } else {
                if (!seekWarningShown) {
                    seekWarningShown = true;
                    ToastUtils.showLongToast( "无法调整进度，请下载完成后重试");
                }
                return false;
            }
        }
        return false;
    }

    /**
     * recovering is set by the IO-error recovery task and cleared by onRecovered; urlReady is
     * cleared in resetPlayback.
     */
    boolean urlReady = false;
    boolean stalled = false;
    boolean recovering = false;

    /**
     * Binds the player to each new surface; the other two callbacks only log or do nothing.
     */
    class SurfaceCallback implements SurfaceHolder.Callback {


        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            AppLog.d(Tag, "surfaceChanged");

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            AppLog.d(Tag, "surfaceCreated");
            MediaPlayerWrapper2 player = getPlayer();
            // Needs a URI from startPlayback; without one the surface stays empty.
            if (player != null && videoUri != null) {
                player.setDisplay(holder);
                player.setVideoUri(videoUri);
                if (resumePosition != 0) {
                    player.seekTo(resumePosition);
                }
                if (!wasPlayingOnPause) {
                    // A paused playView keeps the start until the user plays again.
                    wasPlayingOnPause = true;
                    playView.setPlayState(PlayState.PAUSED);
                }
                // Start is deferred to playView, so the order of setting the paused state and
                // calling startWhenReady decides whether the player starts.
                startWhenReady(player);
                if(playView!=null){
                    playView.stopPlayback();
                }
                // Restarts the watchdog so the 12 and 32 tick limits count from the moment the
                // surface exists.
                retryCount = 0;
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    private void logStartPlay(String type) {
        VideoBean curBean =  PlaylistManager.getInstance().getPlaylist().getCurBean();
        if(curBean != null){
            AppLog.e("startPlay", "logStartPlay:" + type);
        }
    }

    /**
     * Each call replaces the old surface with a new full-size MvSurfaceView; the player is bound
     * later in surfaceCreated.
     */
    private void startPlayback(Uri uri) {
        videoUri = uri;
        hideVideoView();
        surfaceView = new MvSurfaceView(getActivity());
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The callback is added before the view joins the container so surfaceCreated is delivered
        // for this surface.
        surfaceView.getHolder().addCallback(surfaceCallback);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.requestFocus();
        RelativeLayout.LayoutParams lParamsSurfaceView = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(lParamsSurfaceView);
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        addSurfaceView(surfaceView,lParamsSurfaceView);
        // Puts the video surface above other surfaces in the window while staying below the window
        // itself.
        surfaceView.setZOrderMediaOverlay(true);
        playView.stopPlayback();
        showVideoView();
        surfaceView.requestLayout();
        surfaceView.invalidate();
        surfaceView.requestFocus();
    }

    public void addSurfaceView(MvSurfaceView surfaceView, RelativeLayout.LayoutParams lParamsSurfaceView) {
        videoContainer.setClipChildren(true);
        videoContainer.addView(surfaceView,lParamsSurfaceView);
    }

    /**
     * The two callback arguments are ignored; the player starts whenever playView runs the
     * callback.
     */
    private void startWhenReady(final MediaPlayerWrapper2 mediaPlayer){
        playView.runWhenReady(new BiCallback<Object>() {
            @Override
            public Object call(Object first, Object second) {
                mediaPlayer.start();
                return null;
            }
        });
    }

    /**
     * Screen sides are ordered short then long and the video is fitted against the long side as
     * width. On a 1080 x 1920 screen, 640 x 480 gives left and right margins of (1920 - 1080 * 640
     * / 480) / 2 = 240, and 1920 x 800 gives top and bottom margins of (1080 - 1920 * 800 / 1920)
     * / 2 = 140.
     */
    public void onVideoSizeChanged(int width, int height) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        // 短边在前，长边在后
        int screenShort = point.x;
        int screenLong = point.y;
        if (screenShort >= screenLong) {
            int tmp = screenLong;
            screenLong = screenShort;
            screenShort = tmp;
        }
        // videoWidth and videoHeight are never cleared, so the margins are computed only for the
        // first non-zero size this fragment sees.
        if (width != 0 && videoWidth == 0 && videoHeight == 0) {
            // 按视频宽高比计算上下或左右的留边
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A screen ratio above the video's ratio means the video is wider, so it is
            // letterboxed top and bottom; otherwise it is pillarboxed left and right.
            if (screenShort * 1.0 / screenLong > height * 1.0 / width) {
                int margin = (screenShort - screenLong * height / width) / 2;
                params.setMargins(0, margin, 0, margin);
                topMargin = margin;
            } else {
                int margin = (screenLong - screenShort * width / height) / 2;
                params.setMargins(margin, 0, margin, 0);
                leftMargin = margin;
            }
            surfaceView.setLayoutParams(params);
            videoHeight = height;
            videoWidth = width;
            if (playView != null) {
                DuoThreadPool.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        playView.stopPlayback();
                    }
                });
            }
        }
        SurfaceView view = surfaceView;
        if (view != null && width != 0 && height != 0) {
            // Makes the surface buffer match the video's own pixel size while layout controls the
            // displayed size.
            view.getHolder().setFixedSize(width, height);
        }
    }

    /**
     * Surface that measures from the player's video size and lets every touch and trackball event
     * pass.
     */
    class MvSurfaceView extends SurfaceView {

        public MvSurfaceView(Context context) {
            super(context);
        }

        public MvSurfaceView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public MvSurfaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // getPlayer creates a player if none exists; getDefaultSize uses the video dimension
            // only for an UNSPECIFIED spec and the parent's size otherwise.
            MediaPlayerWrapper2 p = getPlayer();
            if (p != null) {
                setMeasuredDimension(getDefaultSize(p.getVideoWidth(), widthMeasureSpec),
                        getDefaultSize(p.getVideoHeight(), heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * Counts consecutive failures for the video whose rid is in lastBeanId; reaching PLAYING sets
     * it back to 0.
     */
    protected int failureCount = 0;
    protected long lastBeanId = 0;

    /**
     * A new video sets the count to 0 and records its rid; the same video adds 1. With no current
     * video nothing changes.
     */
    protected void updateFailureCount() {
        final VideoBean bean = PlaylistManager.getInstance().getCurBean();
        if(bean != null){
            if(lastBeanId != bean.rid){
                failureCount = 0;
                lastBeanId = bean.rid;
            }else{
                ++failureCount;
            }
        }
    }

    private long lastMvId = 0;
    private boolean retryPending = false;

    /**
     * Records that the watchdog already re-requested this video's URL.
     */
    private void markRetryPending(long vid) {
        if (lastMvId != vid)
            lastMvId = vid;
        retryPending = true;
    }

    /**
     * Switching to another video clears the flag, so each video gets its own single re-request.
     */
    private boolean checkRetryPending(long vid) {
        if (lastMvId != vid) {
            lastMvId = vid;
            retryPending = false;
        }
        return retryPending;
    }

    /**
     * Progress updates on every tick; the watchdog only counts while playView is not prepared, the
     * player is not playing and the view still exists.
     */
    @Override
    public void onTick() {
        updateProgress();
        if (playView.isPrepared()) {
            return;
        }
        if (getPlayer() != null && getPlayer().isPlaying()) {
            return;
        }

        if(viewDestroyed){
            AppLog.d(Tag, "onTimer, Frg has destroyed, return");
            timer.stop();
            return;
        }
        // With 1000 ms ticks, the thirteenth tick (count 13 > 12) re-requests the URL once; ticks
        // 14 to 32 wait; at 33 the timeout sets -1, counts a failure, shows the error and clears
        // the pending flag.
        if (retryCount >= 0) {
            ++retryCount;
            VideoBean bean = PlaylistManager.getInstance().getCurBean();
            if (retryCount > CACHE_WAIT_MS / timerInterval && bean != null
                    && !checkRetryPending(bean.rid)) {
                MvCacheManager.getMvCache().requestUrl(bean, qualityType);
                markRetryPending(bean.rid);
            } else if (retryCount > PLAY_TIMEOUT_MS / timerInterval) {
                retryCount = -1;
                AppLog.e("mvtrace","playNextMv");
                updateFailureCount();
                if (playView != null) {
                    playView.setPlayState(PlayState.ERROR);
                }
                retryPending = false;
            }
        }

    }

    /**
     * Plays whatever video the playlist currently points at.
     */
    @Override
    public void start() {
        playNextMv(PlaylistManager.getInstance().getCurBean());
    }

    private void playNextMv(VideoBean item) {
        if (item == null) {
            return;
        }
        // Positions are zeroed so a new video starts at the beginning rather than at the previous
        // video's pause point.
        applyMvInfo(item);
        resumePosition = mp4ResumePosition = otherResumePosition = 0;
        bufferPosition = 0;

        // Both flags become true on the first call made on a mobile network and are not cleared in
        // this class.
        if (NetworkUtils.isMobileNetwork()&&!mobileDataWarnedOnce) {
            mobileDataWarnedOnce = true;
            mobileDataWarned = true;
        }
        getPlayer().release();
        AppLog.d(Tag, "playNext");
        loadMvUrl();
    }

    protected boolean waiting = false;
    protected boolean mobileDataWarned = false;
    protected boolean mobileDataWarnedOnce = false;

    /**
     * Discards the cached file for this video and quality so the reload fetches it again.
     */
    @Override
    public void retryPlay() {
        AppLog.d(Tag, "retryPlay");
        MvCacheManager.getMvCache().clearCache(PlaylistManager.getInstance().getCurBean(), qualityType);
        loadMvUrl();
    }

    /**
     * The released player stays in the field, so later getPlayer calls return that same instance.
     */
    @Override
    public void stop() {
        AppLog.d(Tag, "Stop play mv");
        getPlayer().release();
        hideVideoView();
        resetState();
    }

    /**
     * pause toggles: the playing state, which isPlaying checks, pauses the player, and any other
     * state resumes it.
     */
    @Override
    public void pause() {
        MediaPlayerWrapper2 player = getPlayer();
        if (player != null) {
            if(player.getState()==MediaPlayerWrapper.STATE_PLAYING){
                player.pause();
            }else {
                player.resume();
            }
        }
    }

    /**
     * Holds the player only weakly, so a release task queued by pauseFragment does not keep the
     * player alive.
     */
    private static class WeakPlayerTask implements Runnable {
        private WeakReference<MediaPlayerWrapper2> playerRef;

        public WeakPlayerTask(MediaPlayerWrapper2 player){
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void run() {
            if(playerRef.get()!=null){
                playerRef.get().release();
            }
        }
    }
}
