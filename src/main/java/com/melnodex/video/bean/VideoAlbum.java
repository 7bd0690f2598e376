/*
 * The public fields map to VideoAlbumDao's four columns; isHistory has no column.
 */
package com.melnodex.video.bean;

/**
 * An album of the list; stored (greenDAO, VideoAlbumDao) once opened, with the time it was opened.
 */
public class VideoAlbum {
    /**
     * Null until VideoAlbumDao inserts the album and sets the new row id.
     */
    public Long id;
    public String name;
    public String pic;
    public long timestamp;
    /**
     * Set on albums shown at the head of the list as recently opened; not stored.
     */
    public transient boolean isHistory;
}
