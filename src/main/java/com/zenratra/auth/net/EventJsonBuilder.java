/*
 * Turns a PendingEvent into the JSON payload sent for it. buildJson first replaces the event's
 * params with a copy whose keys are lowercased, then picks the full event layout when key is
 * "event" and the shorter data layout otherwise. Both layouts mix per-event fields with per-app
 * values from AppSession, device values from SdkConfig and counters read from CacheStore, and each
 * build gets a fresh random __none_id. A JSONException is printed and the partly filled object is
 * still returned.
 */
package com.zenratra.auth.net;

import com.zenratra.auth.core.AppSession;
import com.zenratra.auth.core.PendingEvent;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件 JSON 构造器
 */
public abstract class EventJsonBuilder {

    // ===== 公共方法 =====

    /**
     * 根据事件类型构建 JSON
     */
    public static JSONObject buildJson(PendingEvent event) {
        // Mutates the caller's event: params is swapped for a new object, so the props written by
        // both builders carry lowercased keys.
        lowerCaseProps(event);
        // A null key is simply not equal to "event" and goes to the data layout.
        if ("event".equals(event.key)) {
            return buildEventJson(event);
        } else {
            return buildDataJson(event);
        }
    }

    /**
     * 构建 event 类型 JSON
     */
    public static JSONObject buildEventJson(PendingEvent event) {
        JSONObject json = new JSONObject();
        try {
            // 事件属性（props 为 null 时写入 JSONObject.NULL）
            Object props = event.params;
            json.put("props", props == null ? JSONObject.NULL : props);

            // 基础字段
            json.put("__appid", event.appId);
            json.put("__event_name", event.eventName);
            // Seconds and milliseconds come from the same timestamp by integer division, e.g.
            // 12345 ms gives __event_time 12 and __event_ms 12345.
            json.put("__event_time", event.timestamp / 1000);
            json.put("__event_ms", event.timestamp);
            json.put("elapsed_real_time", event.realtimeMillis);
            json.put("__data_status", event.dataStatus);
            // A new id on every build, so building the same event twice yields two different
            // __none_id values.
            json.put("__none_id", CryptoUtils.randomId());

            // 获取当前 AppSession
            AppSession session = AppSession.getInstance(event.appId);
            SdkConfig config = SdkConfig.getInstance();

            // 字段（String 字段空值用 JSONObject.NULL，不写空字符串）
            json.put("__bid", StringUtil.isNotEmpty(session.bundleId) ? session.bundleId : JSONObject.NULL);
            // fidValue is written by FidManager after a FID reply; until one is stored, an empty
            // value is sent as JSON null.
            json.put("__fid", StringUtil.isNotEmpty(session.fidValue) ? session.fidValue : JSONObject.NULL);
            json.put("__first_start_time", session.firstStartTime);
            json.put("__activite_days", session.activeDays);
            json.put("__did", StringUtil.isNotEmpty(config.did) ? config.did : JSONObject.NULL);
            // HttpClient.isTestDevice sets this shared environment to 0 when the device id is in
            // the test list, so a test device reports 0 here after any URL lookup that ran that
            // check.
            json.put("__environment", config.environment);

            json.put("__os_version", config.osVersion);
            json.put("__device_vender", config.manufacturer);
            json.put("__device_model", config.model);
            json.put("__device_type", config.deviceType);

            json.put("__dpi_h", config.screenHeight);
            json.put("__dpi_w", config.screenWidth);
            json.put("__language", config.language);
            json.put("__zone", config.timeZone);
            json.put("__store", StringUtil.isNotEmpty(config.appStore) ? config.appStore : JSONObject.NULL);
            json.put("__reg", StringUtil.isNotEmpty(config.geoCountry) ? config.geoCountry : JSONObject.NULL);

            // __network_type（为空时写入 JSONObject.NULL）
            String networkType = SdkInitializer.getInstance().getNetworkType();
            // Read fresh on each build, so events built under different connectivity carry
            // different values.
            json.put("__network_type", StringUtil.isNotEmpty(networkType) ? networkType : JSONObject.NULL);

            json.put("__platform", config.sdkType);
            json.put("__pkg_name", config.packageName);
            json.put("__current_version", config.appVersion);
            json.put("__sdk_version", config.sdkVersion);

            // __session_id
            json.put("__session_id", CacheStore.getInt("__session_id_" + event.appId, 1));

            // __local_time
            json.put("__local_time", SdkInfo.getInstance().formatTime("yyyy-MM-dd HH:mm:ss"));

            // __lifetime_session_id
            json.put("__lifetime_session_id", CacheStore.getInt("event__lifetime_session_id" + event.appId, 1));
        } catch (JSONException e) {
            // Printed only; fields put before the failure stay in the object that is returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 构建 data 类型 JSON
     */
    public static JSONObject buildDataJson(PendingEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("__appid", event.appId);
            // The data layout carries type instead of an event name and leaves out the device,
            // screen, locale and network fields.
            json.put("__data_type", event.type);

            // props 为 null 时写入 JSONObject.NULL
            Object props = event.params;
            json.put("props", props == null ? JSONObject.NULL : props);

            json.put("__event_time", event.timestamp / 1000);
            json.put("__event_ms", event.timestamp);
            json.put("elapsed_real_time", event.realtimeMillis);
            json.put("__data_status", event.dataStatus);

            AppSession session = AppSession.getInstance(event.appId);
            SdkConfig config = SdkConfig.getInstance();

            // String 字段空值用 JSONObject.NULL，不写空字符串
            json.put("__bid", StringUtil.isNotEmpty(session.bundleId) ? session.bundleId : JSONObject.NULL);
            json.put("__fid", StringUtil.isNotEmpty(session.fidValue) ? session.fidValue : JSONObject.NULL);
            json.put("__none_id", CryptoUtils.randomId());
            json.put("__did", StringUtil.isNotEmpty(config.did) ? config.did : JSONObject.NULL);
            json.put("__environment", config.environment);
            json.put("__platform", config.sdkType);
            json.put("__pkg_name", config.packageName);
            json.put("__current_version", config.appVersion);
            json.put("__sdk_version", config.sdkVersion);
            // Reads the user__ counter key while the event layout reads event__, so each app keeps
            // separate lifetime session ids for the two layouts; 1 is passed as the default.
            json.put("__lifetime_session_id", CacheStore.getInt("user__lifetime_session_id" + event.appId, 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 小写 props 键名
     */
    public static void lowerCaseProps(PendingEvent event) {
        // No-op for a null event or null params; an empty params still gets replaced by a new
        // empty object.
        if (event != null && event.params != null) {
            Iterator<String> it = event.params.keys();
            Map<String, Object> map = new HashMap<>();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    Object obj = event.params.get(key);
                    // Keys differing only in case collide: "Name" and "NAME" leave one "name"
                    // entry holding whichever value was iterated last.
                    map.put(key.toLowerCase(), obj);
                } catch (JSONException e) {
                    AnalyticsLogger.error("parse error:" + e.getMessage());
                }
            }
            // Replaces the field instead of editing in place, so anyone still holding the old
            // params object keeps the original keys.
            event.params = new JSONObject(map);
        }
    }
}
