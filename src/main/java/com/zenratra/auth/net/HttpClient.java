/*
 * Runs HTTP requests asynchronously on a shared pool of eight threads and picks endpoint URLs. get
 * and post hand the request to submitRequest; a pool thread opens an HttpURLConnection, writes the
 * optional body (gzipped and encoded by ByteEncoder when asked), reads the reply or error stream,
 * and requestAndDispatch sends 2xx replies to onSuccess and everything else, including transport
 * failures with status 0, to onError. The URL helpers choose the cn or global host by
 * SdkConfig.inland, and for track types choose between the configured prefix and a test prefix
 * when environment is 0 or the device id is in the test list.
 */
package com.zenratra.auth.net;

import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP 请求客户端工具
 * - 请求在固定大小的线程池中异步执行
 * - 使用 HttpURLConnection，连接与读取超时均为 30 秒
 */
public abstract class HttpClient {

    /**
     * Called on a pool thread, never on the caller's thread, and requestAndDispatch calls exactly
     * one of the two methods per request.
     */
    public interface HttpCallback {
        void onSuccess(HttpResponse response);
        void onError(HttpResponse response);
    }

    /**
     * statusCode 0 means no status was stored: the request failed and errorMessage holds the
     * exception's message, with body null.
     */
    public static class HttpResponse {
        public int statusCode;
        public String body;
        public String errorMessage;
    }

    // 请求线程池
    private static final ExecutorService threadPool =
            Executors.newFixedThreadPool(8);

    // 在线程池中执行请求并分发结果
    private static void submitRequest(final String method,
                               final String url,
                               final Map headers,
                               final String body,
                               final boolean gzip,
                               final HttpCallback callback) {
        // The returned Future is dropped, so an exception thrown inside a callback is not reported
        // anywhere.
        threadPool.submit(() -> requestAndDispatch(method, url, headers, body, gzip, callback));
    }

    private static void requestAndDispatch(String method,
                                           String url,
                                           Map headers,
                                           String body,
                                           boolean gzip,
                                           HttpCallback callback) {
        HttpResponse resp = sendRequest(method, url, headers, body, gzip);
        // 200–299 counts as success; e.g. 304 or 404 go to onError with their body, and a failed
        // connection goes there with status 0.
        if (resp.statusCode < 300 && resp.statusCode >= 200) {
            callback.onSuccess(resp);
        } else {
            callback.onError(resp);
        }
    }

    // 同步发送请求；出错时只填 errorMessage，状态码保持 0
    private static HttpResponse sendRequest(String method,
                                      String url,
                                      Map headers,
                                      String body,
                                      boolean gzip) {
        HttpResponse resp = new HttpResponse();
        HttpURLConnection conn = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);

