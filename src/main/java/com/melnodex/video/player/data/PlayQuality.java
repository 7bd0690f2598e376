/*
 * Holds nested quality enums; only the video one lists levels, STANDARD through P1080.
 */
package com.melnodex.video.player.data;

public class PlayQuality {
	public enum VideoQuality {
		STANDARD, HEIGHT, SUPER, P1080
	}

	public enum AudioQuality {
	}

	public enum TextQuality {

	}
}
