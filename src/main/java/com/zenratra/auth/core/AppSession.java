/*
 * Holds per-app session state that is loaded from persistent storage the first time an appId is
 * requested. getInstance keeps one instance per appId in a static map and creates it under a lock.
 * The constructor reads the bundle id, fid, active days and first start time from CacheStore. It
 * then reconciles the first start time with FileCache, so that whichever of the two stores holds a
 * value fills in the other one.
 */
package com.zenratra.auth.core;

import com.zenratra.auth.log.AnalyticsLogger;
import com.zenratra.auth.net.CacheStore;
import com.zenratra.auth.net.FileCache;
import com.zenratra.auth.net.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSession {
    /**
     * Registry keyed by appId and locked by getInstance; an instance built directly with the
     * constructor is never added to it.
     */
    private static final Map sessions = new HashMap();

    public String appId;
    public int status = 1;
    public List disabledEvents = new ArrayList(0);
    public Map properties = new HashMap(3);
    public int activeDays;
    public long firstStartTime;
    public String bundleId = "";
    public String fidValue = "";

    public AppSession(String appId) {
        this.appId = appId;
        this.bundleId = CacheStore.getInstance().getString("__bid_"+appId);

        // When StringUtil.isEmpty accepts the per-app value, the shared "__fid" key is read instead, so
        // apps without their own fid share one.
        if(StringUtil.isEmpty(CacheStore.getInstance().getString("__fid_"+appId))){
            this.fidValue = CacheStore.getInstance().getString("__fid");
        }else{
            this.fidValue = CacheStore.getInstance().getString("__fid_"+appId);
        }

        // Falls back to 0 when the store has no value under this key.
        this.activeDays = CacheStore.getInt("activite_days_"+appId,0);
        // When fileCacheOnly is set, the store read is skipped, so firstStartTime stays 0 and the
        // file cache below decides its value.
        if(!SdkConfig.fileCacheOnly){
            firstStartTime = CacheStore.getInstance().getLong("__first_start_time_"+appId,0);
        }

        // Zero means no value came from the store, so the file copy is adopted. For example, if
        // the file holds "123", then firstStartTime becomes 123. Text that is not numeric makes
        // Long.parseLong throw NumberFormatException out of the constructor.
        if(this.firstStartTime == 0){
            String firstStartTime = FileCache.readString("__first_start_time_"+appId);
            if(firstStartTime != null){
                this.firstStartTime = Long.parseLong(firstStartTime);
                AnalyticsLogger.debug("\u5f53\u524d\u6587\u4ef6\u7f13\u5b58\u7684\u7b2c\u4e00\u6b21\u542f\u52a8\u65f6\u95f4\u4e3a0\uff0c\u6570\u636e\u5e93\u7f13\u5b58\u7684\u65f6\u95f4\u4e0d\u4e3a\u7a7a \u76f4\u63a5\u4f7f\u7528"+this.firstStartTime);
            }
        }else{
            // The store has a value, and the file copy is written only when the file has none; an
            // existing file value is left unchanged even if it differs.
            String cacheFirstStartTime = FileCache.readString("__first_start_time_"+appId);
            if(cacheFirstStartTime == null){
                AnalyticsLogger.debug("\u5f53\u524d\u6587\u4ef6\u7f13\u5b58\u7684\u7b2c\u4e00\u6b21\u542f\u52a8\u65f6\u95f4\u4e0d\u662f0\uff0c\u6570\u636e\u5e93\u7f13\u5b58\u7684\u65f6\u95f4\u4e5f\u4e3a\u7a7a\uff0c\u9700\u8981\u8fdb\u884c\u5907\u4efd\u5230\u6570\u636e\u5e93\u7f13\u5b58");
                FileCache.writeString("__first_start_time_"+appId, String.valueOf(this.firstStartTime));
            }
        }

    }

    /**
     * The check and the insert run under one lock, so concurrent callers asking for the same appId
     * get the same instance. A null appId is accepted as a HashMap key.
     */
    public static AppSession getInstance(String appId) {
        synchronized (sessions) {
            AppSession session = (AppSession)sessions.get(appId);
            if (session == null) {
                session = new AppSession(appId);
                sessions.put(appId, session);
            }
            return session;
        }
    }
}
