/*
 * Connects ConfigManager's remote configuration to the game script. initCloudConfig registers
 * listeners, enables auto-fetch and starts the manager, so each finished fetch is activated and
 * each activation re-sends the values. setConfigNameList supplies the key names to query.
 * refreshCloudConfig runs only after initialization and only with a non-empty base list, then
 * sends each found value to the script on the "cloudCnf" channel as "key#value". Names set before
 * initialization are queried once init completes, and names set after it trigger their own
 * refresh.
 */
package com.zenratra.auth.bridge;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.config.ConfigManager;
import com.zenratra.auth.config.ConfigOptions;
import com.zenratra.auth.listener.ConfigFetchListener;
import com.zenratra.auth.listener.ConfigUpdateListener;
import com.zenratra.auth.settings.SdkSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

// 桥接 云控配置
public class ConfigTool {

    private AppActivity activity;

    public ConfigTool(AppActivity context) {
        activity = context;
    }

    // 回调到js：key#value
    private void notifyCloudConfig(String key, String value) {
        // For example, key "cheat" with value "1" sends "cheat#1". There is no escaping, so a '#'
        // inside the key would be ambiguous for the receiver.
        CocosJsbBridge.backFunc("cloudCnf", key + "#" + value);
    }

    // 读取单个云控配置（优先ab测试值）并回调到js
    private void fetchCloudConfig(String key) {
        // The A/B value, with default "none", is checked first; only when it is missing does the
        // ordinary value apply.
        String value = Objects.toString(ConfigManager.getInstance().getAbValue(key, "none"), null);
        if (value != null && !"none".equals(value) && !"{}".equals(value)) {
            Log.i(TAG, "云控配置 ab测试 存在:" + key + "   value= " + value);
        } else{
            // A null from getValue ends the lookup with just a log line, so the script gets no
            // message for that key at all, rather than an empty value.
            value = ConfigManager.getInstance().getValue(key);
            if (value == null) {
                Log.i(TAG, "云控配置 失败:" + key);
                return;
            } else {
                Log.i(TAG, "云控配置 存在:" + key + "   value= " + value);
            }
        }
        //写入js文件
        notifyCloudConfig(key, value);
    }

    //////////////////////  sdk 相关  //////////////////////////////////

    public void initCloudConfig() {
        Log.i(TAG, "初始化进入");


        //基础设置
        //SDK 调试模式

        SdkSettings.setDebug(true);

        // Options are built and applied before listeners are attached and before start, so the
        // manager starts with developer mode off.
        ConfigOptions configOptions = new ConfigOptions.Builder().setDeveloperMode(false).build();

        //获取单例对象
        //设置基础配置
        ConfigManager.getInstance().setOptions(configOptions);

        //设置拉取状态监听
        ConfigFetchListener configFetchListener = new ConfigFetchListener() {
            // Each activation re-sends every configured key, so the script can receive the same
            // key many times over a session.
            @Override
            public void onActiveComplete() {
                //激活监听回调
                Log.i(TAG, "云控配置有更新 onActiveComplete = ");

                refreshCloudConfig();
            }

            // Each fetch is activated immediately, which in turn leads to onActiveComplete and a
            // refresh.
            @Override
            public void onFetchComplete() {
                //手动激活监听回调
                Log.i(TAG, "手动激活成功onFetchComplete");
                //激活云控配置信息
                ConfigManager.getInstance().activate();
            }
        };
        ConfigManager.getInstance().setFetchListener(configFetchListener);
        // Auto-fetch is enabled before start, so fetches can begin as soon as the manager starts.
        ConfigManager.getInstance().setAutoFetch(true);

        //设置激活监听
        ConfigUpdateListener configUpdateListener = new ConfigUpdateListener() {
            @Override
            public void onAbTestUpdate() {
                Log.d(TAG, ">>> 当前ab测试实验变量有更新");
            }
        };
        ConfigManager.getInstance().setUpdateListener(configUpdateListener);
        ConfigManager.getInstance().start(activity);
        // Set before the immediate refresh; otherwise that refresh, and any earlier
        // setConfigNameList call, would be dropped by the guard.
        isInitialized = true;

        refreshCloudConfig();
    }

    // 刷新接口数据
    private void refreshCloudConfig() {
        // Drops refreshes from setConfigNameList made before initCloudConfig; those names are
        // queried by the refresh at the end of init.
        if (!isInitialized) {
            Log.e(TAG, "还没有初始化");
            return;
        }

        Log.e(TAG, "刷新游戏的云控参数");

        // An empty base list skips everything, including the map, repay, first_pass and cheat
        // keys.
        if (baseList.length > 0) {
            for (int i = 0; i < baseList.length; i++) {
                fetchCloudConfig(baseList[i]);
            }

            // Queries every prefix joined with every suffix. For example, map ["m1", "m2"] with
            // mapCnf ["_a", "_b"] yields four keys, m1_a, m1_b, m2_a and m2_b; an empty list on
            // either side yields none.
            for (int i = 0; i < mapPrefixList.length; i++) {
                for (int j = 0; j < mapSuffixList.length; j++) {
                    fetchCloudConfig(mapPrefixList[i] + mapSuffixList[j]);
                }
            }

            // Always queries the fixed keys repay_1 through repay_50 inclusive, whatever the name
            // lists contain.
            for (int i = 1; i <= 50; i++) {
                fetchCloudConfig("repay_" + i);
            }

            fetchCloudConfig("first_pass");
            fetchCloudConfig("cheat");
        }
    }

    private static final String TAG = "=ConfigTool=";

    /**
     * The lists start empty, so a refresh before setConfigNameList sends nothing.
     */
    private String[] baseList = new String[0];
    private String[] mapPrefixList = new String[0];
    private String[] mapSuffixList = new String[0];
    private boolean isInitialized = false;

    public void setConfigNameList(String data) {
        try {
            Log.i(TAG, "设置配置名称列表:" + data);
            JSONObject rootData = new JSONObject(data);

            // getString throws when base, map or mapCnf is missing, so a request without any one
            // of them leaves all three lists unchanged.
            System.out.println("ConfigTool 准备sdk base: " + rootData.getString("base"));
            System.out.println("ConfigTool 准备sdk map: " + rootData.getString("map"));
            System.out.println("ConfigTool 准备sdk mapCnf: " + rootData.getString("mapCnf"));


            // The lists are replaced one at a time; if a later key holds a non-array value, the
            // earlier lists are already updated when the exception escapes.
            baseList = toStringArray(rootData.getJSONArray("base"));
            mapPrefixList = toStringArray(rootData.getJSONArray("map"));
            mapSuffixList = toStringArray(rootData.getJSONArray("mapCnf"));

            System.out.println("ConfigTool22 准备sdk base: " + baseList);
            System.out.println("ConfigTool 22准备sdk map: " + mapPrefixList);
            System.out.println("ConfigTool2 准备sdk mapCnf: " + mapSuffixList);

            // Re-queries with the new names only once initCloudConfig has run; before that, the
            // guard returns immediately.
            refreshCloudConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies elements in order into an array of the same length; any element that getString
     * rejects aborts the whole copy with JSONException.
     */
    private static String[] toStringArray(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }

        return result;
    }
}
