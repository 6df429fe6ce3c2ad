/*
 * Requests the app's remote settings and copies each key found in the JSON answer into the shared
 * AppSession and SdkConfig state. request starts an asynchronous GET; on success the body is
 * parsed and handed to apply, and any exception there is logged rather than thrown, so keys
 * applied before a failing one stay applied. An HTTP failure is only logged and changes nothing.
 */
package com.zenratra.auth.net;

import com.zenratra.auth.core.AppSession;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the app's analytics settings from the CONFIG url and applies the keys the answer holds.
 */
public abstract class ConfigRequester {

    public static void request(final String appId) {
        HttpClient.get(HttpClient.getUrlForAppidCom("CONFIG", appId), null, null, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {
                try {
                    apply(appId, new JSONObject(response.body));
                } catch (Exception e) {
                    AnalyticsLogger.error("config parse error:" + e.getMessage());
                }
            }

            @Override
            public void onError(HttpClient.HttpResponse response) {
                AnalyticsLogger.warn("config request onError: " + response.statusCode + " " + response.errorMessage);
            }
        });
    }

    /**
     * A missing key keeps the current value; the gap is also stored as "__gap_v" for later starts.
     */
    private static void apply(String appId, JSONObject json) {
        AppSession session = AppSession.getInstance(appId);
        // Each opt call falls back to the current value, so an answer of {"batch_size":50} changes
        // batchSize alone and leaves status, gapSeconds and the URLs as they were.
        session.status = json.optInt("status", session.status);
        // has is checked first so a missing key keeps the old list; a present key whose value is
        // not an array gives null from optJSONArray, which toList turns into an empty list.
        if (json.has("disabled_events")) {
            session.disabledEvents = toList(json.optJSONArray("disabled_events"));
        }
        if (json.has("test_devices")) {
            SdkConfig.getInstance().testDevices = toList(json.optJSONArray("test_devices"));
        }
        SdkConfig.gapSeconds = json.optInt("gap_seconds", SdkConfig.gapSeconds);
        // Runs whether or not gap_seconds was present, so the stored copy always equals the value
        // now in effect.
        CacheStore.getInstance().putInt("__gap_v", SdkConfig.gapSeconds);
        SdkConfig.batchSize = json.optInt("batch_size", SdkConfig.batchSize);
        SdkConfig.maxEventCount = json.optInt("max_event_count", SdkConfig.maxEventCount);
        SdkConfig.retentionMillis = json.optLong("retention_millis", SdkConfig.retentionMillis);
        SdkConfig.trackUrl = json.optString("track_url", SdkConfig.trackUrl);
        SdkConfig.trackUrlCn = json.optString("track_url_cn", SdkConfig.trackUrlCn);
        SdkConfig.trackV2Url = json.optString("track_v2_url", SdkConfig.trackV2Url);
        AnalyticsLogger.debug("config applied:" + json);
    }

    private static List toList(JSONArray array) {
        List list = new ArrayList();
        // The null check in the loop condition makes a null array yield an empty list instead of
        // throwing; non-string items become text through optString.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
