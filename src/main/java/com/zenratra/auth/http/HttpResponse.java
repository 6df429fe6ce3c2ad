package com.zenratra.auth.http;

/**
 * An HTTP status code and the raw response body (empty when the server sent none).
 */
public class HttpResponse {
    public int code;
    public byte[] body;

    public HttpResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
