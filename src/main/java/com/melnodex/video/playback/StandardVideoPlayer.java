/*
 * Builds the control view from R.layout.view_video_controls and keeps a local PlayState that
 * drives every label and the answers to isPlaying, isCompleted and isPrepared. The host calls
 * setPlayState, setDurationMs, setStartPosition and setProgress as playback moves. User clicks go
 * back out to the host or the PlayerController. A pause by the user is kept here: runWhenReady
 * holds back a start until togglePlay plays again. BeanAdapter draws both lists and asks the
 * controller for the next page when the last video row is shown.
 */
package com.melnodex.video.playback;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.net.http.HttpCallback.DataListener;
import com.melnodex.video.player.PlayerController;
import com.melnodex.video.player.VideoHost;
import com.melnodex.video.player.VideoPlayer;
import com.melnodex.video.player.data.PlayState;
import com.melnodex.video.player.playlist.PlaylistManager;
import com.melnodex.video.ui.adapter.BaseListAdapter;

import common.lib.core.func.BiCallback;

import java.util.List;

import shoujiduoduo.duovideolib.R;

/**
 * The on-screen controls over the video: title, state, play/pause, previous, next, exit, the
 * progress bar with its buffered part, the categories and the album's videos. Play/pause and
 * seeking go to the attached VideoHost; moving between videos and categories goes to the
 * PlayerController.
 */
public class StandardVideoPlayer implements VideoPlayer {
    private final Context context;
    private final PlayerController controller;
    private final View root;
    private final TextView titleView;
    private final TextView stateView;
    private final TextView positionView;
    private final TextView durationView;
    private final Button playButton;
    private final SeekBar seekBar;
    private final BeanAdapter videoAdapter;
    private final BeanAdapter categoryAdapter;

    /**
     * Null until attachHost, and again after onDestroy. Every host call checks for null first, so
     * the controls do nothing without a host.
     */
    private VideoHost host;
    /**
     * Hears every PlayState this view is set to, as an Object.
     */
    private DataListener<Object> stateListener;
    /**
     * Starts as STOPPED. runWhenReady reads it to decide whether to hold a start back.
     */
    private PlayState state = PlayState.STOPPED;
    private boolean looping = false;
    /**
     * Set by appendPlaylist and setPlaylistAt. BeanAdapter clears it when it asks for the next
     * page, so one page is asked for at a time.
     */
    private boolean hasMore = false;
    /**
     * In milliseconds. It turns the buffer percentage into seek-bar units. It stays 0 until
     * setDurationMs, so the buffered part shows nothing before then.
     */
    private int duration = 0;
    /**
     * True while the user drags the thumb. setStartPosition then leaves the bar alone, so playback
     * updates do not pull the thumb away.
     */
    private boolean seeking = false;
    /**
     * A start that waits while the user has paused.
     */
    private BiCallback<Object> pendingStart;