            // Output must be enabled before getOutputStream so the body can be written.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
            }

            if (headers != null) {
                Set<Map.Entry> set = headers.entrySet();
                for (Map.Entry entry : set) {
                    // Keys and values are cast to String; other types throw ClassCastException,
                    // which the outer catch turns into an error response.
                    conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            if (body != null) {
                String bodyToSend = body;
                if (gzip) {
                    // gzipCompress returns encoded text, so the bytes sent are that text in UTF-8,
                    // not raw gzip bytes.
                    bodyToSend = gzipCompress(body);
                }
                byte[] bodyBytes = bodyToSend.getBytes("UTF-8");
                // Content-Length is the byte count, not the character count, e.g. "ab中" is 3
                // characters but 5 UTF-8 bytes.
                conn.setFixedLengthStreamingMode(bodyBytes.length);
                os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);
                bos.write(bodyBytes);
                bos.flush();
            }

            // Sends the request if it is not yet sent and waits for the status line, bounded by
            // the 30-second timeouts.
            int responseCode = conn.getResponseCode();

            // getInputStream throws for error statuses; a FileNotFoundException switches to the
            // error stream so the error body is still read and returned.
            try {
                is = conn.getInputStream();
            } catch (FileNotFoundException e) {
                is = conn.getErrorStream();
            }

            byte[] respData = readAll(is);
            is.close();
            String respText = new String(respData, "UTF-8");
            // Set only after the body is read, so a read failure leaves statusCode 0 and the
            // response is dispatched as an error.
            resp.statusCode = responseCode;
            resp.body = respText;
        } catch (Exception e) {
            resp.errorMessage = e.getMessage();
        } finally {
            // Runs on every path, success included, so the connection is disconnected after each
            // request.
            closeQuietly(bos, os, is, conn);
        }
        return resp;
    }

    private static void closeQuietly(BufferedOutputStream bos,
                                     OutputStream os,
                                     InputStream is,
                                     HttpURLConnection conn) {
        // The buffered stream is closed before os so any buffered bytes reach it; each close has
        // its own try so one failure does not skip the rest.
        if (bos != null) {
            try {
                bos.close();
            } catch (Exception e) {
                AnalyticsLogger.warn(e.getMessage());
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                AnalyticsLogger.warn(e.getMessage());
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                AnalyticsLogger.warn(e.getMessage());
            }
        }
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                AnalyticsLogger.warn(e.getMessage());
            }
        }
    }

    // GZip 压缩后编码为字符串
    public static String gzipCompress(String str) throws IOException {
        // Uses the platform default charset to size and encode the input, while the caller sends
        // the encoded result as UTF-8.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(str.getBytes().length);
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        gzos.write(str.getBytes());
        // close finishes the gzip trailer; reading baos before this would give incomplete data.
        gzos.close();
        byte[] compressed = baos.toByteArray();
        baos.close();
        return new String(ByteEncoder.encode(compressed));
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Reads 8 KiB chunks until end of stream, so the whole reply is held in memory.
        while ((len = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, len);
        }
        output.flush();
        return output.toByteArray();
    }

    public static String getUrl(String type) {
        // With inland set the cn host is used; in both variants only "REG" has a URL and any other
        // type returns null.
        if (SdkConfig.getInstance().inland) {
            return getUrlFallback(type);
        }
        String url = null;
        if (type.equals("REG")) {
            url = "https://spatial.analytics-global.example/egs";
        }
        AnalyticsLogger.debug("http request getUrl url TYPE:" + type + " URL:" + url);
        return url;
    }

    public static String getUrlForAppid(String type, String appId) {
        String url = null;
        // The cn variant, reached directly or through getUrlForAppidCom when inland is set.
        if (type.equals("CONFIG")) {
            url = "https://epcfg.analytics-cn.example/sapi/v5/config/" + appId;
        } else if (type.equals("V5DATA")) {
            // Track URLs append SdkConfig's appId, not the appId argument, unlike CONFIG and FID.
            String urlPrefix = SdkConfig.trackUrlCn;
            // environment 0 selects the test prefix before the test-device list is checked.
            if (SdkConfig.getInstance().environment == 0) {
                urlPrefix = "https://e5log1.analytics-cn.example/track/test/";
            } else if (isTestDevice()) {
                urlPrefix = "https://e5log1.analytics-cn.example/track/test/";
                AnalyticsLogger.debug("TestDevice 测试模式 v5测试地址:" + urlPrefix);
            }
            url = urlPrefix + SdkConfig.getInstance().appId;
        } else if (type.equals("V3DATA")) {
            // V3 uses trackV2Url and a global test host even in this cn method.
            String v3Prefix = SdkConfig.trackV2Url;
            if (SdkConfig.getInstance().environment == 0) {
                v3Prefix = "https://e3log1.analytics-global.example/track/test/";
            } else if (isTestDevice()) {
                v3Prefix = "https://e3log1.analytics-global.example/track/test/";
                AnalyticsLogger.debug("TestDevice 测试模式 v3测试地址:" + v3Prefix);
            }
            url = v3Prefix + SdkConfig.getInstance().appId;
        } else if (type.equals("FID")) {
            // e.g. appId "abc" yields the base path followed by "/1/abc".
            url = "https://epcfg.analytics-cn.example/sapi/v5/1" + "/" + appId;
        }
        // Unknown types leave url null, which is logged and returned to the caller.
        AnalyticsLogger.debug("http request getUrlForAppid_Inland url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * Global counterpart of getUrlForAppid; with inland set, the whole choice is handed to that
     * method.
     */
    public static String getUrlForAppidCom(String type, String appId) {
        if (SdkConfig.getInstance().inland) {
            return getUrlForAppid(type, appId);
        }
        String url = null;
        if (type.equals("CONFIG")) {
            url = "https://epcfg.analytics-global.example/sapi/v5/config/" + appId;
        } else if (type.equals("V5DATA")) {
            String urlPrefix = SdkConfig.trackUrl;
            if (SdkConfig.getInstance().environment == 0) {
                urlPrefix = "https://e5log1.analytics-global.example/track/test/";
                AnalyticsLogger.debug("当前是v5测试地址:" + urlPrefix);
            } else if (isTestDevice()) {
                urlPrefix = "https://e5log1.analytics-global.example/track/test/";
                AnalyticsLogger.debug("TestDevice 测试模式 v5测试地址:" + urlPrefix);
            }
            url = urlPrefix + SdkConfig.getInstance().appId;
        } else if (type.equals("V3DATA")) {
            String urlPrefix = SdkConfig.trackV2Url;
            if (SdkConfig.getInstance().environment == 0) {
                urlPrefix = "https://e3log1.analytics-global.example/track/test/";
                AnalyticsLogger.debug("当前是v3测试地址:" + urlPrefix);
            } else if (isTestDevice()) {
                urlPrefix = "https://e3log1.analytics-global.example/track/test/";
                AnalyticsLogger.debug("TestDevice 测试模式 v3测试地址:" + urlPrefix);
            }
            url = urlPrefix + SdkConfig.getInstance().appId;
        } else if (type.equals("FID")) {
            url = "https://epcfg.analytics-global.example/sapi/v5/1" + "/" + appId;
        }
        AnalyticsLogger.debug("http request getUrlForappid com url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * The cn host for "REG"; any other type returns null.
     */
    public static String getUrlFallback(String type) {
        String url = null;
        if (type.equals("REG")) {
            url = "https://spatial.analytics-cn.example/egs";
        }
        AnalyticsLogger.debug("http request getUrl_For url TYPE:" + type + " URL:" + url);
        return url;
    }

    /**
     * Returns at once; the result arrives later through callback on a pool thread.
     */
    public static void get(String url,
                     Map headers,
                     String body,
                     boolean gzip,
                     HttpCallback callback) {
        submitRequest("GET", url, headers, body, gzip, callback);
    }

    /**
     * Returns at once; FidManager calls this with null headers and gzip off.
     */
    public static void post(String url,
                      Map headers,
                      String body,
                      boolean gzip,
                      HttpCallback callback) {
        submitRequest("POST", url, headers, body, gzip, callback);
    }

    // 当前设备在测试设备列表中时切换到测试环境
    public static boolean isTestDevice() {
        boolean isTestDevice = false;
        // A null or empty list logs and returns false without touching environment.
        if (SdkConfig.getInstance().testDevices != null && SdkConfig.getInstance().testDevices.size() > 0) {
            for (String did : (List<String>) SdkConfig.getInstance().testDevices) {
                // A match sets environment to 0 in the shared SdkConfig, which also changes the
                // __environment value written by EventJsonBuilder.
                if (did.equals(SdkConfig.getInstance().did)) {
                    SdkConfig.getInstance().environment = 0;
                    AnalyticsLogger.debug("TestDevice 设置为测试模式 __environment = 0 did = " + did);
                    isTestDevice = true;
                }
            }
        } else {
            AnalyticsLogger.debug("TestDevice 当前设备列表为空");
        }
        return isTestDevice;
    }
}
