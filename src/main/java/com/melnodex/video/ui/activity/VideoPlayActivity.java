/*
 * Plays a playlist of videos for an album or category, hosts the player view and a fragment, and
 * serves as the PlayerController the player calls back into. onCreate reads the "cid" extra into
 * albumId and calls loadAlbumList. handleResult then parses the video list and an optional
 * navigation list, may switch to the last played category through playAt, finds the last played
 * video by rid and, when autoPlay is set, starts PlaylistManager and plays. next, previous, pause
 * and setPlayPosition stop the current host, move PlaylistManager's index and call playCurrent,
 * which runs playVideo and bindPlayer. The last played rid and pid are kept in preferences, and
 * currentPid with currentPage drives loadNextPage.
 */
package com.melnodex.video.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.melnodex.base.utils.ListUtils;
import com.melnodex.base.utils.PrefUtils;
import com.melnodex.video.base.http.HttpError;
import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.SourceType;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.data.parser.JsonListParser;
import com.melnodex.video.data.parser.VideoBeanParser;
import com.melnodex.video.net.http.HttpCallback;
import com.melnodex.video.net.http.HttpClient;
import com.melnodex.video.net.http.HttpRequest;
import com.melnodex.video.net.http.RequestFactory;
import com.melnodex.video.player.PlayerController;
import com.melnodex.video.playback.StandardVideoPlayer;
import com.melnodex.video.player.VideoHost;
import com.melnodex.video.player.VideoPlayer;
import com.melnodex.video.player.playlist.PlaylistManager;
import com.melnodex.video.player.data.PlayState;
import com.melnodex.video.stats.StatsReporter;
import com.melnodex.video.ui.fragment.DuoMvFrg;
import com.melnodex.video.util.ScreenUtil;
import com.melnodex.video.util.ThrottleUtil;

import lib.common.util.callback.ItemFilter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import shoujiduoduo.duovideolib.R;

public class VideoPlayActivity extends FragmentActivity implements PlayerController {
    /**
     * Number of videos requested per page by every list request here.
     */
    private static int PAGE_SIZE = 100;
    /**
     * Preference key for the rid of the last video passed to playVideo. handleResult reads it to
     * choose the starting index.
     */
    private static String LAST_PLAY_RID_KEY = "last_play_rid";
    /**
     * Preference key for the last category chosen, written by playAt and by handleResult.
     */
    private static String LAST_PLAY_PID_KEY = "last_play_pid";
    private VideoPlayer player;
    private DuoMvFrg mvFragment;
    private FrameLayout playerHolder;
    private ViewGroup topBar = null;
    private ImageView logoView = null;
    private boolean hasPendingSwitch = false;
    /**
     * Source of the bean last passed to playVideo. It decides which host stopPlayer stops, whether
     * the player loops, whether the holder is visible, and how back and pause are handled.
     */
    private SourceType sourceType = SourceType.Melnodex;
    private String tag = "VideoPlayActivity";
    /**
     * Set to false at the start of playVideo. setPlayingState shows the top bar for a true call
     * only while this is false.
     */
    private boolean isPlaying = false;
    /**
     * Hosts registered through createPlayer, one per source type. A later registration for the
     * same type replaces the earlier one.
     */
    HashMap<SourceType, VideoHost> players = new HashMap<>();
    /**
     * currentPid is the category whose pages loadNextPage() appends. currentPage is the last page
     * requested for it.
     */
    private int currentPid = 0;
    /**
     * Taken from the "cid" extra. 0 means no album was given, which selects the default album
     * request.
     */
    private int albumId = 0;
    private int currentPage = 0;


    /**
     * Returns null when no host has been registered for the current source type.
     */
    private VideoHost currentPlayer() {
        return players.get(sourceType);
    }

    /**
     * Creates the player lazily, so every caller shares the one instance, with this activity as
     * both context and controller.
     */
    private VideoPlayer getPlayer() {
        if (player == null) {
            player = new StandardVideoPlayer(this, this);
        }
        return player;
    }

    /**
     * Only a Melnodex host is stopped here. The player is reset before finishing for every source.
     */
    private void stopAndExit() {
        if (sourceType == SourceType.Melnodex) {
            stopPlayer();
        }
        VideoPlayer player = getPlayer();
        if (null != player) {
            player.reset();
        }
        finish();
    }

    /**
     * Marks the player as preparing, then plays the bean PlaylistManager reports as current. When
     * there is no current bean, nothing starts.
     */
    private void playCurrent() {
        VideoPlayer player = getPlayer();
        if (null != player) {
            player.setPlayState(PlayState.PREPAREING);
        }
        VideoBean bean = PlaylistManager.getInstance().getCurBean();
        if (bean != null) {
            playVideo(bean);
        }
    }

