/*
 * Builds API requests by appending a path and query to the string resource video_api_url. Nothing
 * is added between them, so the resource must end where the path begins. The query values are
 * plain ints, so no encoding is needed.
 */
package com.melnodex.video.net.http;

import org.cocos2dx.javascript.App;

import shoujiduoduo.duovideolib.R;

/**
 * Requests to the video API, whose address is the setting video_api_url.
 */
public class RequestFactory {
    private static String url(String path) {
        return App.getContext().getString(R.string.video_api_url) + path;
    }

    public static HttpRequest getAlbumListRequest(int pid, int page, int pageSize) {
        // For example, pid 5, page 2 and pageSize 20 give base +
        // "album/list?pid=5&page=2&pagesize=20".
        return new HttpRequest(url("album/list?pid=" + pid + "&page=" + page + "&pagesize=" + pageSize));
    }

    public static HttpRequest getVideoListRequest(int pid, int page, int pageSize) {
        return new HttpRequest(url("video/list?pid=" + pid + "&page=" + page + "&pagesize=" + pageSize));
    }

    public static HttpRequest getDefaultAlbumRequest() {
        return new HttpRequest(url("album/default"));
    }

    public static HttpRequest getDefaultListRequest() {
        return new HttpRequest(url("video/default"));
    }
}
