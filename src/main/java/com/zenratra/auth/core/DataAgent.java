/*
 * Runs an analytics client that keeps one DataAgent per app id in a shared static map, built by
 * getInstance after a one-time setup of caches, the event dispatcher, plugins and an activity
 * lifecycle tracker. Each new agent resolves a device id, makes sure an fid exists and then
 * uploads first-start, daily-active and first-version user data. Events built by trackEventObject
 * are queued on the EventDispatcher, while user operations skip the queue through sendNow.
 * ActivityTracker follows which activities are visible and, when the last one stops, reports play
 * time as eas_app_end. Static wrappers such as trackEvent act only on the shared instance that
 * initWithConfig creates.
 */
package com.zenratra.auth.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.zenratra.auth.callback.ExitListener;
import com.zenratra.auth.callback.InitCallback;
import com.zenratra.auth.event.EventDispatcher;
import com.zenratra.auth.log.AnalyticsLogger;
import com.zenratra.auth.net.CacheStore;
import com.zenratra.auth.net.ConfigRequester;
import com.zenratra.auth.net.CryptoUtils;
import com.zenratra.auth.net.FidManager;
import com.zenratra.auth.net.FileCache;
import com.zenratra.auth.net.JsonUtil;
import com.zenratra.auth.net.PluginLoader;
import com.zenratra.auth.net.SdkInfo;
import com.zenratra.auth.net.SdkInitializer;
import com.zenratra.auth.net.SessionUtil;
import com.zenratra.auth.net.StringUtil;
import com.zenratra.auth.upload.DbHelper;
import com.zenratra.auth.upload.Uploader;
import com.zenratra.auth.util.AppMetaData;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields hold state shared by every agent, and the instance fields hold state for one
 * app id.
 */
public class DataAgent {
    private static Context appContext;
    private static InitCallback initCallback;
    /**
     * Set once the one-time setup in getInstance has finished; isEnabled also depends on it.
     */
    private static volatile boolean initialized;
    /**
     * Makes sure only one launch event is sent per process, whether the constructor or
     * onActivityStarted sends it.
     */
    private static volatile boolean launchTracked;
    private static volatile boolean configRequested;
    private static ActivityTracker activityTracker;
    private static DataAgent instance;
    private final AppSession appState;
    private final String appId;
    /**
     * Maps app id to agent. getInstance, getInstanceById and recheckAll synchronize on this map
     * itself.
     */
    private static final Map instances = new HashMap();
    private long lastEventTime = 0;
    private Object lock;
    private long startElapsedTime;

    /**
     * Runs on first use of an app id. The session id is reset to 0, and the device id is then
     * resolved in this order: CacheStore (skipped when fileCacheOnly is set), then FileCache, then
     * a new random id written to both stores.
     */
    private DataAgent(String appId) {
        this.lock = new Object();
        this.appId = appId;
        this.appState = AppSession.getInstance(appId);
        this.startElapsedTime = SystemClock.elapsedRealtime();
        // Because the key includes the app id, each app id keeps its own session counter.
        CacheStore.getInstance().putInt("__session_id_" + appId, 0);
        if (!SdkConfig.fileCacheOnly) {
            SdkConfig.getInstance().did = CacheStore.getInstance().getString("__did");
        }
        if (StringUtil.isEmpty(SdkConfig.getInstance().did)) {
            SdkConfig.getInstance().did = FileCache.readString("__did");
            if (StringUtil.isEmpty(SdkConfig.getInstance().did)) {
                SdkConfig.getInstance().did = CryptoUtils.randomId();
                FileCache.writeString("__did", SdkConfig.getInstance().did);
                CacheStore.getInstance().putString("__did", SdkConfig.getInstance().did);
                AnalyticsLogger.info("[YFDataAgent] did is null,create did： " + SdkConfig.getInstance().did);
            }
        } else {
            AnalyticsLogger.info("[YFDataAgent] 文件缓存did不为空" + SdkConfig.getInstance().did);
            String fileDid = FileCache.readString("__did");
            if (StringUtil.isEmpty(fileDid)) {
                AnalyticsLogger.info("[YFDataAgent] 数据库缓存did为空,复制文件缓存did到数据库缓存");
                FileCache.writeString("__did", SdkConfig.getInstance().did);
            }
        }
        // uploadInitData runs in both cases, after the fid request either succeeds or fails, or at
        // once when a cached fid exists.
        if (StringUtil.isEmpty(CacheStore.getInstance().getString("__fid_" + appId))) {
            FidManager.requestFid(appId, "FID IS NULL", new FidManager.FidCallback() {
                @Override
                public void onError(String result) {
                    AnalyticsLogger.info("FidUtil.requestFid checkTime onError:" + result);
                    DataAgent.this.uploadInitData();
                }

                @Override
                public void onSuccess(String fid) {
                    AnalyticsLogger.info("FidUtil.requestFid checkTime onSucess: " + fid);
                    DataAgent.this.uploadInitData();
                }
            });
        } else {
            AnalyticsLogger.info("[YFDataAgent] fid not null ");
            uploadInitData();
        }
        // Relies on initWithConfig having stored the context before calling getInstance. When no
        // Activity was passed, onActivityStarted sends the config request and launch event
        // instead.
        if (appContext instanceof Activity) {
            AnalyticsLogger.info(" context instanceof Activity");
            if (!configRequested) {
                configRequested = true;
                ConfigRequester.request(appId);
                AnalyticsLogger.info("[requestConfig] context instanceof Activity");
            }
            // Launch is only tracked for the primary app id held in SdkConfig, never for secondary
            // agents.
            if (!launchTracked && appId.equals(SdkConfig.getInstance().appId)) {
                launchTracked = true;
                trackEventMap("launch", new HashMap());
                AnalyticsLogger.info("[YFDataAgent] activity launch");
            }
        }
    }

