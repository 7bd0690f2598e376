/*
 * Lists the player's possible states as one closed set of enum constants.
 */
package com.melnodex.video.player.data;

public enum PlayState {
	ADSHOW,
	STOPPED,
	PAUSED,
	PLAYING,
	BUFFERING,
	PREPAREING,
	PREPARED,
	TRACKEND,
	
	/**
	 * 和PAUSED区分的状态
	 */
	SEEKING,
	DLOADCOMPELETE,
	ERROR,
	COMPLETED
	
}
