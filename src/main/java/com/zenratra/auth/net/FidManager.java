/*
 * Fetches a FID for an app by POSTing the device id, bundle id, current fid and an MD5 sign to the
 * FID URL, retrying once through requestFidFallback when the first attempt gets a non-200 reply or
 * a transport error. A static fidInProgress flag lets one attempt chain run at a time: requestFid
 * sets it, and each outcome of the chain clears it on whichever path ends it. A returned fid is
 * stored on the AppSession of the appid named in the reply and cached under "__fid_" plus that
 * appid. Results of the HTTP attempts arrive on HttpClient's pool threads.
 */
package com.zenratra.auth.net;

import com.zenratra.auth.core.AppSession;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FID 请求管理器
 */
public abstract class FidManager {

    // FID 防重入标志，避免并发多次请求 FID
    private static volatile boolean fidInProgress = false;

    /**
     * onError receives a text naming the step that failed; callers get no status code or exception
     * object.
     */
    public interface FidCallback {
        void onSuccess(String fid);
        void onError(String result);
    }

    /**
     * 主方法：请求 FID，失败时转入 requestFidFallback 再请求一次
     */
    public static synchronized void requestFid(final String appId, final String type, final FidCallback callback) {
        // 无网络时直接返回
        if (!SdkInitializer.getInstance().isNetworkAvailable()) {
            // Returns before the in-progress flag is touched; the callback is told of the failure.
            if (callback != null) callback.onError("isNetworkAvailable error");
            return;
        }

        // 防重入标志 —— 如果已有 FID 请求在进行中，直接跳过，避免重复请求
        if (fidInProgress) {
            AnalyticsLogger.debug("\u91cd\u590d\u8bf7\u6c42fid"  + type);
            if (callback != null) {
                // The skipped call is reported through onError and is neither queued nor retried,
                // so a caller wanting a FID must call again after the running chain ends.
                callback.onError("fid request dumpty" + type);
            }
            return;
        }
        // Set only past both early returns, so a no-network exit never touches a running chain's
        // flag; from here on every HTTP outcome must clear it, or all later calls are skipped.
        fidInProgress = true;

        String did = SdkConfig.getInstance().did; // 设备 ID
        String bundleId = AppSession.getInstance(appId).bundleId;
        // Read before the request; buildPostData leaves bid and fid out of the body when they are
        // empty.
        String fid = AppSession.getInstance(appId).fidValue;

        AnalyticsLogger.debug("fid request Type\uff1a" + type);

        String postData = buildPostData(appId, did, bundleId, fid);

        // 主请求：走 FID URL
        String url = HttpClient.getUrlForAppidCom("FID", appId);

        // post returns at once with the body sent as plain JSON, so this synchronized method and
        // its lock are released long before the reply arrives.
        HttpClient.post(url, null, postData, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {
                // HTTP 状态码校验，非 200 走备用请求
                if (response.statusCode != 200) {
                    requestFidFallback(appId, callback);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body);
                    // optString gives "" for a missing key, so a reply without fid takes the else
                    // branch and stores nothing.
                    String newFid = json.optString("fid");
                    String respAppId = json.optString("appid");

                    if (!StringUtil.isEmpty(newFid)) {
                        // Keyed by the appid in the reply, not the requested appId; a reply
                        // without appid stores under the empty-string key.
                        AppSession.getInstance(respAppId).fidValue = newFid;
                        CacheStore.getInstance().putString("__fid_" + respAppId, newFid);

                        if (callback != null) callback.onSuccess(newFid);
                        AnalyticsLogger.debug("http request onSuccess :" + json.toString());

                        // 请求成功后释放 FID 防重入标志
                        fidInProgress = false;
                    } else {
                        // fid 为空时也释放标志
                        fidInProgress = false;
                        AnalyticsLogger.debug("error: http request fid is null ");
                        if (callback != null) callback.onError("error: http request fid is null");
                    }
                } catch (Exception e) {
                    // Also reached if callback.onSuccess throws, in which case onError follows the
                    // earlier onSuccess call.
                    fidInProgress = false;
                    AnalyticsLogger.error(e.getMessage());
                    if (callback != null) callback.onError("error: http request fid parse " + e.getMessage());
                }
            }

            @Override
            public void onError(HttpClient.HttpResponse response) {
                // 主请求失败，走备用请求
                requestFidFallback(appId, callback);
                AnalyticsLogger.debug(" http request onError: " + response.errorMessage);
            }
        });
    }

    /**
     * 备用方法：再次请求 FID，结束时释放防重入标志
     */
    public static void requestFidFallback(final String appId, final FidCallback callback) {
        // 无网络时快速失败
        if (!SdkInitializer.getInstance().isNetworkAvailable()) {
            // This path clears the flag because it runs while the first attempt of the chain still
            // holds it.
            if (callback != null) callback.onError("isNetworkAvailable error");
            fidInProgress = false;
            return;
        }
        String did = SdkConfig.getInstance().did;
        String bundleId = AppSession.getInstance(appId).bundleId;
        String fid = AppSession.getInstance(appId).fidValue;

        String postData = buildPostData(appId, did, bundleId, fid);
        // Same URL and body as the first attempt; the retry differs only in ending the chain
        // instead of retrying again.
        String url = HttpClient.getUrlForAppidCom("FID", appId);

        HttpClient.post(url, null, postData, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {
                // HTTP 状态码校验
                if (response.statusCode != 200) {
                    fidInProgress = false;
                    if (callback != null) callback.onError("isNetworkAvailable error not 200");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body);
                    String newFid = json.optString("fid");
                    String respAppId = json.optString("appid");

                    // As on the main path, a missing fid is an error and replaces no stored one.
                    if (StringUtil.isEmpty(newFid)) {
                        fidInProgress = false;
                        if (callback != null) callback.onError("error: two fid http request fid is null");
                        return;
                    }
                    AppSession.getInstance(respAppId).fidValue = newFid;
                    CacheStore.getInstance().putString("__fid_" + respAppId, newFid);

                    AnalyticsLogger.debug("two fid http request onSuccess :" + json.toString());
                    if (callback != null) {
                        callback.onSuccess(newFid);
                    }
                    // 释放 FID 防重入标志
                    fidInProgress = false;
                } catch (Exception e) {
                    AnalyticsLogger.error(e.getMessage());
                    fidInProgress = false;
                    if (callback != null) callback.onError("two fid http request parse error: " + e.getMessage());
                }
            }

            @Override
            public void onError(HttpClient.HttpResponse response) {
                AnalyticsLogger.debug("two fid http request onError: " + response.errorMessage);
                // 备用请求也失败时释放标志
                fidInProgress = false;
                if (callback != null) callback.onError("two fid http request onError: " + response.errorMessage);
            }
        });
    }

    private static String buildPostData(String appId, String did, String bundleId, String fid) {
        JSONObject json = new JSONObject();
        // The sign is the MD5 hex of did, appId, "eas" and 1 joined as text, e.g. did "d1" and
        // appId "a2" hash "d1a2eas1".
        String sign = CryptoUtils.md5(new StringBuffer(did).append(appId).append("eas").append(1).toString());
        try {
            // putOpt skips null values, so a null did or sign is left out of the body.
            json.putOpt("did", did);
            if (StringUtil.isNotEmpty(bundleId)) json.putOpt("bid", bundleId);
            if (StringUtil.isNotEmpty(fid)) json.putOpt("fid", fid);
            json.putOpt("sign", sign);
        } catch (JSONException e) {
            AnalyticsLogger.error("put error:" + e.getMessage());
        }
        String data = json.toString();
        AnalyticsLogger.debug("getPostDatas data:" + data);
        return data;
    }
}