    /**
     * Posted as a task during setup, so that every agent already created re-checks its fid and
     * resends its init data.
     */
    private static void recheckAll() {
        synchronized (instances) {
            Iterator<DataAgent> it = instances.values().iterator();
            while (it.hasNext()) {
                it.next().checkFid();
            }
        }
    }

    /**
     * Starts from an empty object and merges the stored super properties into it. If the merge
     * throws, whatever was merged so far is returned.
     */
    private JSONObject buildBaseProperties() {
        JSONObject object = new JSONObject();
        try {
            JSONObject superProperties = getSuperProperties();
            TimeZone timeZone = TimeZone.getDefault();
            JsonUtil.merge(superProperties, object, timeZone);
            return object;
        } catch (Exception e) {
            return object;
        }
    }

    /**
     * Same flow as the constructor's fid check, except that the session is cleared before
     * uploadInitData each time.
     */
    private void checkFid() {
        if (StringUtil.isEmpty(CacheStore.getInstance().getString("__fid_" + appId))) {
            FidManager.requestFid(appId, "FID IS NULL AND HTTP", new FidManager.FidCallback() {
                @Override
                public void onError(String result) {
                    AnalyticsLogger.info("FidUtil.requestFid setFid checkTime setReg onError: " + result);
                    DataAgent.this.clearSession();
                    DataAgent.this.uploadInitData();
                }

                @Override
                public void onSuccess(String fid) {
                    AnalyticsLogger.info("FidUtil.requestFid setFid checkTime setReg onSucess: " + fid);
                    DataAgent.this.clearSession();
                    DataAgent.this.uploadInitData();
                }
            });
        } else {
            AnalyticsLogger.info("FidUtil.fid not null ");
            clearSession();
            uploadInitData();
        }
    }

    private void clearSession() {
        SessionUtil.clear();
    }

