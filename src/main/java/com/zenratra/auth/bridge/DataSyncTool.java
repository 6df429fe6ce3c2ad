/*
 * Keeps the game's save string under the storage key a0 and brings it in line with the cloud
 * archive before handing it to the game script. setLoginDeviceId logs in the stored account or
 * registers a device-based one, records userId and userType, and starts syncCloudArchive. The
 * sync's callbacks call markReady, which answers a fetch that arrived early. fetchPlatformData
 * answers getPlatformData through CocosJsbBridge at once when ready; otherwise it marks the fetch
 * as pending and starts a sync, and a login, registration or missing-userId failure answers it
 * with an empty string.
 */
package com.zenratra.auth.bridge;

import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.callback.LoginCallback;
import com.zenratra.auth.callback.RegisterCallback;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.auth.api.ResultListener;
import com.zenratra.auth.api.StorageCallback;
import com.zenratra.auth.api.StorageFacade;
import com.zenratra.storage.model.GameStorage;

public class DataSyncTool {
    //游戏本地存档同步到服务端云存档功能

    private static final String LOG_DATA = "=DATA=";

    /**
     * Set once a sync has finished, even when it failed, and never reset, so later fetches read
     * the stored string without syncing again.
     */
    private boolean ready = false;
    /**
     * True while the game script waits on getPlatformData; cleared whenever that answer is sent.
     */
    private boolean pendingFetch = false;
    /**
     * Both are set only by the login or registration success callbacks in setLoginDeviceId;
     * syncing and saveNow use them.
     */
    private String userId;
    private int userType;
    private AppActivity activity;

    public DataSyncTool(AppActivity activity) {
        super();
        this.activity = activity;
        Log.e(LOG_DATA,  "DataTool:");

        //设置日志开关
        Logger.setLogEnabled(true);
        AuthManager.setMoveEnabled(false);

        StorageFacade.setOpenCloudArchive(false);
        StorageFacade.init(this.activity.getApplication());
        // userId is still null here, so a sync started from the constructor only logs and returns;
        // no fetch can be pending yet.
        if (StorageFacade.isCloudArchiveOpen()) {
            syncCloudArchive();
        }
    }

    /**
     * Called from every sync outcome; if a fetch is waiting, re-running fetchPlatformData now
     * takes the ready branch and sends the stored data.
     */
    private void markReady() {
        this.ready = true;
        if (pendingFetch) {
            fetchPlatformData();
        }
    }

    /**
     * Answers a waiting fetch with an empty string so the game is not left waiting, and clears it
     * so a later markReady or failure does not answer it again. ready stays false, so the next
     * fetch tries the sync again.
     */
    private void returnEmptyData() {
        if (pendingFetch) {
            CocosJsbBridge.backFunc("getPlatformData","");
            pendingFetch = false;
        }
    }

