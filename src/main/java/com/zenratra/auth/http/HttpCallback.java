package com.zenratra.auth.http;

/**
 * Result of HttpClient.send: onSuccess for a 2xx answer, onFailure for any other answer or an I/O error.
 */
public interface HttpCallback {
    void onSuccess(HttpResponse response);

    /**
     * response is null when no answer was read; errorCode is then HttpClient.IO_ERROR.
     */
    void onFailure(HttpResponse response, int errorCode, String msg);
}