    public StandardVideoPlayer(Context context, PlayerController controller) {
        this.context = context;
        this.controller = controller;
        // Inflated with no parent, so the root has no layout params until it is added to one.
        // setSize does nothing before that.
        root = LayoutInflater.from(context).inflate(R.layout.view_video_controls, null);
        titleView = root.findViewById(R.id.tv_video_title);
        stateView = root.findViewById(R.id.tv_play_state);
        positionView = root.findViewById(R.id.tv_position);
        durationView = root.findViewById(R.id.tv_duration);
        playButton = root.findViewById(R.id.bt_play);
        seekBar = root.findViewById(R.id.sb_progress);

        videoAdapter = new BeanAdapter(context, true);
        ListView videoList = root.findViewById(R.id.lv_videos);
        videoAdapter.bindListView(videoList);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's index is passed on as the playlist position.
                StandardVideoPlayer.this.controller.setPlayPosition(position);
            }
        });

        categoryAdapter = new BeanAdapter(context, false);
        ListView categoryList = root.findViewById(R.id.lv_categories);
        categoryAdapter.bindListView(categoryList);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves at once; the category's rid is then passed to playAt.
                categoryAdapter.setSelectedIndex(position);
                categoryAdapter.refresh();
                StandardVideoPlayer.this.controller.playAt(categoryAdapter.getItem(position).rid, true);
            }
        });

        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.bt_play) {
                    togglePlay();
                } else if (id == R.id.bt_next) {
                    StandardVideoPlayer.this.controller.next();
                } else if (id == R.id.bt_prev) {
                    StandardVideoPlayer.this.controller.previous();
                } else if (id == R.id.bt_exit) {
                    StandardVideoPlayer.this.controller.exit();
                } else if (id == R.id.tv_play_state && state == PlayState.ERROR && host != null) {
                    setPlayState(PlayState.PREPAREING);
                    host.retryPlay();
                }
            }
        };
        playButton.setOnClickListener(clicks);
        root.findViewById(R.id.bt_next).setOnClickListener(clicks);
        root.findViewById(R.id.bt_prev).setOnClickListener(clicks);
        root.findViewById(R.id.bt_exit).setOnClickListener(clicks);
        stateView.setOnClickListener(clicks);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // While dragging, only the time text follows the thumb; the seek itself waits
                    // until release.
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Cleared before seeking, so the position updates that follow move the bar again.
                seeking = false;
                seekToMs(bar.getProgress());
            }
        });
    }

    /**
     * Pausing keeps the host paused until the user plays again; a start that came meanwhile runs
     * then.
     */
    private void togglePlay() {
        // Without a host, and in any state other than PLAYING or PAUSED, a click does nothing.
        if (host == null) {
            return;
        }
        if (state == PlayState.PLAYING) {
            host.pause();
            setPlayState(PlayState.PAUSED);
        } else if (state == PlayState.PAUSED) {
            // PLAYING is set before the held start runs. If that start calls runWhenReady again,
            // it runs at once instead of being held again.
            setPlayState(PlayState.PLAYING);
            BiCallback<Object> start = pendingStart;
            // Cleared before the call, so a start runs at most once.
            pendingStart = null;
            if (start != null) {
                start.call(null, null);
            } else {
                host.pause();
            }
        }
    }

    /**
     * Negative input counts as 0. For example, 125000 ms is 125 s, which shows as "02:05". Minutes
     * are not capped, so 6000 s shows as "100:00".
     */
    static String formatTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void setStateListener(DataListener<Object> stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Preparing shows the playlist's current video. A completed video is followed by the next
     * one, or by itself again when looping.
     */
    @Override
    public void setPlayState(PlayState newState) {
        state = newState;
        // Entering PREPAREING marks the playlist's current video by its url, but only when the
        // playlist has a current bean.
        if (newState == PlayState.PREPAREING && PlaylistManager.getInstance().getCurBean() != null) {
            setUrl(PlaylistManager.getInstance().getCurBean().url);
        }
        String text = null;
        switch (newState) {
            case PREPAREING:
                text = "加载中…";
                break;
            case BUFFERING:
                text = "缓冲中…";
                break;
            case PAUSED:
                text = "已暂停";
                break;
            case ERROR:
                text = "播放出错，点击重试";
                break;
            default:
                break;
        }
        // States not listed above get a null text and hide the label.
        stateView.setText(text);
        stateView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        playButton.setText(newState == PlayState.PLAYING ? "暂停" : "播放");
        // The controller hears only whether this state is PLAYING.
        controller.setPlayingState(newState == PlayState.PLAYING);
        // The listener hears COMPLETED before the code below starts the same video again or moves
        // to the next one.
        if (stateListener != null) {
            stateListener.onResult(newState);
        }
        if (newState == PlayState.COMPLETED) {
            // Looping needs a host. Without one, a completed video moves on even when looping is
            // set.
            if (looping && host != null) {
                host.start();
            } else {
                controller.next();
            }
        }
    }

    @Override
    public void reset() {
        // A held start is dropped, so a start for the old source cannot run when the user next
        // plays. STOPPED is set last, after the bar and time are cleared.
        pendingStart = null;
        duration = 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        positionView.setText(formatTime(0));
        setPlayState(PlayState.STOPPED);
    }

    @Override
    public void setStartPosition(int position) {
        // Position is in milliseconds, the same unit as the bar's max. While the user drags,
        // neither the bar nor the time text changes.
        if (!seeking) {
            seekBar.setProgress(position);
            positionView.setText(formatTime(position));
        }
    }

    @Override
    public void setDurationMs(int total) {
        duration = total;
        // The bar's max is the duration in ms, so both progress values are in ms.
        seekBar.setMax(total);
        durationView.setText(formatTime(total));
    }

    @Override
    public void setProgress(int percent) {
        // The long cast keeps duration times 100 from overflowing int. For example, 240000 ms at
        // 50 percent marks 120000 as buffered.
        seekBar.setSecondaryProgress((int) ((long) duration * percent / 100));
    }

    @Override
    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // Params are null until the root has a parent; the size is then not applied.
        if (params != null) {
            params.width = width;
            params.height = height;
            root.setLayoutParams(params);
        }
    }

    @Override
    public void onDestroy() {
        pendingStart = null;
        // With the host gone, every control that calls the host does nothing from now on.
        host = null;
    }

    @Override
    public boolean onError(int what, int extra) {
        // Shows the retry label and reports the error as handled.
        setPlayState(PlayState.ERROR);
        return true;
    }

    @Override
    public void attachHost(VideoHost videoHost) {
        host = videoHost;
    }

    @Override
    public void setList(List<VideoBean> videoBeans) {
        videoAdapter.setItems(videoBeans);
    }

    /**
     * Marks the video with this address as the current one and shows its title.
     */
    @Override
    public void setUrl(String currentUrl) {
        // The first video whose url matches is selected. Videos with a null url are skipped, and
        // no match leaves the selection and title unchanged.
        List<VideoBean> videos = videoAdapter.getItems();
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).url != null && videos.get(i).url.equals(currentUrl)) {
                videoAdapter.setSelectedIndex(i);
                titleView.setText(videos.get(i).title);
                videoAdapter.refresh();
                return;
            }
        }
    }

    @Override
    public void setPlaylist(DuoList<VideoBean> categories, int curPid) {
        // Starts with no selection, so a missing curPid highlights nothing. If several categories
        // share the rid, the last one wins.
        categoryAdapter.setSelectedIndex(-1);
        for (int i = 0; categories != null && i < categories.size(); i++) {
            if (categories.get(i).rid == curPid) {
                categoryAdapter.setSelectedIndex(i);
            }
        }
        // The index is set before the items, so the new list is drawn with it.
        categoryAdapter.setItems(categories);
    }

    /**
     * The next page goes to the list shown and to the playlist that next() walks.
     */
    @Override
    public void appendPlaylist(DuoList<VideoBean> videos, boolean hasMore) {
        this.hasMore = hasMore;
        // The playlist is extended too. The shown list keeps the same order as the one next()
        // walks.
        PlaylistManager.getInstance().appendToPlaylist(videos, true);
        videoAdapter.addItems(videos);
    }

    @Override
    public void setPlaylistAt(DuoList<VideoBean> videos, int curIndex, boolean hasMore) {
        this.hasMore = hasMore;
        // Unlike appendPlaylist, this does not touch PlaylistManager. It also sets the selection
        // before the items, so they are drawn highlighted.
        videoAdapter.setSelectedIndex(curIndex);
        videoAdapter.setItems(videos);
    }

    @Override
    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * A seek is done and playback goes on, unless the user paused it.
     */
    @Override
    public void play() {
        // A user's pause outlasts a seek.
        if (state != PlayState.PAUSED) {
            setPlayState(PlayState.PLAYING);
        }
    }

    /**
     * A new source is being set up: an error or end shown for the last one goes away.
     */
    @Override
    public void stopPlayback() {
        // Other states are left as they are.
        if (state == PlayState.ERROR || state == PlayState.COMPLETED) {
            setPlayState(PlayState.PREPAREING);
        }
    }

    /**
     * Paused by the user: the host is not stalled, it waits.
     */
    @Override
    public boolean isPrepared() {
        // True only while the user has paused.
        return state == PlayState.PAUSED;
    }

    @Override
    public void seekToMs(int ms) {
        if (host != null) {
            host.seekTo(ms);
        }
    }

    @Override
    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    @Override
    public boolean isCompleted() {
        return state == PlayState.COMPLETED;
    }

    @Override
    public View getVideoView() {
        return root;
    }

    @Override
    public void hide() {
        setVisible(false);
    }

    @Override
    public void runWhenReady(BiCallback<Object> callback) {
        // Only one start is held; a later call replaces an earlier one that has not run. In every
        // other state the callback runs at once on the caller's thread.
        if (state == PlayState.PAUSED) {
            pendingStart = callback;
        } else {
            callback.call(null, null);
        }
    }

    @Override
    public void resumePlay() {
        setVisible(true);
        // PREPAREING shows the loading label and marks the current video again.
        setPlayState(PlayState.PREPAREING);
    }

    /**
     * Titles of videos or categories; the selected one is highlighted. Showing the last video of
     * a list that has more asks the controller for the next page.
     */
    private class BeanAdapter extends BaseListAdapter<VideoBean> {
        /**
         * True only for the video list. The category list never asks for a page.
         */
        private final boolean pagesVideos;

        BeanAdapter(Context context, boolean pagesVideos) {
            super(context);
            this.pagesVideos = pagesVideos;
            // selectedIndex belongs to the base adapter; -1 highlights no row.
            selectedIndex = -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view only if it is a TextView.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            view.setPadding(16, 12, 16, 12);
            view.setTextColor(Color.WHITE);
            view.setText(getItem(position).title);
            view.setBackgroundColor(position == selectedIndex ? 0xFF1E88E5 : Color.TRANSPARENT);
            // For example, with 20 videos this fires when row 19 is drawn. hasMore is cleared
            // first, so redrawing that row does not ask again until the next page sets it.
            if (pagesVideos && hasMore && position == getCount() - 1) {
                hasMore = false;
                controller.loadNextPage();
            }
            return view;
        }
    }
}
