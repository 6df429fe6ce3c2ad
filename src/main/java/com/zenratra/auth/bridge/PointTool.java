package com.zenratra.auth.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.zenratra.auth.core.DataAgent;
import com.zenratra.auth.callback.InitCallback;
import com.zenratra.auth.bridge2.GlobalState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards analytics events from Cocos to DataAgent. Every entry point drops events until the init
 * callback has set pointInstance.
 */
public class PointTool{
    //有关java与Cocos接口，埋点功能的功能
    private static final String LOG_POINT = "=POINT=";

    /**
     * Static, so it is shared by all PointTool objects; null until the init callback's onSuccess runs.
     */
    public static DataAgent pointInstance;
    private AppActivity activity;

    public PointTool(AppActivity activity) {
        super();
        this.activity = activity;
        Log.e(LOG_POINT, "PointTool初始化:");
        // 设置日志开启
        DataAgent.setDebugMode(true);
        // 初始化日志埋点sdk
        DataAgent.init(this.activity,new InitCallback() {
            @Override
            public void onError(String msg) {
                Log.d(LOG_POINT, ">>> 初始化失败埋点");
            }
            @Override
            public void onSuccess() {
                Log.d(LOG_POINT, ">>> 初始化成功埋点实例");
                // 获取实例
                pointInstance = DataAgent.getInstanceById("YOUR_POINT_APP_ID");
                // 获取fid
                GlobalState.fid = DataAgent.getFidStatic();
                Log.d(LOG_POINT, ">>> 获取fid:" + GlobalState.fid);
                // Called only after fid is stored, so fid is already set when this runs.
                GlobalState.onAnalyticsReady();
            }
        });

    }

    /**
     * [方法标题:trackEvent]
     * [方法作用:处理记录事件]
     * @param methodName ：分发方法名
     * @param jsonData ：json参数
     */
    public void trackEvent(final String methodName,final String jsonData) {
        if (pointInstance == null) {
            Log.e(LOG_POINT, "没有埋点实例？");
            return;
        }
        // Three names go to user-property calls on the instance, and "eas_iap" gets the order id
        // added. Any other name is sent unchanged through the static trackEvent. methodName
        // must not be null.
        if (methodName.equals("runUserFirst")) {
            userFirst(jsonData);
            return;
        }
        if (methodName.equals("runUserInfo")) {
            userInfo(jsonData);
            return;
        }
        if (methodName.equals("runUserAdd")) {
            userAdd(jsonData);
            return;
        }
        // jsonData must be a JSON object, or the purchase event is dropped. put replaces any
        // eas_orderid the script sent.
        if (methodName.equals("eas_iap")) {
            //通用的游戏支付事件
            try {
                //先解析出json的数据，再进行加值
                JSONObject jsonObject = new JSONObject(jsonData);
                jsonObject.put("eas_orderid", GlobalState.orderId);
                Log.e(LOG_POINT,methodName + " 埋点支付 " + jsonObject.toString() + "");
                DataAgent.trackEvent(methodName,jsonObject.toString());
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        //其它子项
        Log.e(LOG_POINT,methodName + " 埋点 " + jsonData + "");
        DataAgent.trackEvent(methodName,jsonData);
    }

    /**
     * [方法标题:userAdd]
     * [方法作用:上报runUserAdd事件]
     * @param jsonData ：json参数
     */
    public void userAdd(final String jsonData) {
        // Public and callable directly, so the instance check is repeated here.
        String logMsg = "没有埋点实例？";
        if (pointInstance == null) {
            Log.e(LOG_POINT, logMsg);
            return;
        }
        pointInstance.userAdd(jsonData);
        logMsg = "runUserAdd=====" + jsonData + "";
        Log.e(LOG_POINT, logMsg);
    }

    /**
     * [方法标题:userFirst]
     * [方法作用:上报runUserFirst事件]
     * @param jsonData ：json参数
     */
    public void userFirst(final String jsonData) {
        String logMsg = "没有埋点实例？";
        if (pointInstance == null) {
            Log.e(LOG_POINT, logMsg);
            return;
        }
        pointInstance.userSetOnce(jsonData);
        logMsg = "runUserFirst=====" + jsonData + "";
        Log.e(LOG_POINT, logMsg);
    }

    /**
     * [方法标题:userInfo]
     * [方法作用:上报用户信息]
     * @param jsonData ：json参数
     */
    public void userInfo(final String jsonData) {
        String logMsg = "没有埋点实例？";
        if (pointInstance == null) {
            Log.e(LOG_POINT, logMsg);
            return;
        }
        // jsonData must not be null. An empty jsonData sends the app's version instead, if the
        // app's own package info can be read; otherwise nothing is tracked.
        if (jsonData.equals("")){
            try {
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                Map<String, Object> properties = new HashMap<>();
                properties.put("current_version", packageInfo.versionName);
                pointInstance.userSet(new JSONObject(properties).toString());
                Log.e(LOG_POINT, "runUserInfo=====" + properties + "");
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }else {
            pointInstance.userSet(jsonData);
        }
    }
}