    private void stopPlayer() {

        VideoHost player = currentPlayer();
        if (null != player) {
            player.stop();
        }
    }

    @Override
    public void exit() {
        VideoPlayer player = getPlayer();
        if (null != player) {
            player.reset();
        }
        finish();
    }

    @Override
    public void previous() {
        stopPlayer();
        PlaylistManager.getInstance().setCurIndex(PlaylistManager.getInstance().getCurIndex() - 1);
        playCurrent();
    }

    /**
     * currentPage is incremented before the request and set back if nothing came of it. Results
     * are appended, not replaced; of a cached and a network answer only the first is appended.
     */
    @Override
    public void loadNextPage() {
        // Example: after playAt sets currentPage to 0, this call asks for page 1 of currentPid.
        currentPage ++;
        final HttpRequest request = RequestFactory.getVideoListRequest(currentPid, currentPage, PAGE_SIZE);
        // Shared flag so the network answer is ignored once a cached page has been appended.
        final boolean[] cacheBound = {false};
        HttpClient.getInstance().request(request, new HttpCallback.CacheListener<JSONObject>() {
            @Override
            public void onCache(JSONObject json) {
                cacheBound[0] = true;
                appendList(json);
            }

        },true,  new HttpCallback.DataListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject json) {
                        if (!cacheBound[0]) {
                            appendList(json);
                        }
                    }
        }, new HttpCallback.ErrorListener() {
            @Override
            public void onError(HttpError error) {
                // The counter is rolled back only when no cached page was appended. Once cached
                // data has been shown, that page counts as loaded even if the network fails.
                if (!cacheBound[0]) {
                    currentPage --;
                }
            }
        });
    }

    /**
     * A given album becomes currentPid, so later pages from loadNextPage() come from it. Both cached and
     * network results start playback.
     */
    protected void loadAlbumList() {
        final HttpRequest request;
        // With no album the default request is used and currentPid is left unchanged. Otherwise
        // the album's list is requested at currentPage, which is 0 on first load.
        if(albumId == 0){
            request = RequestFactory.getDefaultAlbumRequest();
        }else{
            currentPid = albumId;
            request = RequestFactory.getVideoListRequest(albumId, currentPage, PAGE_SIZE);
        }

        HttpClient.getInstance().request(request, new HttpCallback.CacheListener<JSONObject>() {
            @Override
            public void onCache(JSONObject json) {
                handleResult(json, true);
            }
        }, true, new HttpCallback.ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                handleResult(json, true);
            }

            @Override
            public void onComplete() {

            }
        }, new HttpCallback.ErrorListener() {
            @Override
            public void onError(HttpError error) {

            }
        }, false);
    }

    /**
     * Replaces the player's list from both cached and network answers without starting playback.
     */
    protected void loadDefaultList(){
        final HttpRequest request = RequestFactory.getDefaultListRequest();
        HttpClient.getInstance().request(request, new HttpCallback.CacheListener<JSONObject>() {
            @Override
            public void onCache(JSONObject json) {
                applyList(json);
            }
        }, true, new HttpCallback.ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                applyList(json);
            }

            @Override
            public void onComplete() {

            }
        }, new HttpCallback.ErrorListener() {
            @Override
            public void onError(HttpError error) {

            }
        }, false);
    }

    @Override
    public void next() {
        // Calls within 500 ms of an earlier one under the key "videoplaynext" are dropped. pause()
        // uses the same key, so each one throttles the other.
        if (ThrottleUtil.canRun("videoplaynext", 500)) {
            stopPlayer();
            PlaylistManager.getInstance().setCurIndex(PlaylistManager.getInstance().getCurIndex() + 1);
            playCurrent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window that keeps the screen on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // requestWindowFeature has to run before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFullScreen(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        player = getPlayer();
        setContentView(R.layout.activity_video);
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        // Inserting at the current child count places the video view above the children the layout
        // already has.
        int index = mainLayout.getChildCount();
        mainLayout.addView(player.getVideoView(), index, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mvFragment = (DuoMvFrg) getSupportFragmentManager()
                .findFragmentById(R.id.melnodex_player_holder);

        playerHolder = findViewById(R.id.layout_melnodex_player);

        // A 320 by 48 dp bar at the top, 120 dp from the left, added after the video view so it
        // draws above it. playVideo hides it and setPlayingState shows it.
        topBar = new RelativeLayout(VideoPlayActivity.this);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ScreenUtil.dp2px(this, 320),
                ScreenUtil.dp2px(this, 48));
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        barParams.setMargins(ScreenUtil.dp2px(this,120), 0 ,0, 0);
        mainLayout.addView(topBar, barParams);
        Intent intent = getIntent();
        if(intent != null){
            // 0 when the extra is missing, which selects the default album request.
            albumId = intent.getIntExtra("cid", 0);
        }

        loadAlbumList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VideoPlayer player = getPlayer();
        if (null != player) {
            player.onDestroy();
        }
    }

    /**
     * Intents delivered to a running instance are ignored, so albumId keeps its first value.
     */
    @Override
    protected void onNewIntent(Intent intent) {

    }

    /**
     * While a video plays, back is consumed and does nothing. For the Melnodex source the default
     * handling runs after the host stops. Other sources reset the player and finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VideoPlayer player = getPlayer();
            if (null != player) {
                if (player.isPlaying()) {
                    return true;
                }
            }

            if (sourceType == SourceType.Melnodex) {
                stopPlayer();
                return super.onKeyDown(keyCode, event);
            }

            if (player != null) {
                player.reset();
            }

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Melnodex fragment is paused, and the player is reset on every pause, whatever the
     * source.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sourceType == SourceType.Melnodex) {
            mvFragment.pauseFragment();
        }
        if (player != null)
            player.reset();
    }

    @Override
    protected void onResume() {
        // Full screen is applied again because the system UI flags can be cleared while the
        // activity is away. Playback resumes only when PlaylistManager holds a non-empty playlist.
        super.onResume();
        setFullScreen(VideoPlayActivity.this);
        ArrayList<VideoBean> list = PlaylistManager.getInstance().getPlaylist();
        if (list != null && list.size() != 0) {
            if (player != null)
                player.resumePlay();
            if (sourceType == SourceType.Melnodex) {
                mvFragment.resumeFragment();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Requests to change this activity's orientation are ignored.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    /**
     * Parses the "list" array and hands it to the player as its list.
     */
    private void applyList(JSONObject json) {
        JsonListParser<VideoBean> parser = new JsonListParser<>();
        DuoList<VideoBean> result = parser.parse(json, "list", VideoBeanParser.getInstance(), null, null);
        player.setList(result);
    }

    /**
     * API 12 to 18 only hides navigation. KitKat and later use immersive layout under the system
     * bars with a translucent navigation bar.
     */
    public static void setFullScreen(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * sourceType is taken from the bean first, because looping and the holder visibility depend on
     * it. Only Youku loops; Melnodex and Other show the native holder.
     */
    private void playVideo(VideoBean bean) {
        isPlaying = false;
        VideoPlayer player = getPlayer();
        player.setPlayState(PlayState.PREPAREING);
        player.setVisible(true);

        sourceType = bean.sourceType;

        topBar.setVisibility(View.GONE);

        // The single shared player loops only for Youku sources. Switching to another source turns
        // looping off again.
        getPlayer().setLooping(sourceType == SourceType.Youku);

        playerHolder.setVisibility(sourceType == SourceType.Melnodex
                || sourceType == SourceType.Other ? View.VISIBLE
                : View.GONE);

        // Saved so the next handleResult can restart from this video.
        PrefUtils.putInt(LAST_PLAY_RID_KEY, bean.rid);
        bindPlayer(bean);

        // Keeps a running count of videos started across sessions in preferences.
        int times = PrefUtils.getInt("key_video_play_times", 0);
        PrefUtils.putInt("key_video_play_times", ++times);
        StatsReporter.report("", "game_play_video", "&rid=" + bean.rid);
    }

    @Override
    public VideoPlayer createPlayer(VideoHost video, SourceType type) {

        if (type != null && video != null) {
            players.put(type, video);
        }

        return getPlayer();
    }

    @Override
    public void setPlayingState(boolean isPlaying) {
        if (isPlaying) {
            if (!this.isPlaying) {
                topBar.setVisibility(View.VISIBLE);
            }
        } else {
            topBar.setVisibility(View.GONE);
        }

    }

    /**
     * Saving the pid makes this category the preferred one next time. currentPage is set to 0 only
     * once a response arrives, so loadNextPage() then asks for page 1.
     */
    @Override
    public void playAt(int pid, final boolean autoPlay) {
        currentPid = pid;
        PrefUtils.putInt(LAST_PLAY_PID_KEY, pid);
        // Always requests the first page of the category.
        final HttpRequest request = RequestFactory.getVideoListRequest(pid, 0, PAGE_SIZE);
        HttpClient.getInstance().request(request, new HttpCallback.CacheListener<JSONObject>() {
            @Override
            public void onCache(JSONObject json) {
                handleResult(json, autoPlay);
                currentPage = 0;
            }
        },true, new HttpCallback.DataListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject json) {
                        handleResult(json, autoPlay);
                        currentPage = 0;
                    }
        }, new HttpCallback.ErrorListener() {
            @Override
            public void onError(HttpError error) {

            }
        });
    }

    @Override
    public void pause() {
        if (ThrottleUtil.canRun("videoplaynext", 500)) {
            stopPlayer();
            PlaylistManager.getInstance().setCurIndex(PlaylistManager.getInstance().getCurIndex() + 1);
            playCurrent();
        }
    }

    @Override
    public void setPlayPosition(int pos) {
        stopPlayer();
        PlaylistManager.getInstance().setCurIndex(pos);
        playCurrent();
    }

    private void appendList(JSONObject json) {
        JsonListParser<VideoBean> parser = new JsonListParser<>();
        DuoList<VideoBean> result = parser.parse(json, "list", VideoBeanParser.getInstance(), null, null);
        // Only a "hasmore" value of 1 counts as more pages. A missing field or any other value
        // gives false.
        boolean hasmore = json.optInt("hasmore", 0) == 1;
        getPlayer().appendPlaylist(result, hasmore);
    }

    private void handleResult(JSONObject json, boolean autoPlay) {
        JsonListParser<VideoBean> parser = new JsonListParser<>();
        DuoList<VideoBean> result = parser.parse(json, "list", VideoBeanParser.getInstance(), null, null);
        DuoList<VideoBean> nav = new JsonListParser<VideoBean>().parse(json, "nav", VideoBeanParser.getInstance(), null, null);
        VideoPlayer player = getPlayer();

        // A navigation list is treated as a category switcher only when it has at least two
        // entries.
        boolean hasNav = nav != null && nav.size() > 1;

        if (hasNav) {
            // Example: last pid 12, curpid 7, and nav holds an entry with rid 12. The nav is set
            // with 12 selected and playAt(12, true) refetches, so this response's list is dropped.
            // If the next response reports curpid 12, this branch is skipped because lastPid
            // equals targetPid.
            int lastPid = PrefUtils.getInt(LAST_PLAY_PID_KEY, 0);
            final int targetPid = json.optInt("curpid", 0);
            boolean isLastAtNav = false;
            // Resume the last played category if it is still in the navigation list
            if (lastPid != 0 && lastPid != targetPid) {
                final int savedPid = lastPid;
                int navIndex = ListUtils.indexOf(nav, new ItemFilter<VideoBean>() {
                    @Override
                    public boolean accept(VideoBean elem) {
                        return elem !=null && elem.rid == savedPid;
                    }
                });
                isLastAtNav = navIndex >= 0;
            }

            if (isLastAtNav) {
                player.setPlaylist(nav, lastPid);
                playAt(lastPid, true);
                return;
            } else {
                // No saved category, or the saved one is gone from nav: the server's curpid is
                // selected and saved.
                player.setPlaylist(nav, targetPid);
                PrefUtils.putInt(LAST_PLAY_PID_KEY, targetPid);
                currentPid = targetPid;
            }
        }

        // index first holds the saved rid. If none is saved it stays 0 and playback starts at the
        // first item; otherwise it becomes the position of that rid in result as ListUtils.indexOf
        // reports it.
        int index = PrefUtils.getInt(LAST_PLAY_RID_KEY, 0);

        if (index != 0) {
            final int savedRid = index;
            index = ListUtils.indexOf(result, new ItemFilter<VideoBean>() {

                @Override
                public boolean accept(VideoBean elem) {
                    return elem !=null && elem.rid == savedRid;
                }
            });
        }

        // The list always goes to the player. Playback starts only when autoPlay is set.
        player.setPlaylistAt(result, index, json.optInt("hasmore", 0) == 1);
        if (autoPlay) {
            PlaylistManager.getInstance().startPlaylist(result, index);
            playCurrent();
        }
    }

    /**
     * The registered Melnodex host takes precedence, with the fragment as fallback when it
     * implements VideoHost. loadMvUrl runs whichever host was attached.
     */
    private void bindPlayer(VideoBean bean) {
        VideoHost duoHost = players.get(SourceType.Melnodex);
        if (duoHost != null) {
            getPlayer().attachHost(duoHost);
        } else if (mvFragment instanceof VideoHost) {
            getPlayer().attachHost(mvFragment);
        }

        mvFragment.loadMvUrl();
    }


}
