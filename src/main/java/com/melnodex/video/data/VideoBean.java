/*
 * Plain holder filled by VideoBeanParser; MvCache names cache files after rid and plays from url.
 */
package com.melnodex.video.data;

/**
 * A video of a list, or a category of the nav list (rid is then the category's pid).
 */
public class VideoBean {
    public int rid;
    public String title;
    public String url;
    /**
     * Milliseconds.
     */
    public int duration;
    /**
     * Bytes.
     */
    public long fileSize;
    /**
     * Stays Melnodex unless the parser reads another source.
     */
    public SourceType sourceType = SourceType.Melnodex;

    public String getUrl() {
        return url;
    }
}
