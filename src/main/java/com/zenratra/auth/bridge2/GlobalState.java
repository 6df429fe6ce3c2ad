/*
 * A static facade whose methods each forward to one of five helper objects or report straight back
 * through CocosJsbBridge. initSdk must run first: it stores the AppActivity and builds the
 * ZeusBridge, ConfigTool, PointTool, ActivityTool and DataSyncTool that the forwarding methods
 * dereference, so any earlier call throws NullPointerException. The tools sit in static fields
 * shared across the whole process. The lifecycle hooks have empty bodies.
 */
package com.zenratra.auth.bridge2;

import android.app.Activity;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.bridge.ActivityTool;
import com.zenratra.auth.bridge.AdState;
import com.zenratra.auth.bridge.ConfigTool;
import com.zenratra.auth.bridge.DataSyncTool;
import com.zenratra.auth.bridge.PointTool;
import com.zenratra.auth.bridge.ZeusBridge;

public abstract class GlobalState {

    /**
     * The five tool fields stay null until initSdk assigns them, and they are replaced each time
     * initSdk runs.
     */
    private static ActivityTool activityTool;
    private static PointTool eventTool;
    private static DataSyncTool accountTool;

    private static ZeusBridge zeusBridge;
    private static ConfigTool configTool;

    /**
     * Set by initSdk before any tool is built, so the tools and other code can read the same
     * activity.
     */
    public static AppActivity activity;

    public static String appId;
    public static String channelId;

    public static boolean debugMode;

    /** The analytics fid, the order id sent with eas_iap, and whether an account is signed in. */
    public static String fid;
    public static String orderId;
    public static boolean loggedIn;

    /**
     * When true, initConfig and trackEvent return early without touching their tools; the other
     * forwarding methods ignore this flag.
     */
    private static boolean disabled;


    /**
     * Forwards to ZeusBridge with no arguments; this method adds no logic of its own.
     */
    public static void syncRanking() {
        zeusBridge.showLeisureGame();
    }

    public static void submitRankingScore(String data) {
        zeusBridge.checkSensitiveWords(data);
    }

    /** 设置需要初始化的名单 */
    public static void setConfigNames(String data) {
        configTool.setConfigNameList(data);
    }

    public static void setAccountUser(String data) {
        accountTool.setLoginDeviceId(data);
    }

    public static void updateRankList() {
        zeusBridge.showCdKeyCenter();
    }

    public static void showInterstitial(String data) {
        // Answers directly on the "showInters" channel with the LOAD code, without calling any
        // tool.
        CocosJsbBridge.backFunc("showInters", AdState.LOAD.code());

    }

    public static void loadRankList(String data) {
        zeusBridge.loadAndShowVideo(data);
    }

    public static void resetRank() {
        zeusBridge.startPlayingGame();
    }

    public static void setRankType(int data) {
        zeusBridge.startNewUserGuide(data);
    }

    public static void submitRankWithId(String data, String data2) {
        zeusBridge.trackLevelEvent(data, data2);
    }

    /**
     * The four activity methods below pass the raw JSON text to ActivityTool, which parses it and
     * replies asynchronously.
     */
    public static void commitActivityJson(String jsonData) {
        activityTool.commitActivityJson(jsonData);
    }

    public static void setRankLevel(int data) {
        zeusBridge.endUserGuide(data);
    }

    public static void fetchRankList() {
        zeusBridge.exitGame();
    }

    public static void fetchActivityRoomJson(String jsonData) {
        activityTool.fetchActivityRoomJson(jsonData);

    }

    public static void fetchRankingJson(String jsonData) {
        activityTool.fetchRankingJson(jsonData);

    }

    public static void joinActivityJson(String jsonData) {
        activityTool.joinActivityJson(jsonData);
    }

    public static void loginAccount() {
        accountTool.saveNow();
    }

    public static void startRank() {
        zeusBridge.sendChannelName();

    }

    public static void logoutAccount() {
        accountTool.fetchPlatformData();
    }

    public static void setRankKey(String data) {
        zeusBridge.sendSwitchState(data);
    }

    public static void pauseRank() {
        zeusBridge.sendStandardTime();
    }

    public static void resumeRank() {
        zeusBridge.sendHadVideo();
    }

    public static void setRankName(String data) {
        zeusBridge.setPlayingGame(data);
    }

    public static void initConfig() {
        // Skips cloud-config setup entirely while disabled, so ConfigTool is never started.
        if (disabled) return;

        configTool.initCloudConfig();
    }

    public static void initSdk(AppActivity activity) {
        Log.e("let-", "initSDKTool 初始化");
        // Stored first so the static reference is valid before the tool constructors run;
        // ActivityTool's constructor also configures the ranking agent as a side effect.
        GlobalState.activity = activity;

        zeusBridge = new ZeusBridge(activity);

        configTool = new ConfigTool(activity);

        eventTool = new PointTool(activity);

        activityTool = new ActivityTool(activity);

        // Calling initSdk again builds fresh tool instances and drops the old ones, which repeats
        // each constructor's setup.
        accountTool  = new DataSyncTool(activity);
    }

    public static void onStart() {
    }

    /** Called by PointTool once the analytics instance and its fid are ready. */
    public static void onAnalyticsReady() {
    }

    public static void onPause() {
    }

    public static void handleMessage(String data) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    ///////////////////////////////////////////////////////////
    ///////////////////////  Zeus Bridge  /////////////////////////
    ///////////////////////////////////////////////////////////


    public static void cancelRank() {
        // Forwards to ZeusBridge and reports nothing back itself.
        zeusBridge.showUserCenter();
    }

    public static void setRankUser(String data) {
        zeusBridge.propsConsume(data);
    }

    public static void setRankId(String data) {
        zeusBridge.propsGet(data);
    }

    public static void clearRank() {
        zeusBridge.gotoMarket();
    }

    ///////////////////////////////////////////////////////////
    ///////////////////////  Point Tool  /////////////////////////
    ///////////////////////////////////////////////////////////

    public static void trackEvent(String methodName, String content) {
        // Guarded by the same flag as initConfig, so events are dropped while disabled.
        if (disabled) return;

        eventTool.trackEvent(methodName, content);
    }

    public static void setAccountName(String data) {
        // The data string is passed to DataSyncTool.saveData unchanged.
        accountTool.saveData(data);
    }
}
