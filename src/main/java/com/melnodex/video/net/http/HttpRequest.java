/*
 * A GET request that holds only its URL. HttpClient also uses that URL to name the response's
 * cache file.
 */
package com.melnodex.video.net.http;

/**
 * A GET request; its URL is also its cache key.
 */
public class HttpRequest {
    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