    private void syncCloudArchive() {
        // Without an account the archive is not loaded, so a waiting fetch gets an empty answer
        // and ready stays false.
        if (this.userId == null || this.userId.trim().isEmpty()) {
            //说明还没有进行用户id注册，那么这时候去要存档可能会出错吧
            Log.e(LOG_DATA, "同步云端存档,没有userid？");
            returnEmptyData();
            return;
        }
        StorageFacade.loadData(this.userId,this.userType, new StorageCallback() {
            @Override
            public void onMerge(int method, GameStorage localStorage, GameStorage cloudStorage) {
                Log.d(LOG_DATA,"比较本地与云端存档数据成功:" + method);
                Log.d(LOG_DATA,"本地存档数据:" + localStorage);
                Log.d(LOG_DATA,"云端存档数据:" + cloudStorage);
                // For method 2 the cloud copy goes to saveGameStorage and readiness waits for that
                // save to report either result; any other method marks ready at once.
                if (method == 2) {
                    StorageFacade.saveGameStorage(cloudStorage, new ResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            Log.e(LOG_DATA,"同步云端存档，选择存档后，onSavedFailed，code:" + code + " " + msg);
                            markReady();
                        }
                        @Override
                        public void onComplete() {
                            Log.e(LOG_DATA,"同步云端存档，选择存档后，onSavedSuccess");
                            markReady();
                        }
                    });
                }else
                    markReady();
            }

            @Override
            public void onError(int code, String s) {
                Log.e(LOG_DATA,"同步云端存档，onSyncFailed code:" + code + " " + s);
                // A failed sync still marks ready, so the waiting fetch is answered with whatever
                // is stored under a0.
                markReady();
            }
        });
    }

    /**
     * [获取方法:saveNow]
     * [方法作用:立马保存存档数据到服务端云存档]
     */
    public void saveNow() {
        if (!StorageFacade.isCloudArchiveOpen()) {
            StorageFacade.setCloudArchiveOpen(true);
        }
        // Uses the userId and userType from the last successful login or registration.
        StorageFacade.saveData(this.userId, this.userType,new ResultListener() {
            @Override
            public void onResult(int code, String msg) {
                Log.e(LOG_DATA,"玩家主动触发立马保存，失败 onSavedFailed，code:" + code + " " + msg);
            }
            @Override
            public void onComplete() {
                Log.e(LOG_DATA,"玩家主动触发立马保存，成功 onSavedSuccess");
            }
        });
    }

    /**
     * [获取方法:getData]
     * [方法作用:cocos调用获取本地存档数据]
     */
    public void fetchPlatformData() {
        if (!ready) {
            pendingFetch = true;
            syncCloudArchive();
            return;
        }

        // a0 is the same key saveData writes.
        String gameDataString = StorageFacade.getString("a0");
        Log.e(LOG_DATA,"getData" + "获取平台保存的数据：" + gameDataString);
        // An empty or null value is only logged; it is still sent to the game.
        if (gameDataString == null || gameDataString.trim().isEmpty()){
            Log.e(LOG_DATA,"获取存档失败");
        }
        CocosJsbBridge.backFunc("getPlatformData", gameDataString);
        pendingFetch = false;
    }

    /**
     * [方法标题:saveData]
     * [方法作用:保存游戏存档数据]
     * ["@param" content:存档值]
     */
    public void saveData(String content) {
        if (!StorageFacade.isCloudArchiveOpen()) {
            StorageFacade.setCloudArchiveOpen(true);
        }

        StorageFacade.putValue("a0", content);
        Log.d(LOG_DATA,"存档，" + "saveData");
    }

    /**
     * [方法标题:setLoginDeviceId]
     * [方法作用:设置设备id]
     * ["@param" deviceId:设备唯一码]
     */
    public void setLoginDeviceId(String deviceId){
        Log.d(LOG_DATA, deviceId);
        // A missing device id stops here without answering a waiting fetch.
        if (deviceId == null || TextUtils.isEmpty(deviceId)) {
            Log.e(LOG_DATA, "setLoginDeviceId 设备唯一编码标记错误");
            Log.e(LOG_DATA, deviceId);
            return;
        }
        //检验是否有本地
        AccountInfo currentUser = AuthManager.getCurrentUser();
        // An account already held by AuthManager is logged in by its user id; the device id is
        // only used to build a new account id.
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserId())) {
            AuthManager.loginWithSocialId(currentUser.getUserId(), new LoginCallback() {
                @Override
                public void onFailed(int i, String s) {
                    Log.e(LOG_DATA, "登录onFailed:" + currentUser.getUserId());
                    returnEmptyData();
                }

                @Override
                public void onSuccess() {
                    Log.d(LOG_DATA, "登录成功onSuccess:" + currentUser.getUserId());
                    userId = currentUser.getUserId();
                    userType = currentUser.getUserStatus();
                    GlobalState.loggedIn = true;
                    syncCloudArchive();
                }
            });
        } else {
            // The id is padded and cut to exactly 33 characters: a 16-character id gets the
            // 22-character suffix, making 38, and is then cut to 33; a 40-character id is cut to
            // its first 33, and one of exactly 33 is kept as is.
            String createUserid = deviceId;
            if (createUserid.length() < 33) {
                createUserid += ".com.example.nurserush";
            }
            if (createUserid.length() > 33) {
                createUserid = createUserid.substring(0, 33);
            }
            //本地没有user，进行设备注册
            Log.d(LOG_DATA, "createUserid注册:" + createUserid);
            AuthManager.registerDeviceWithMigration(createUserid, "us", new RegisterCallback() {
                @Override
                public void onSuccess(AccountInfo userInfo) {
                    Log.d(LOG_DATA, "设备注册成功:" + userInfo.toString());
                    Log.d(LOG_DATA, "设备注册成功getUserid:" + userInfo.getUserId().toString());
                    userId = userInfo.getUserId();
                    userType = userInfo.getUserStatus();
                    GlobalState.loggedIn = true;
                    syncCloudArchive();
                }

                @Override
                public void onFailed(int i, String s) {
                    Log.e(LOG_DATA, "设备注册onFailed，code:"+i+" "+ s);
                    returnEmptyData();
                }
            });
        }

    }
}
