/*
 * Names the playback failure kinds as a closed set of enum constants.
 */
package com.melnodex.video.player.data;

public enum PlayError {
	File_NotFound,
	FileType_NotSupported,
	Retry_Error,
	MediaPlayer_Error,
	Network_Error,
	SD_Error,
	Not_Enough_Space,
}
