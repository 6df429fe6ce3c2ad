/*
 * Sends one POST per call. send runs the work now or on the ThreadPool. execute opens the
 * connection, writes the body with a fixed length, reads the whole answer and disconnects, and
 * only then calls back. A 2xx status goes to onSuccess. Any other status goes to onFailure with
 * the read body, and an IOException goes to onFailure with no response and IO_ERROR.
 */
package com.zenratra.auth.http;

import com.zenratra.auth.executor.ThreadPool;
import com.zenratra.auth.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * POSTs a binary body with HttpURLConnection for the auth and cloud-save requests.
 */
public abstract class HttpClient {

    /**
     * errorCode passed to onFailure when the request failed before a status code was read.
     */
    public static final int IO_ERROR = -1;
    /**
     * Applied to both connecting and reading, so a stalled server fails the call with an
     * IOException after 30 s at that step.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Sends body to url with the given headers, plus "x-ass-ver: version" and Content-Type
     * (contentType, or application/octet-stream when null). Runs on the ThreadPool unless sync,
     * then on the caller's thread; the callback is called on that thread.
     */
    public static void send(final String url, final String version, final String contentType, boolean sync,
                            final Map<String, String> headers, final byte[] body, final HttpCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                execute(url, version, contentType, headers, body, callback);
            }
        };
        if (sync) {
            // With sync the callback has already run by the time send returns.
            task.run();
        } else {
            ThreadPool.getInstance().execute(task);
        }
    }

    private static void execute(String url, String version, String contentType, Map<String, String> headers,
                                byte[] body, HttpCallback callback) {
        HttpResponse response;
        String message;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type or x-ass-ver entry in headers
            // replaces these values.
            conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/octet-stream");
            conn.setRequestProperty("x-ass-ver", version);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // A null body is sent as zero bytes. The fixed length sends a Content-Length instead
            // of chunked encoding.
            byte[] data = body != null ? body : new byte[0];
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int code = conn.getResponseCode();
            message = conn.getResponseMessage();
            // HttpURLConnection throws if getInputStream is read for a status of 400 or more, so
            // the error stream is used there. It may be null, which readAll turns into an empty
            // body.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response = new HttpResponse(code, readAll(is));
        } catch (IOException e) {
            Logger.error(e);
            callback.onFailure(null, IO_ERROR, e.getMessage());
            return;
        } finally {
            if (conn != null) {
                // The body is already fully in memory, so disconnecting before the callback loses
                // nothing.
                conn.disconnect();
            }
        }
        // A 1xx or 3xx status that reaches here also counts as a failure.
        if (response.code >= 200 && response.code < 300) {
            callback.onSuccess(response);
        } else {
            callback.onFailure(response, response.code, message);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is == null) {
            return out.toByteArray();
        }
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return out.toByteArray();
    }
}
