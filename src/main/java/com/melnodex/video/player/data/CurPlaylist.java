/*
 * Keeps an ordered list of video beans tied to an optional parent bean, along with a play cursor
 * and a play mode. The cursor starts at -1, which means nothing is selected. getNext and getPrev
 * move it, setCurIndex clamps it into range, and delete shifts it so it stays on the same bean
 * when an earlier item is removed. Every read of the current item goes through isValid, so a stale
 * cursor gives null, an empty title or -1 rather than an exception.
 */
package com.melnodex.video.player.data;

import com.melnodex.base.log.AppLog;
import com.melnodex.video.data.DuoList;
import com.melnodex.video.data.VideoBean;

import java.util.Iterator;
import java.util.List;

/**
 * Playlist with a play cursor (mIndex). Reads go through isValid, so a cursor outside the list
 * yields null rather than an exception.
 */
public class CurPlaylist extends DuoList<VideoBean>{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Owning collection bean; getCollectionId reports its rid, or 0 when absent.
	 */
	public VideoBean mParentBook;
	private PlayMode mPlayMode;
	/**
	 * Cursor into the list; -1 until a position is chosen.
	 */
	private int mIndex;
	
	public CurPlaylist(VideoBean parentBook) {
		super();
		mIndex = -1;
		mPlayMode = PlayMode.ORDER;
		mParentBook = parentBook;
	}
	
	private boolean isValid(int index) {
		return index >=0 && index < size();
	}
	
	/**
	 * Removes the first bean whose rid matches. With cursor 2, removing index 1 gives cursor 1,
	 * which is still the same bean. Removing the current bean moves the cursor back one. Cursor 0
	 * stays 0 even if the list is now empty, and getCurBean then returns null.
	 */
	public void delete(final int rid) {
		if (size() == 0) return;
		
		int index = 0;
		Iterator<VideoBean> iter = iterator();
		while (iter.hasNext()) {
			VideoBean bean = iter.next();
			if (bean.rid == rid) {
				remove(bean);
				if(index <= mIndex) {
					mIndex = Math.max(0, mIndex - 1);
				}
				return;
			}
			index++;
		}
	}
	
	/**
	 * True when both parent rids match (or both parents are null) and the rids match position by
	 * position; a null entry on either side gives false.
	 */
	public boolean equal(CurPlaylist book) {
		if (book == null)
			return false;

		if (book.mParentBook != null && mParentBook != null) {
			if (book.mParentBook.rid != mParentBook.rid)
				return false;
		} else if (book.mParentBook != null || mParentBook != null) {
			return false;
		}
		
		if (size() != book.size()) {
			return false;
		}

		for (int i = 0; i < size(); ++i) {
			if (get(i) == null || book.get(i) == null) {
				return false;
			}
			
			if (get(i).rid != book.get(i).rid) {
				return false;
			}
		}
		
		return true;
	}

	public int getCollectionId() {
		return mParentBook == null ? 0 : mParentBook.rid;
	}

	public VideoBean getCurBean() {
		if (isValid(mIndex)){
			return get(mIndex);
		} else {
			return null;
		}
	}

	public int getCurIndex() {
		return mIndex;
	}

	public String getCurTitle(){
		VideoBean bean = getCurBean();
		return (bean == null ? "" : bean.title);
	}

	/**
	 * ORDER and CIRCLE both wrap; from the last of 4 items, (3 + 1) % 4 = 0. With cursor -1 the
	 * first call moves to item 0. SINGLE leaves the cursor where it is; at -1 it returns null.
	 */
	public VideoBean getNext() {
		if (size() == 0)
			return null;

		switch (mPlayMode) {
		case ORDER:
			mIndex = (mIndex + 1) % size();
			break;
		case CIRCLE:
			mIndex = (mIndex + 1) % size();
			break;
		case SINGLE:
		default:
			break;
		}
		return getCurBean();
	}

	public PlayMode getPlayMode(PlayMode mode) {
		return mPlayMode;
	}

	public int getPlayingRid() {
		VideoBean bean = getCurBean();
		if (bean == null) {
			return -1;
		} else {
			return bean.rid;
		}
	}

	/**
	 * Unlike getNext, this ignores the play mode and stops at the first item instead of wrapping:
	 * cursor 3 of 4 gives (4 + 3 - 1) % 4 = 2.
	 */
	public VideoBean getPrev() {
		if(0 == mIndex || size() == 0) {
			return null;
		}
		
		mIndex = (size() + mIndex - 1) % size();
		return get(mIndex);
	}
	
	public boolean isDataAvailable() {
		return isValid(mIndex);
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	public boolean isFirst() {
		return mIndex == 0;
	}

	public boolean isLast() {
		return size() == 0 || mIndex == size() - 1;
	}

	/**
	 * An out-of-range index resets the cursor to 0, or to -1 when the list is empty; the log shows
	 * the requested index, not the stored one.
	 */
	public void setCurIndex(int index) {
		if (isValid(index)) {
			mIndex = index;
		} else {
			if (size() == 0) {
				mIndex = -1;
			} else {
				mIndex = 0;
			}
		}
		AppLog.d("HistoryDataMgr", "setIndex::" + index);
	}
	
	public void setPlayMode(PlayMode mode) {
		this.mPlayMode = mode;
	}
	
	public CurPlaylist(VideoBean parentBook, List<VideoBean> infoList, int curIndex){
		super();
		mIndex = -1;
		mPlayMode = PlayMode.ORDER;
		this.clear();
		mParentBook = parentBook;
		addAll(infoList);
		// Goes through setCurIndex so an out-of-range curIndex is clamped.
		setCurIndex(curIndex);
	}
}
