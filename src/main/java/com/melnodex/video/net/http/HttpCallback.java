/*
 * Callback types for HttpClient. Each is called on the main thread: cached data, network data,
 * completion, or a failure.
 */
package com.melnodex.video.net.http;

import com.melnodex.video.base.http.HttpError;

public class HttpCallback {
    public interface CacheListener<T> {
        void onCache(T data);
    }

    public interface DataListener<T> {
        void onResult(T data);
    }

    public interface ResultListener<T> extends DataListener<T> {
        /**
         * Called after onResult, or instead of it when the network answer matches the cache.
         */
        void onComplete();
    }

    public interface ErrorListener {
        void onError(HttpError error);
    }
}
