/*
 * Gathers the player's shared vocabulary in one holder class. It defines action strings for
 * notifications and control commands, and integer codes for notify kinds, error types and error
 * values. It also declares the callback interfaces through which playlist changes, playback
 * events, play results, pause/resume, start/stop and toggles are reported. PlayerListenerAdapter
 * gives empty bodies for every PlayerListener method, so a subclass overrides only the callbacks
 * it needs.
 */
package com.melnodex.video.player.data;

import com.melnodex.video.data.VideoBean;

public class VideoItem {
	/**
	 * Values in NotifyActions and ControlActions share a common prefix; only the suffix tells them
	 * apart.
	 */
	public static class NotifyActions {
		public static final String NOTIFY = "melnodex.child.story.notify";
		public static final String BUFFERRING = "melnodex.child.story.bufferring";
		public static final String ERROR = "melnodex.child.story.error";
		public static final String PROGRESS = "melnodex.child.story.progress";
	}

	public static class ControlActions {
		public static final String FORCE_NEXT = "melnodex.child.story.forcenext";
		public static final String NEXT = "melnodex.child.story.next";
		public static final String PREV = "melnodex.child.story.prev";
		public static final String PAUSE = "melnodex.child.story.pause";
		public static final String PLAY = "melnodex.child.story.play";
		public static final String SEEK = "melnodex.child.story.seek";
		public static final String EXIT = "melnodex.child.story.exit";
		public static final String STOP = "melnodex.child.story.stop";
	}

	/**
	 * The int codes overlap across groups (NOTIFY_PREPARING and ERROR_TYPE_MUSIC are both 0), so a
	 * value only means something together with its group; the ERROR_VALUE codes start at 1, not 0.
	 */
	public static class PlayerConstants {
		public static final String EXIT_KILL = "kill_process";

		public static final int NOTIFY_PREPARING = 0;
		public static final int NOTIFY_PREPARED = 1;
		public static final int NOTIFY_STATUS_CHANGED = 2;

		public static final int ERROR_TYPE_MUSIC = 0;
		
		public static final int ERROR_TYPE_ASL = 1;
		public static final int ERROR_TYPE_NETWORK = 2;
		public static final int ERROR_TYPE_IO = 3;
		public static final int ERROR_TYPE_UNKNOWN = 4;
		public static final int ERROR_TYPE_EXIT_UNKNOWN = 5;
		
		public static final int ERROR_VALUE_UNKNOWN = 1;
		public static final int ERROR_VALUE_FILE_DELETED = 2;
		public static final int ERROR_VALUE_CANNOT_DECODE = 3;
		public static final int ERROR_VALUE_NO_RESOURCE = 4;
		public static final int ERROR_VALUE_NO_MUSIC = 5;
		public static final int ERROR_VALUE_NO_LOAD = 6;
		public static final int ERROR_VALUE_NO_SPACE = 7;
		public static final int ERROR_VALUE_ASL = 8;
		public static final int ERROR_VALUE_LOADER = 9;
	}

	public interface PlaylistListener {
		public void onItemAdded(VideoBean bean);

		public void onItemRemoved(VideoBean bean);

		/**
		 * Both ids are passed, so an entry known under oldId can still be matched after its id
		 * becomes newId.
		 */
		public void onItemUpdated(int oldId, int newId, VideoBean newItem);
	}

	public interface PlayerListener {
		
		public void onStarted();

		public void onItemChanged(boolean user, VideoBean bean);

		public void onItemPrepared(boolean user, VideoBean bean);

		public void onBuffering(boolean needBuffering);

		public void onBufferProgress(boolean isVideo, long bufferPercent);

		public void onPaused(boolean user);

		public void onSeekStarted(boolean isVideo, long seekTimeInMS);

		public void onSeekComplete(boolean isVideo, long seekTimeInMS);

		/**
		 * The three ints are plain codes, not enums, so nothing in the type checks that they come
		 * from the matching PlayerConstants group.
		 */
		public void onStatusChanged(boolean isVideo, int type, int errorType, int error);
		
		public void onDurationChanged(boolean isVideo, long duration);

		public void onProgress(VideoBean bean, long playTimeInMS, long totalTimeInMS,
				long bufferedTimeInMS, long reportedTimeInMS, boolean isPlaying, boolean user);
	}

	/**
	 * Declared without static, so it is an inner class: creating one needs an enclosing VideoItem
	 * instance, as in new VideoItem().new PlayerListenerAdapter().
	 */
	public class PlayerListenerAdapter implements PlayerListener {

		@Override
		public void onDurationChanged(boolean isVideo, long duration) {
		}

		@Override
		public void onStarted() {
		}
		
		@Override
		public void onItemChanged(boolean user, VideoBean bean) {
		}

		@Override
		public void onItemPrepared(boolean user, VideoBean bean) {
		}

		@Override
		public void onBuffering(boolean buffering) {
		}

		@Override
		public void onBufferProgress(boolean isVideo, long bufferPercent) {
		}

		@Override
		public void onPaused(boolean user) {
		}

		@Override
		public void onSeekStarted(boolean isVideo, long seekTimeInMS) {
		}

		@Override
		public void onSeekComplete(boolean isVideo, long seekTimeInMS) {
		}

		@Override
		public void onProgress(VideoBean bean, long playTimeInMS, long totalTimeInMS,
				long bufferedTimeInMS, long reportedTimeInMS, boolean isPlaying, boolean user) {
		}

		@Override
		public void onStatusChanged(boolean isVideo, int type, int errorType, int error) {
		}
	}

	public interface PlayResultListener {
		/**
		 * Pairs the success flag with the bean the attempt was about, so the bean is available on
		 * failure too.
		 */
		void onResult(boolean success, VideoBean bean);
	}

	public interface PauseResumeListener {
		void onPause();

		void onResume();
	}

	public interface StartStopListener {
		void onStart();

		void onStop();
	}

	public interface ToggleListener {
		void onToggled(boolean play);
	}
}
