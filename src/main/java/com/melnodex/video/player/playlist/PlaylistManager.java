/*
 * Holds one shared current playlist and a play mode kept in a static field. startPlaylist replaces
 * the playlist outright, while appendToPlaylist builds one on the first call and grows it after
 * that; both copy in the stored mode. Every query returns -1 or null until one of those two has
 * run, and setPlayMode updates both the static field and any existing playlist.
 */
package com.melnodex.video.player.playlist;

import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;
import com.melnodex.video.player.data.CurPlaylist;
import com.melnodex.video.player.data.PlayMode;

public class PlaylistManager {
    /**
     * Created eagerly when the class loads, and getInstance hands back this same object, so every
     * caller reads and changes one shared playlist.
     */
    private static PlaylistManager instance =new PlaylistManager();

    public static PlaylistManager getInstance(){
        return  instance;
    }
    /**
     * Static, so the mode survives playlist replacement and is applied to each playlist
     * startPlaylist or appendToPlaylist builds.
     */
    public static PlayMode mPlayMode = PlayMode.CIRCLE;

    /**
     * Stays null until startPlaylist or appendToPlaylist runs, which is why each getter checks it
     * and falls back to -1 or null.
     */
    protected CurPlaylist playlist=null;

    /**
     * The static field is written first so a playlist built later picks up the mode too; the
     * current playlist, if any, is updated straight away.
     */
    public void setPlayMode(PlayMode mode) {
        mPlayMode = mode;

        if (playlist != null) {
            playlist.setPlayMode(mode);
        }
    }

    public int getCollectionId() {
        CurPlaylist playlist = getPlaylist();
        if (playlist != null) {
            return playlist.getCollectionId();
        }
        return -1;
    }

    public VideoBean getCurBean() {
        CurPlaylist playlist = getPlaylist();
        if (playlist != null) {
            return playlist.getCurBean();
        }
        return null;
    }

    public int getCurIndex() {
        CurPlaylist playlist = getPlaylist();
        if (playlist != null) {
            return playlist.getCurIndex();
        }
        return -1;
    }

    public PlayMode getPlayMode() {
        return mPlayMode;
    }

    public CurPlaylist getPlaylist() {
        return playlist;
    }

    public VideoBean getCurrentVideo() {
        CurPlaylist playlist = getPlaylist();
        if (playlist != null) {
            return playlist.getCurBean();
        }
        return null;
    }
    /**
     * Discards any earlier playlist along with its appended pages; curIndex is passed on
     * unchecked, and in this code the method always returns true.
     */
    public boolean startPlaylist(DuoList<VideoBean> videos, int curIndex) {
        playlist=new CurPlaylist(new VideoBean(), videos, curIndex);
        playlist.setPlayMode(mPlayMode);
        return true;
    }

    private boolean isEnabled() {
        return true;
    }

    /**
     * The first batch starts a playlist at index 0, and later batches are appended to it; the
     * isCurrent argument is not read here.
     */
    public void appendToPlaylist(DuoList<VideoBean> videos, boolean isCurrent) {
        if (playlist==null){
            playlist = new CurPlaylist(new VideoBean(), videos, 0);
            playlist.setPlayMode(mPlayMode);
        }else{
            playlist.appendList(videos);
        }
    }
    public void setCurIndex(int curIndex) {
        CurPlaylist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurIndex(curIndex);
        }
    }
}
