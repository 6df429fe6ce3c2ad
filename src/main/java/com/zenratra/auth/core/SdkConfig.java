package com.zenratra.auth.core;

import android.content.Context;

import com.zenratra.auth.net.CacheStore;
import com.zenratra.auth.net.DeviceInfo;
import com.zenratra.auth.net.SdkInfo;
import com.zenratra.auth.net.StringUtil;

import java.util.List;

/**
 * Shared configuration object; device and app fields stay empty strings until init runs.
 */
public class SdkConfig {
    private static SdkConfig instance;

    public static long lastReportTime;
    public static int failCount;

    public int sdkType = 1;
    public String deviceBrand = "";
    public String deviceId = "";
    public String packageName = "";
    public String sdkName = "";
    public String osVersion = "";
    public String networkType = "";
    public String deviceType = "";
    public String screenHeight = "";
    public String screenWidth = "";
    public String language = "";
    public String sdkVersion = "";
    public String geoCountry = "";
    public String appStore = "";

    public boolean inland = false;
    public String appId;

    public List pendingReports = null;
    public static int maxEventCount = 10000; //默认1w条
    public static int batchSize = 50;

    public static int gapSeconds = 25;

    /** 默认 30 天（毫秒） */
    public static long retentionMillis = 2592000000L;

    public static boolean fileCacheOnly = false;

    public String sdkChannel = "";

    public int networkFlag = 1;

    /**
     * Each defaults to the first entry of its Endpoints list.
     */
    public static String trackUrl = Endpoints.trackUrlsGlobal[0];
    public static String trackUrlCn = Endpoints.trackUrlsCn[0];
    public static String trackV2Url = Endpoints.trackV2Urls[0];

    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    private SdkConfig() {

    }


    public void init(Context context){
        this.deviceBrand = DeviceInfo.j();
        this.deviceId = DeviceInfo.a(context);
        this.sdkVersion = "5.0.38";
        this.packageName = context.getPackageName();
        this.osVersion = DeviceInfo.e();
        this.networkType = DeviceInfo.g();
        this.language = DeviceInfo.d() ;
        this.sdkChannel = SdkInfo.j();
        this.deviceType = DeviceInfo.k(context) ? "pad":"phone";
        this.appStore = DeviceInfo.f(context,"APP_STORE");
        this.inland = DeviceInfo.b(context, "APP_INLAND");
        // Index 0 is stored as the width and index 1 as the height, so the array needs at least
        // two entries.
        int size[] = DeviceInfo.c(context);
        this.screenWidth = String.valueOf(size[0]) ;
        this.screenHeight = String.valueOf(size[1]) ;
        // The flag is inverted: 0 when DeviceInfo.l is true, 1 otherwise.
        this.networkFlag = DeviceInfo.l(context) ? 0 : 1;

        this.geoCountry = CacheStore.a().i("geo_cty");

        if(StringUtil.a(this.geoCountry)){
            this.geoCountry = CacheStore.a().i("_geo_cty");
        }

        this.geoCountry = CacheStore.a().i("__reg_reo_count");
        this.gapSeconds = CacheStore.a().e("__gap_v",25);
        // appId is appended directly to the key, so it must be set before init. The per-app id is
        // seeded from the global one only when it is 0 and the global one is positive, so an
        // existing per-app id is never replaced.
        String key = "user__lifetime_session_id"+this.appId;
        long userLifetimeId = CacheStore.a().f(key,0);
        if(userLifetimeId == 0){
            long lifetimeId = CacheStore.a().f("__lifetime_session_id",0);
            if(lifetimeId > 0){
                CacheStore.a().m(key,lifetimeId);
            }
        }

        // Same seeding rule for the event id, taken from "user_lifetime_session_id".
        String key1 = "event__lifetime_session_id"+this.appId;
        long lifetimeId = CacheStore.a().f(key1,0);

        if(lifetimeId == 0){
            long userLifetimeId1 = CacheStore.a().f("user_lifetime_session_id",0);
            if(userLifetimeId1 > 0){
                CacheStore.a().m(key1,userLifetimeId1);
            }
        }

        // Only written when StringUtil.a accepts the stored value, so a version already on record
        // is kept.
        if(StringUtil.a(CacheStore.a().i("eas_sdk_version"))){
            CacheStore.a().p("eas_sdk_version",sdkVersion);
        }

    }

}
