/*
 * VideoBeanParser maps a video's "source" field onto these, with Melnodex as the fallback.
 */
package com.melnodex.video.data;

/**
 * Where a video comes from: the app's own server, Youku, or elsewhere.
 */
public enum SourceType {
    Melnodex,
    Youku,
    Other
}
