/*
 * Selects how CurPlaylist.getNext advances: ORDER and CIRCLE wrap, SINGLE stays put.
 */
package com.melnodex.video.player.data;

public enum PlayMode{
	ORDER,
	CIRCLE,
	SINGLE
}