    /**
     * An empty appId returns null and reports to initCallback when one is set. The first call with
     * a valid id does the one-time setup in order: the caches, the app id, the URL check, config,
     * dispatcher, file cache, initializer and tracker, and only then sets initialized.
     */
    public static DataAgent getInstance(Context context, String appId, String url) {
        if (StringUtil.isEmpty(appId)) {
            if (initCallback == null) {
                return null;
            }
            initCallback.onError("appId is NULL");
            return null;
        }
        if (!initialized) {
            CacheStore.init(context);
            // SdkConfig.appId becomes the primary app id. The manifest meta-data EAS_APP_ID wins,
            // and the appId argument is used only when that value is empty.
            if (StringUtil.isEmpty(SdkConfig.getInstance().appId)) {
                String metaData = AppMetaData.getMetaData(context, "EAS_APP_ID");
                SdkConfig.getInstance().appId = metaData;
                if (StringUtil.isEmpty(metaData)) {
                    SdkConfig.getInstance().appId = appId;
                }
            }
            // A malformed URL throws IllegalArgumentException here, before initialized is set, so
            // a later call repeats the whole setup.
            checkUrl(url);
            SdkConfig.getInstance().init(context);
            EventDispatcher.getInstance().init(context);
            FileCache.init(context);
            SdkInitializer.getInstance().init(context);
            SessionUtil.clear();
            EventDispatcher.getInstance().start();
            SdkInfo.getInstance().postTask(new Runnable() {
                @Override
                public void run() {
                    DataAgent.recheckAll();
                }
            });
            EventDispatcher.startTimer();
            PluginLoader plugin = PluginLoader.load(context);
            if (plugin != null) {
                plugin.start();
            }
            // The tracker is registered only once, on the application context, so every activity
            // in the process is seen.
            if (activityTracker == null) {
                activityTracker = new ActivityTracker();
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityTracker);
            }
            initialized = true;
        }
        if (!initialized) {
            if (initCallback != null) {
                initCallback.onError("not init");
                return null;
            }
        }
        // Returns the cached agent for this app id, or creates one. The constructor runs while the
        // map lock is held.
        synchronized (instances) {
            DataAgent dataAgent = (DataAgent) instances.get(appId);
            if (dataAgent == null) {
                dataAgent = new DataAgent(appId);
                instances.put(appId, dataAgent);
            }
            return dataAgent;
        }

    }

    private void enqueueEvent(PendingEvent pendingEvent) {
        EventDispatcher.getInstance().enqueue(pendingEvent);
    }

    /**
     * Returns true only on the first call ever for this app id, because the flag is persisted in
     * CacheStore before returning.
     */
    private boolean isFirstStartApp() {
        if (CacheStore.getInstance().getBoolean("first_start_app_" + appId)) {
            return false;
        }
        CacheStore.getInstance().putBoolean("first_start_app_" + appId, true);
        return true;
    }

    /**
     * Unlike getInstance, this never runs setup. It returns null until setup is done and otherwise
     * returns or creates the agent.
     */
    public static DataAgent getInstanceById(String appId) {
        if (StringUtil.isEmpty(appId)) {
            return null;
        }
        if (!initialized) {
            return null;
        }
        synchronized (instances) {
            DataAgent dataAgent = (DataAgent) instances.get(appId);
            if (dataAgent == null) {
                dataAgent = new DataAgent(appId);
                instances.put(appId, dataAgent);
            }
            return dataAgent;
        }
    }

    public static void init(Context context, InitCallback initCallback) {
        initWithConfig(context, initCallback, null);
    }

    /**
     * Context and callback are replaced on every call, but the shared instance is created only
     * once. The app id must come from the manifest meta-data, and an empty value ends with onError
     * and no instance.
     */
    public static void initWithConfig(Context context, InitCallback callback, String url) {
        appContext = context;
        initCallback = callback;
        if (instance == null) {
            String metaData = AppMetaData.getMetaData(context.getApplicationContext(), "EAS_APP_ID");
            if (StringUtil.isEmpty(metaData)) {
                if (initCallback != null) {
                    initCallback.onError("appId is NULL");
                    return;
                }
                return;
            }
            SdkConfig.getInstance().appId = metaData;
            AnalyticsLogger.info("[init] sharedInstance getMetaData appId:" + metaData);
            instance = getInstance(context, metaData, url);
            if (initCallback != null) {
                initCallback.onSuccess();
            }
        }
    }

    public static void setDebugMode(boolean debug) {
        AnalyticsLogger.setDebug(debug);
    }

    /**
     * The static wrappers do nothing until initWithConfig has created the shared instance; this
     * one then tells the listener at once, so the caller's exit still runs.
     */
    public static void trackAppEndStatic(ExitListener exitListener) {
        DataAgent dataAgent = instance;
        if (dataAgent == null) {
            if (exitListener != null) {
                exitListener.onExit();
            }
            return;
        }
        dataAgent.trackAppEnd(exitListener);
    }

    // Only checks that the URL is well formed; its parts are read but not kept.
    private static void checkUrl(String spec) {
        if (!StringUtil.isEmpty(spec)) {
            try {
                URL url = new URL(spec);
                url.getProtocol();
                url.getHost();
                if (url.getPort() > 0) {
                    new StringBuilder().append(":").append(url.getPort());
                }
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Compares today's date, formatted as yyyyMMdd and parsed to an int, with the last stored day.
     * Since that number grows with the calendar, a larger value means a new day, and it is stored
     * at once so the check is true only once per day.
     */
    private boolean shouldTrackDailyActive() {
        int today = Integer.parseInt(SdkInfo.getInstance().formatTime("yyyyMMdd"));
        if (today <= CacheStore.getInstance().getInt("first_every_day_" + appId)) {
            return false;
        }
        CacheStore.getInstance().putInt("first_every_day_" + appId, today);
        // Reads the active-day count from CacheStore into the session, with 1 as the default when
        // nothing is stored.
        this.appState.activeDays = CacheStore.getInt("activite_days_" + appId, 1);
        return true;
    }

    private void sendEventNow(PendingEvent pendingEvent) {
        EventDispatcher.getInstance().sendNow(pendingEvent);
    }

    private void trackDailyActive() {
        // shouldTrackDailyActive runs first, so the day is recorded even for non-primary app ids,
        // which then send nothing.
        if (shouldTrackDailyActive() && appId.equals(SdkConfig.getInstance().appId)) {
            HashMap hashMap = new HashMap();
            hashMap.put("__activite_days", 1);
            sendUserOpMap("user_add", hashMap);
        }
    }

    /**
     * Does anything only while no first start time is stored for this app id. A global first start
     * time, if one exists, is copied. Otherwise a time is computed, and in both cases it is
     * written to both caches and the session.
     */
    private void trackFirstStart() {
        if (CacheStore.getInstance().getLong("__first_start_time_" + appId, 0) == 0) {
            long globalFirstStartTime = CacheStore.getInstance().getLong("__first_start_time", 0);
            if (globalFirstStartTime > 0) {
                AnalyticsLogger.info("firstStartTime put:" + globalFirstStartTime);
                CacheStore.getInstance().putLong("__first_start_time_" + appId, globalFirstStartTime);
                this.appState.firstStartTime = globalFirstStartTime;
                FileCache.writeString("__first_start_time_" + appId, String.valueOf(globalFirstStartTime));
                if (!appId.equals(SdkConfig.getInstance().appId)) {
                    return;
                }
                HashMap hashMap = new HashMap();
                hashMap.put("__first_start_time", Long.valueOf(globalFirstStartTime));
                sendUserOpMap("user_setonce", hashMap);
                return;
            }
            // Estimates the wall time when this agent was built, in seconds. For example, with now
            // = 1_000_000_000, offset = 2_000 and 5_000 elapsed since construction, the result is
            // (1_000_000_000 + 2_000 − 5_000) / 1000 = 999_997.
            long firstStartTime = (System.currentTimeMillis() + SdkInfo.getInstance().getTimeOffset() - (SystemClock.elapsedRealtime() - this.startElapsedTime)) / 1000;
            CacheStore.getInstance().putLong("__first_start_time_" + appId, firstStartTime);
            this.appState.firstStartTime = firstStartTime;
            FileCache.writeString("__first_start_time_" + appId, String.valueOf(firstStartTime));
            // The value is stored for every app id, but only the primary app id sends it as
            // user_setonce.
            if (!appId.equals(SdkConfig.getInstance().appId)) {
                return;
            }
            HashMap hashMap2 = new HashMap();
            hashMap2.put("__first_start_time", Long.valueOf(firstStartTime));
            sendUserOpMap("user_setonce", hashMap2);
        }
    }

    private void trackFirstVersion() {
        // isFirstStartApp runs first and uses up the one-time flag even when the app id is not the
        // primary one.
        if (isFirstStartApp() && appId.equals(SdkConfig.getInstance().appId)) {
            HashMap hashMap = new HashMap();
            hashMap.put("__first_version", SdkConfig.getInstance().appVersion);
            hashMap.put("__reg", SdkConfig.getInstance().geoCountry);
            hashMap.put("__store", SdkConfig.getInstance().appStore);
            sendUserOpMap("user_setonce", hashMap);
        }
    }

    public static String getFidStatic() {
        DataAgent dataAgent = instance;
        if (dataAgent == null) {
            return null;
        }
        return dataAgent.getFid();
    }

    public static void trackEvent(String eventName, String json) {
        DataAgent dataAgent = instance;
        if (dataAgent == null) {
            return;
        }
        dataAgent.trackEventJson(eventName, json);
    }

    public static void setUserOnce(Map map) {
        DataAgent dataAgent = instance;
        if (dataAgent == null) {
            return;
        }
        dataAgent.setUserOnceMap(map);
    }

    /**
     * User operations are dropped while the agent is disabled. Otherwise they go straight to
     * sendNow rather than the queue, and params may be null.
     */
    public void sendUserOp(String type, JSONObject jSONObject) {
        if (!isEnabled()) {
            AnalyticsLogger.info("app enable:" + isEnabled());
            return;
        }
        PendingEvent pendingEvent = new PendingEvent();
        pendingEvent.appId = this.appId;
        pendingEvent.type = type;
        pendingEvent.params = jSONObject;
        sendEventNow(pendingEvent);
    }

    /**
     * An empty or unparsable JSON string still sends the operation, with null params.
     */
    public void sendUserOpJson(String type, String json) {
        JSONObject jSONObject;
        if (StringUtil.isNotEmpty(json)) {
            try {
                jSONObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jSONObject = null;
            }
        } else {
            jSONObject = null;
        }
        sendUserOp(type, jSONObject);
    }

    public void sendUserOpMap(String type, Map map) {
        sendUserOp(type, map != null ? new JSONObject(map) : null);
    }

    public void setUserOnceMap(Map map) {
        sendUserOpMap("user_setonce", map);
    }

    /**
     * Runs on a new thread. It queues eas_app_end with the seconds since
     * ActivityTracker.processStartTime, asks the dispatcher to dispatch with code 4, waits one
     * second and then calls the listener.
     */
    public void trackAppEnd(ExitListener exitListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap hashMap = new HashMap();
                hashMap.put("__play_time", Long.valueOf((SystemClock.elapsedRealtime() - ActivityTracker.processStartTime) / 1000));
                DataAgent.this.trackEventMap("eas_app_end", hashMap);
                EventDispatcher.getInstance().dispatch(4);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (exitListener != null) {
                    exitListener.onExit();
                }
            }
        }).start();
    }

    /**
     * Keeps weak references to activities that have been started, resumed or paused, and removes
     * them when they stop. The list emptying marks the end of a foreground span.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Elapsed-realtime start of the current foreground span. It is static so that trackAppEnd
         * can read it.
         */
        public static long processStartTime;
        private final List activities;
        /**
         * Wall-clock time of the last throttled dispatch in onActivityPaused.
         */
        private long lastPauseCheck = 0;

        ActivityTracker() {
            this.activities = new ArrayList();
            processStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Returns true only when the activity is not in the list. With remove true, a matching entry is
         * removed and false is returned.
         */
        private boolean trackActivity(Activity activity, boolean remove) {
            Iterator<WeakReference> it = this.activities.iterator();
            while (it.hasNext()) {
                if (it.next().get() == activity) {
                    if (!remove) {
                        return false;
                    }
                    it.remove();
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (trackActivity(activity, false)) {
                this.activities.add(new WeakReference(activity));
            }
            // Throttled so that dispatch code 3 is requested at most once per 15 seconds of
            // pauses, and only while the dispatcher is running.
            if (System.currentTimeMillis() - this.lastPauseCheck > 15000) {
                this.lastPauseCheck = System.currentTimeMillis();
                if (EventDispatcher.getInstance().isRunning()) {
                    EventDispatcher.getInstance().dispatch(3);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (trackActivity(activity, false)) {
                this.activities.add(new WeakReference(activity));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                if (trackActivity(activity, false)) {
                    this.activities.add(new WeakReference(activity));
                    // A list size of 1 right after adding means no other activity was visible, so
                    // a new foreground span starts here.
                    if (this.activities.size() == 1) {
                        processStartTime = SystemClock.elapsedRealtime();
                    }
                }
                // Covers the case where the constructor got a non-Activity context and so never
                // requested config.
                if (!DataAgent.configRequested) {
                    DataAgent.configRequested = true;
                    ConfigRequester.request(SdkConfig.getInstance().appId);
                }
                if (!DataAgent.launchTracked) {
                    HashMap hashMap = new HashMap();
                    // Sends the launch event through the agent whose app id matches the primary
                    // one. The flag is set only when such an agent exists.
                    for (DataAgent dataAgent : (Collection<DataAgent>) DataAgent.instances.values()) {
                        if (dataAgent.appState.appId.equals(SdkConfig.getInstance().appId)) {
                            DataAgent.launchTracked = true;
                            AnalyticsLogger.info("onActivityStarted launch");
                            dataAgent.trackEventMap("launch", hashMap);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // A true result means the activity was not in the list, so there is nothing to do.
                // Otherwise it has just been removed.
                if (trackActivity(activity, true)) {
                    return;
                }
                if (this.activities.size() == 0) {
                    if (processStartTime == 0) {
                        return;
                    }
                    // The foreground span has ended. For example, a start at 100_000 ms and a stop
                    // at 130_000 ms give 30 s, which is over 15, so eas_app_end is sent. A 10 s
                    // span sends nothing.
                    long elapsedRealtime = (SystemClock.elapsedRealtime() - processStartTime) / 1000;
                    if (elapsedRealtime > 15) {
                        HashMap hashMap = new HashMap();
                        hashMap.put("__play_time", Long.valueOf(elapsedRealtime));
                        for (DataAgent dataAgent : (Collection<DataAgent>) DataAgent.instances.values()) {
                            if (dataAgent.appId.equals(SdkConfig.getInstance().appId)) {
                                dataAgent.trackEventMap("eas_app_end", hashMap);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing while SdkInfo is disabled. The three user-data steps run in this order, and
     * then this app's stored rows are cleared before a new Uploader sends data. Any failure is
     * only logged.
     */
    private void uploadInitData() {
        if (!SdkInfo.getInstance().enabled) {
            return;
        }
        trackFirstStart();
        trackDailyActive();
        trackFirstVersion();
        try {
            DbHelper.clearAppData(this.appId);
            new Uploader(this.appId).upload();
        } catch (Exception e) {
            AnalyticsLogger.error(e.getMessage());
        }
    }

    public void userAdd(String json) {
        sendUserOpJson("user_add", json);
    }

    public void userSet(String json) {
        sendUserOpJson("user_set", json);
    }

    public void userSetOnce(String json) {
        sendUserOpJson("user_setonce", json);
    }

    /**
     * Drops the event when the agent is disabled, the name is empty or the name is disabled.
     * Otherwise the caller's properties are merged onto the base super properties and the event is
     * queued with key "event".
     */
    public void trackEventObject(String eventName, JSONObject jSONObject) {
        if (!isEnabled()) {
            AnalyticsLogger.info("app enable:" + isEnabled());
        } else if (StringUtil.isEmpty(eventName)) {
            AnalyticsLogger.info("eventName is NULL");
        } else {
            // Event names listed in disabledEvents are dropped.
            if (this.appState.disabledEvents.contains(eventName)) {
                AnalyticsLogger.info("disable event:" + eventName);
                return;
            }
            JSONObject properties = buildBaseProperties();
            try {
                // A merge failure is logged and the event is still queued with the base
                // properties.
                if (jSONObject != null) {
                    JsonUtil.merge(jSONObject, properties, TimeZone.getDefault());
                }
            } catch (Exception e) {
                AnalyticsLogger.info("mergeJSONObject" + e.getMessage());
            }
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.appId = this.appId;
            pendingEvent.key = "event";
            pendingEvent.eventName = eventName;
            pendingEvent.params = properties;
            enqueueEvent(pendingEvent);
        }
    }

    /**
     * Invalid or empty JSON still tracks the event, with only the base properties.
     */
    public void trackEventJson(String eventName, String json) {
        JSONObject jSONObject;
        if (StringUtil.isNotEmpty(json)) {
            try {
                jSONObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jSONObject = null;
            }
        } else {
            jSONObject = null;
        }
        trackEventObject(eventName, jSONObject);
    }

    public void trackEventMap(String eventName, Map map) {
        trackEventObject(eventName, map != null ? new JSONObject(map) : null);
    }

    /**
     * Reads the JSON stored under "__super_pros" joined to the app id with no separator. Missing
     * or unparsable data gives an empty object, and the per-instance lock serializes reads.
     */
    public JSONObject getSuperProperties() {
        synchronized (this.lock) {
            JSONObject jSONObject = new JSONObject();
            String string = CacheStore.getInstance().getString("__super_pros" + appId);
            if (string != null) {
                try {
                    return new JSONObject(string);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return jSONObject;
                }
            }
            return jSONObject;
        }
    }

    /**
     * Prefers the fid held in the session and falls back to the cached one. Returns null while
     * disabled.
     */
    public String getFid() {
        if (!isEnabled()) {
            return null;
        }
        if (StringUtil.isEmpty(AppSession.getInstance(appId).fidValue)) {
            return CacheStore.getInstance().getString("__fid_" + appId);
        }
        return AppSession.getInstance(appId).fidValue;
    }

    /**
     * True only after setup has finished and while this app's session status is 1.
     */
    boolean isEnabled() {
        return initialized && this.appState.status == 1;
    }
}
