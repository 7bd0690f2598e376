/*
 * Immutable pair of status code and message describing a failed request.
 */
package com.melnodex.video.base.http;

/**
 * A failed request: the HTTP status, or -1 when no answer came.
 */
public class HttpError {
    public final int code;
    public final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
