/*
 * Runs each request on a two-thread pool. It first reads the saved answer for the URL from the app
 * cache directory and posts it to onCache. Then it fetches the URL, parses the body as JSON,
 * overwrites the saved file and posts onResult and onComplete. Any failure goes to onError through
 * fail. Every listener call is posted to the main handler, so a request's callbacks arrive in the
 * order they were posted.
 */
package com.melnodex.video.net.http;

import android.os.Handler;
import android.os.Looper;

import com.melnodex.base.log.AppLog;
import com.melnodex.video.base.http.HttpError;

import org.cocos2dx.javascript.App;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches JSON off the main thread and answers on it. With useCache, the answer last saved for the
 * same URL comes first (onCache), then the network's (onResult, then onComplete), or onError. A
 * network answer equal to the cached one is not delivered again: only onComplete follows.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    /**
     * At most two requests run at once; the rest wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpClient getInstance() {
        return instance;
    }

    public void request(HttpRequest request, HttpCallback.CacheListener<JSONObject> cacheListener, boolean useCache,
                        HttpCallback.DataListener<JSONObject> listener, HttpCallback.ErrorListener errorListener) {
        // The two-argument-shorter form passes cacheOnly as false.
        request(request, cacheListener, useCache, listener, errorListener, false);
    }

    public void request(final HttpRequest request, final HttpCallback.CacheListener<JSONObject> cacheListener,
                        final boolean useCache, final HttpCallback.DataListener<JSONObject> listener,
                        final HttpCallback.ErrorListener errorListener, final boolean cacheOnly) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The file name is the URL's String.hashCode in hex. It is the same for the same
                // URL on every run, so the answer saved last time is found again.
                File cacheFile = new File(App.getContext().getCacheDir(),
                        "http/" + Integer.toHexString(request.getUrl().hashCode()) + ".json");
                String cachedBody = null;
                // Without a cache listener the file is not read, and cachedBody stays null. The
                // network answer is then always delivered.
                if (useCache && cacheListener != null && cacheFile.exists()) {
                    try {
                        // cachedBody is set before the JSON parse. Text that fails to parse still
                        // counts when the network body is compared with it.
                        cachedBody = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
                        final JSONObject cached = new JSONObject(cachedBody);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                cacheListener.onCache(cached);
                            }
                        });
                    } catch (Exception e) {
                        // A missing or unparsable cache is only logged; the network fetch below
                        // still happens.
                        AppLog.e("HttpClient", "bad cache for " + request.getUrl());
                    }
                }
                try {
                    String body = fetch(request.getUrl());
                    // Comparing with a null cachedBody gives false, so a first fetch is always
                    // delivered.
                    final boolean unchanged = body.equals(cachedBody);
                    // The body is parsed before it is saved. A body that is not JSON throws here,
                    // goes to fail, and never replaces the saved file.
                    final JSONObject json = new JSONObject(body);
                    // The file is rewritten even when the body is unchanged.
                    if (useCache) {
                        cacheFile.getParentFile().mkdirs();
                        Files.write(cacheFile.toPath(), body.getBytes(StandardCharsets.UTF_8));
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // With an unchanged body, a plain DataListener hears nothing at
                                // all, and a ResultListener hears only onComplete.
                                if (!unchanged) {
                                    listener.onResult(json);
                                }
                                if (listener instanceof HttpCallback.ResultListener) {
                                    ((HttpCallback.ResultListener<JSONObject>) listener).onComplete();
                                }
                            }
                        }
                    });
                } catch (final HttpException e) {
                    // A non-200 status reports its code. Any other failure, such as a timeout, a
                    // bad URL or bad JSON, reports -1 with the exception text.
                    fail(e.code, e.getMessage());
                } catch (Exception e) {
                    fail(-1, String.valueOf(e));
                }
            }

            private void fail(final int code, final String message) {
                // Logged on the worker thread; the listener is then called on the main thread.
                AppLog.e("HttpClient", request.getUrl() + " failed: " + message);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorListener != null) {
                            errorListener.onError(new HttpError(code, message));
                        }
                    }
                });
            }
        });
    }

    private void post(Runnable task) {
        mainHandler.post(task);
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Each timeout is 10000 ms, so connecting and each read may wait up to ten seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            // Every status other than 200 fails, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpException(code, "HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until read returns -1 at the end of the stream. The buffer is never empty, so
            // 0 does not end it early.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            conn.disconnect();
        }
    }

    private static class HttpException extends IOException {
        final int code;

        HttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
