/*
 * A process-wide configuration singleton. init fills device and app fields and copies stored
 * values into per-app keys, and static fields carry limits, intervals and endpoint URLs that other
 * classes read, such as fileCacheOnly in AppSession.
 */
package com.zenratra.auth.core;

import android.content.Context;

import com.zenratra.auth.net.CacheStore;
import com.zenratra.auth.net.DeviceInfo;
import com.zenratra.auth.net.SdkInfo;
import com.zenratra.auth.net.StringUtil;
import com.zenratra.auth.util.AppMetaData;

import java.util.List;

public class SdkConfig {
    private static SdkConfig instance;

    public static long lastReportTime;
    public static int failCount;

    public int sdkType = 1;
    public String osVersion = "";
    public String appVersion = "";
    public String packageName = "";
    public String did = "";
    public String manufacturer = "";
    public String model = "";
    public String deviceType = "";
    public String screenHeight = "";
    public String screenWidth = "";
    public String language = "";
    public String sdkVersion = "";
    public String geoCountry = "";
    public String appStore = "";

    public boolean inland = false;
    public String appId;

    public List testDevices = null;
    public static int maxEventCount = 10000; //默认1w条
    public static int batchSize = 50;

    /**
     * Default of 25, replaced in init by the stored "__gap_v" value, which also falls back to 25.
     */
    public static int gapSeconds = 25;

    /** 默认 30 天（毫秒） */
    public static long retentionMillis = 2592000000L;

    /**
     * When true, AppSession skips the CacheStore read of the first start time and relies on
     * FileCache.
     */
    public static boolean fileCacheOnly = false;

    public String timeZone = "";

    public int environment = 1;

    public static String trackUrl = Endpoints.trackUrlsGlobal[0];
    public static String trackUrlCn = Endpoints.trackUrlsCn[0];
    public static String trackV2Url = Endpoints.trackV2Urls[0];

    /**
     * Created lazily on the first call, with no locking.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    private SdkConfig() {

    }


    /**
     * Until this runs, the string fields hold "" and environment holds 1. Reading appId here means
     * that a null appId yields keys ending in "null" through string concatenation.
     */
    public void init(Context context){
        this.osVersion = DeviceInfo.getOsVersion();
        this.appVersion = DeviceInfo.getVersionName(context);
        this.sdkVersion = "5.0.38";
        this.packageName = context.getPackageName();
        this.manufacturer = DeviceInfo.getManufacturer();
        this.model = DeviceInfo.getModel();
        this.language = DeviceInfo.getLanguage() ;
        this.timeZone = SdkInfo.getTimeZoneId();
        this.deviceType = DeviceInfo.isTablet(context) ? "pad":"phone";
        this.appStore = AppMetaData.getMetaData(context,"APP_STORE");
        // parseBoolean returns true only for "true" in any letter case, so a missing or other
        // value gives false.
        this.inland = Boolean.parseBoolean(AppMetaData.getMetaData(context, "APP_INLAND"));
        // Element 0 is used as the width and element 1 as the height.
        int size[] = DeviceInfo.getScreenSize(context);
        this.screenWidth = String.valueOf(size[0]) ;
        this.screenHeight = String.valueOf(size[1]) ;
        // The flag is inverted: 0 when DeviceInfo.isDebuggable is true, 1 otherwise.
        this.environment = DeviceInfo.isDebuggable(context) ? 0 : 1;

        // Tries three keys in turn, and each later key is read only when StringUtil.isEmpty
        // accepts the value found so far.
        this.geoCountry = CacheStore.getInstance().getString("geo_cty");

        if(StringUtil.isEmpty(this.geoCountry)){
            this.geoCountry = CacheStore.getInstance().getString("_geo_cty");
        }

        if(StringUtil.isEmpty(this.geoCountry)){
            this.geoCountry = CacheStore.getInstance().getString("__reg_reo_count");
        }
        this.gapSeconds = CacheStore.getInt("__gap_v",25);
        // Migration: the per-app key is read first and takes the shared "__lifetime_session_id"
        // value only while the per-app key is 0 and the shared value is positive. For example,
        // with appId "a1", the shared value 7 and no per-app value, the key
        // "user__lifetime_session_id" + "a1" is set to 7.
        String userKey = "user__lifetime_session_id"+this.appId;
        long userLifetimeId = CacheStore.getInstance().getLong(userKey,0);
        if(userLifetimeId == 0){
            long lifetimeId = CacheStore.getInstance().getLong("__lifetime_session_id",0);
            if(lifetimeId > 0){
                CacheStore.getInstance().putLong(userKey,lifetimeId);
            }
        }

        // Same copy-once rule for the event key, but it is seeded from "user_lifetime_session_id".
        String eventKey = "event__lifetime_session_id"+this.appId;
        long eventLifetimeId = CacheStore.getInstance().getLong(eventKey,0);

        if(eventLifetimeId == 0){
            long lifetimeId = CacheStore.getInstance().getLong("user_lifetime_session_id",0);
            if(lifetimeId > 0){
                CacheStore.getInstance().putLong(eventKey,lifetimeId);
            }
        }

        // Only written when StringUtil.isEmpty accepts the stored value, so a version already on record
        // is kept.
        if(StringUtil.isEmpty(CacheStore.getInstance().getString("eas_sdk_version"))){
            CacheStore.getInstance().putString("eas_sdk_version",sdkVersion);
        }

    }

}
