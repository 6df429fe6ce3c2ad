/*
 * Keeps one process-wide game save in memory, writes it to a local cache through StorageHelper on
 * a thread pool, and uploads or downloads it through ArchiveSync. init must run first: it prepares
 * AuthManager and the helpers, saves on going to background, reloads on user changes and loads the
 * cached save. syncCompareStorage compares the cloud save time with the local one and reports a
 * result code through StorageCallback.onMerge, after which setStorageWithId applies the chosen
 * copy. The three saving flags each allow only one write of their kind at a time; each is cleared
 * from the callbacks of the asynchronous write it guards.
 */
package com.zenratra.auth.storage;

import android.app.Application;
import android.text.TextUtils;

import com.zenratra.auth.api.EventListener;
import com.zenratra.auth.api.ResultListener;
import com.zenratra.auth.api.StorageCallback;
import com.zenratra.auth.api.StorageListenerBase;
import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.api2.OnUserChangedListener;
import com.zenratra.auth.executor.ThreadPool;
import com.zenratra.auth.lifecycle.AppLifecycle;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.storage.model.GameStorage;

import java.util.HashMap;

public class StorageManager {
    /**
     * String.matches tests the whole string, so exactly two characters pass: "a1" and "Z9" match,
     * "ab", "1a" and "a12" do not.
     */
    public final String keyPattern = "[a-zA-Z][0-9]";//存档key格式：第一位为字母，第二位为数字
    /**
     * Cleared by loadStorage; set true by syncCompareStorage for codes 0, 1 and 3, and by
     * setStorageWithId.
     */
    public boolean cloudSynced = false;//是否已同步云存档

    //本地存档绑定的默认userid
    public String defaultUserId = "userid_default";
    /**
     * Null until loadStorage runs; getAllCachedStorages and setStorageWithId only assign non-null
     * values, and setArchive creates one if it is still null.
     */
    public GameStorage storage;
    public StorageCallback syncListener = null;
    /**
     * Read on every ApiUrls.buildUrl call, and copied into AuthManager once in init.
     */
    public boolean domesticEnabled = false;

    public boolean dirty = false;

    /**
     * Guards the cache write started by setArchive; set before queuing and cleared in either
     * callback of that write.
     */
    public boolean savingArchive = false;
    /**
     * Guards the cache write started by saveArchive, with the same set-before, clear-in-callback
     * rule.
     */
    public boolean savingLocal = false;
    /**
     * Guards the upload in saveToCloud; while true, further uploads are refused with code 8808.
     */
    public boolean savingCloud = false;

    public boolean pendingReset = false;


    /**
     * The JVM initializes the holder class once, on first use of getInstance, so every caller
     * shares the same instance.
     */
    public abstract static class InstanceHolder {
        public static final StorageManager instance = new StorageManager();

        public static StorageManager get() {
            return instance;
        }
    }

    public static StorageManager getInstance() {
        return InstanceHolder.get();
    }

    public GameStorage getGameStorage() {
        return storage;
    }

    /**
     * @param application SDK所在的应用程序
     * @param applicationId 应用程序ID
     */
    public void init(final Application application, final int applicationId) {
        Logger.debug("[Acme_AcmeAuth] onApploctionCreated20231116");

        // Checked before any helper receives the application.
        if (application == null) {
            throw new RuntimeException("Application is null!");
        }

        //进行基础操作初始化
        AuthManager.setMoveEnabled(domesticEnabled);
        // AuthManager gets the domestic flag as it is now; a later setDomesticEnabled changes only
        // this class's field.
        AuthManager.onApplicationCreated(application);
        StorageHelper.init(application);
        ArchiveSync.init(application);

        //APP生命周期监听
        AppLifecycle.getInstance().addListener(new AppLifecycle.ForegroundListener() {
            @Override
            public void onBackground() {//切换到后台
                if (Logger.isEnabled())
                    Logger.debug("Acme_Storage_[foreToBackground] ");
                // On background, the cache is written only when cloud sync is enabled and some
                // archives have changed.
                StorageManager.this.saveIfChanged();
            }

        });
        Logger.debug("TEST--Acme_Storage_[addAuthStateChangedListener] ");
        // Every user change reloads the save from the defaultUserId cache. That cache key is the
        // same for every user, so the reset below is what marks the loaded data as unsynced.
        AuthManager.addUserChangedListener(new OnUserChangedListener() {

            @Override
            public void onUserChanged(AccountInfo oldAccountInfo, AccountInfo newAccountInfo) {
                Logger.debug("TEST--Acme_Storage_[AuthStateListener]");
                //重新加载存档
                loadStorage();

                boolean isLogout = newAccountInfo == null;//退出
                if (isLogout) {//退出登录
                    if (Logger.isEnabled())
                        Logger.debug("Acme_Storage_[AuthStateListener] user logout");
                }

                // Counts as a switch only when both accounts exist and the new id is non-empty and
                // differs. "u1"→"u2" is a switch; a first login (old null) is neither a switch nor
                // a logout, so it reloads without resetting.
                boolean isSwitchOtherAcc = oldAccountInfo != null && newAccountInfo != null
                    && !TextUtils.isEmpty(newAccountInfo.getUserId()) && !newAccountInfo.getUserId().equals(oldAccountInfo.getUserId());
                if (isSwitchOtherAcc) {//切换用户
                    if (Logger.isEnabled())
                        Logger.debug("Acme_Storage_[AuthStateListener] user login other account");
                }


                // After the reset the local time is 0, so the next syncCompareStorage treats any
                // cloud save with a nonzero time as newer and downloads it.
                if (isLogout || isSwitchOtherAcc) {//切换用户/退出登录，重置本地存档同步标志
                    resetStorageState();
                }

            }
        });

        //首次本地加载存档
        loadStorage();


    }

    /**
     * 重置本地存档同步状态
     */
    public final void resetStorageState() {
        // Called on logout or account switch, when the cloud has no save but local data exists,
        // and before pushing a user-chosen local save. The cache write below is queued with no
        // listener, even when storage is null.
        if (Logger.isEnabled())
            Logger.debug("Acme_Storage_[resetStorageState2Chanded] 重置本地存档同步状态");
        if (storage != null) {
            storage.resetStorageState2Chanded();
            //将time置为0
            storage.updateStorageTime(0L);
            if (Logger.isEnabled())
                Logger.debug("updateStorageTime 重置本地存档时间为0");
        } else {
            if (Logger.isEnabled())
                Logger.debug("重置本地存档同步状态，本地存档为空");
        }
        //保存
        saveAllCachedStorages(storage, null);
    }

    public static boolean isValidUserId(String userId) {
        // Requires exactly three characters not starting with "x": "abc" gives true, "xab" and
        // "ab" give false; a null argument throws from length().
        return userId.length() == 3 && !userId.startsWith("x");
    }

    /**
     * Writes only to the local cache, never to the cloud. Returns false when a previous write is
     * still running or nothing changed; true means a write was handed to saveAllCachedStorages,
     * whose callbacks only clear savingLocal. Requires storage to be non-null.
     */
    public boolean saveArchive() {

        if (savingLocal) {
            if (Logger.isEnabled())
                Logger.warn("Acme_Storage_[saveArchive] 保存存档到本地文件 Failed. Processing, please saveArchive again later");
            return false;
        }
        HashMap<String, String> changedArchives = storage.getChangedArchives();
        if (changedArchives == null || changedArchives.isEmpty()) {
            if (Logger.isEnabled())
                Logger.debug("Acme_Storage_[save] no changed archives!");
            return false;//没有改变的存档
        }
        // Set before queuing. If queuing throws, onResult runs on this thread and clears the flag
        // immediately; otherwise it is cleared on the pool thread.
        savingLocal = true;
        saveAllCachedStorages(storage, new ResultListener() {

            @Override
            public void onResult(int code, String desc) {
                if (Logger.isEnabled())
                    Logger.warn("Acme_Storage_[saveAllCachedStorages] 保存存档到本地文件 onSavedFailed");
                savingLocal = false;
            }

            @Override
            public void onComplete() {
                if (Logger.isEnabled())
                    Logger.warn("Acme_Storage_[saveAllCachedStorages] 保存存档到本地文件 onSavedSuccess");
                savingLocal = false;
            }

        });

        return true;

    }

    public final void saveIfChanged() {
        // Does nothing while ArchiveSync is disabled.
        if (isCloudEnabled()) {
            saveArchive();
        }
    }

    /**
     * Loads the cache for the given id. If it is missing or empty, it falls back to the "1_1"
     * entry of the stored map, copies its archives and lastSynTime into a new GameStorage, and
     * writes that under defaultUserId so the next load finds it directly. Never returns null; with
     * nothing stored, it returns an empty GameStorage.
     */
    public final GameStorage getAllCachedStorages(String defaultUserId) {
        if (Logger.isEnabled())
            Logger.debug("Acme_Storage_[getAllCachedStorages]");
        GameStorage gameStorage = StorageHelper.loadGameStorage(defaultUserId);
        if (gameStorage == null || gameStorage.isEmpty()) {
            HashMap<String, GameStorage> gameStorageHashMap = StorageHelper.loadGameStorageMap(defaultUserId);
            if (gameStorageHashMap != null && gameStorageHashMap.containsKey("1_1")) {
                GameStorage gStorage = gameStorageHashMap.get("1_1");
                if (gStorage != null && !gStorage.isEmpty()) {
                    gameStorage = new GameStorage(gStorage.getAllArchives());
                    // The new instance is built from the archives alone, so the sync time is
                    // copied separately.
                    gameStorage.lastSynTime = gStorage.lastSynTime;
                    if (Logger.isEnabled())
                        Logger.warn("Acme_Storage_[getAllCachedStorages] saveAllCachedStorages" + gameStorage.getTime());
                    saveAllCachedStorages(gameStorage, null);
                    if (Logger.isEnabled())
                        Logger.debug("Acme_Storage_[getAllCachedStorages] copy GStorage to GameStorage");
                }
            }
        }

        return gameStorage != null ? gameStorage : new GameStorage();
    }

    /**
     * 查询云端存档时间
     *
     * @param eventListener 只回调存档时间
     */
    public void fetchArchive(String userId, int userStatus, EventListener eventListener) {
        //只回调存档时间
        ArchiveSync.queryArchiveVersion(userId, userStatus, eventListener);
    }

    /**
     * 保存存档到云端，需要监听保存结果通知
     */
    public void save(String userId, int userStatus, ResultListener resultListener) {

        // Both early exits call onResult on the caller's thread: 8806 when no save is loaded, 8807
        // when nothing changed. Otherwise the upload goes through saveToCloud with updateSynTime
        // false.
        if (storage == null) {
            if (Logger.isEnabled())
                Logger.debug("Acme_Storage_[save] storage is null!");
            if (resultListener != null)
                resultListener.onResult(8806, "[save] storage is null!");
            return;//本地存档为空，终止存档
        }
        //检测存档是否有过改变，没有则不需要保存
        HashMap<String, String> changedArchives = storage.getChangedArchives();
        if (changedArchives == null || changedArchives.isEmpty()) {
            if (Logger.isEnabled())
                Logger.debug("Acme_Storage_[save] no changed archives!");
            if (resultListener != null)
                resultListener.onResult(8807, "[save] no changed archives!");
            return;//没有改变的存档;
        }

        saveToCloud(userId, userStatus, resultListener, false);

    }

    /**
     * Result code passed to onMerge when the cloud copy is downloaded, together with the remote
     * storage; syncCompareStorage itself reports 0, 1 or 3 with a null remote.
     */
    public static final int RemoteNews = 2;

    /**
     * 依据时间进行比较，是使用本地存档，还是使用线上存档
     * 1、本地两个存档都为空，则不处理
     * 2、当前用户有线上存档，无本地存档，则获取线上存档
     * 3、当前用户有线上存档，和本地存档，比较存档时间戳，线上更新则获取线上存档，否则使用本地存档
     * 4、当前用户无线上存档，则使用本地存档
     */
    public void syncCompareStorage(final String userId, final int userStatus, final StorageCallback syncCompareListener) {


        // Only the cloud save time is fetched first. The full remote save is downloaded only when
        // it is needed, and in that case onMerge arrives later from fetchRemoteNewsFor.
        fetchArchive(userId, userStatus, new EventListener() {

            @Override
            public void onTimeChanged(long newArchiveTime) {

                boolean noCached = storage == null || storage.isEmpty();
                int code = 0;
                // A time of 0 from the cloud means the user has no cloud save.
                boolean isNoArchive = newArchiveTime == 0;
                if (isNoArchive) {//当前用户无线上存档
                    if (!noCached) {//当前用户无线上存档，但是有本地存档
                        if (Logger.isEnabled())
                            Logger.debug("当前用户无云存档，但是有本地存档");

                        code = 3;
                        if (Logger.isEnabled())
                            Logger.debug("Acme_Storage_[syncCompareStorage] code=" + code + "; has cacheStorage but no remoteStorage, switch to cacheStorage");
                        // Marking everything changed with time 0 lets a later save upload the
                        // whole local copy.
                        resetStorageState();
                    } else {//当前用户即无云存档，又无本地存档，不处理
                        if (Logger.isEnabled())
                            Logger.debug("当前用户即无云存档，又无本地存档，不处理");

                        code = 0;
                        if (Logger.isEnabled())
                            Logger.debug("Acme_Storage_[syncCompareStorage] code=" + code + "; no cacheStorage and no remoteStorage");

                    }
                } else {//当前用户有线上存档

                    if (noCached) {//当前用户有线上存档，无本地存档

                        if (Logger.isEnabled())
                            Logger.debug("当前用户存在云存档，又无本地存档");

                        //从ArchiveSync中下载线上最新存档
                        fetchRemoteNewsFor(userId, userStatus, RemoteNews, null, syncCompareListener);
                        // Returning here skips the onMerge below and leaves cloudSynced false
                        // until setStorageWithId applies the choice.
                        return;
                    }
                    // 当前用户有线上存档，有本地存档，比较存档时间戳
                    if (Logger.isEnabled())
                        Logger.debug("当前用户存在云存档，有本地存档，开始比较时间撮mGameStorage_time:" + storage.getTime() + " archive_time:" + newArchiveTime);
                    long cacheTime = storage.getTime();

                    // Ties favour the local copy: with cache 1700 and cloud 1700 the result is
                    // code 1; with cloud 1701 the remote copy is fetched.
                    boolean isCachedNewer = cacheTime >= newArchiveTime;
                    if (isCachedNewer) {//本地存档是最新的
                        if (Logger.isEnabled())
                            Logger.debug("当前用户存在云存档，有本地存档，开始比较时间撮，本地存档更新");

                        code = 1;
                        if (Logger.isEnabled())
                            Logger.debug("Acme_Storage_[syncCompareStorage] code=" + code + "; cacheStorage is new, switch to cacheStorage");

                    } else {//云端存档是最新的
                        if (Logger.isEnabled())
                            Logger.debug("当前用户存在云存档，有本地存档，开始比较时间撮，云存档更新");


                        fetchRemoteNewsFor(userId, userStatus, RemoteNews, null, syncCompareListener);
                        return;
                    }
                }

                cloudSynced = true;
                if (syncCompareListener != null) {
                    // Exceptions thrown by the caller's onMerge are logged rather than propagated
                    // into ArchiveSync.
                    try {
                        //比较输出
                        syncCompareListener.onMerge(code, storage, null);

                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }

            }

            @Override
            public void onEvent(int code, String desc) {
                if (syncCompareListener != null) {
                    // Unlike onMerge above, an exception thrown from onError is not caught.
                    syncCompareListener.onError(code, desc);
                }
            }

        });
    }

    /**
     * Downloads the requested keys (null is passed through to ArchiveSync.fetchArchives) and hands
     * both the current local save and the remote one to onMerge with the given code, leaving the
     * choice to the caller, who then calls setStorageWithId.
     */
    public final void fetchRemoteNewsFor(String userId, int userStatus, final int code, String[] keys,
                                    final StorageCallback syncListener) {
        if (Logger.isEnabled())
            Logger.debug("Acme_Storage_[getRemoteNews] code=" + code + " userid:" + userId + " archiveId:" + userStatus);
        //从ArchiveSync中下载线上最新存档
        fetchCloudStorage(userId, userStatus, keys, new StorageListenerBase() {

            @Override
            public void onStorageChanged(GameStorage remoteStorage) {
                if (Logger.isEnabled())
                    Logger.debug("Acme_Storage_[syncCompareStorage] code=" + code + ";  remoteStorage is new, let user to choose ");
                if (syncListener != null) {
                    syncListener.onMerge(code, storage, remoteStorage);
                }
            }

            @Override
            public void onEvent(int code, String desc) {
                // The code passed on here is the event's own error code, which shadows the code
                // parameter.
                if (syncListener != null) {
                    syncListener.onError(code, desc);
                }
            }

        });
    }

    /**
     * 获取指定存档
     */
    public void fetchCloudStorage(String userId, int userStatus, String[] keys, StorageListenerBase listener) {
        ArchiveSync.fetchArchives(userId, userStatus, keys, listener);
    }

    public void setSyncEnabled(boolean enabled) {
        // isCloudEnabled and saveIfChanged depend on this setting, and setStorageWithId always
        // turns it on.
        ArchiveSync.setEnabled(enabled);
    }

    /**
     * 加载本地存档
     */
    public final void loadStorage() {
        // Clearing the flag first means a fresh comparison is required after every reload.
        this.cloudSynced = false;
        this.storage = getAllCachedStorages(defaultUserId);
    }

    /**
     * The return value only says whether the task was queued, not whether the write succeeded. A
     * failed write reports 8805 on the pool thread; if queuing throws, 8804 is reported on the
     * caller's thread. The task writes the object as it is when it runs, always under
     * defaultUserId.
     */
    public final boolean saveAllCachedStorages(final GameStorage gameStorage, final ResultListener resultListener) {
        if (Logger.isEnabled())
            Logger.debug("Acme_Storage_[saveAllCachedStorages]");
        boolean queued = true;
        if (Logger.isEnabled())
            Logger.debug("saveAllCachedStorages 保存存档到default_userid缓存中");

        try {
            ThreadPool.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    if (StorageHelper.saveGameStorage(defaultUserId, gameStorage)) {
                        if (resultListener != null) {
                            resultListener.onComplete();
                        }
                    } else {
                        if (resultListener != null) {
                            resultListener.onResult(8805, "SaveGameStorages Failed");
                        }
                    }
                }

            });
        } catch (Exception e) {
            Logger.error(e);
            queued = false;
            if (resultListener != null) {
                resultListener.onResult(8804, e.getMessage());
            }
        }
        return queued;
    }

    /**
     * 重新保存本地存档到线上
     */
    public boolean saveToCloud(String userId, int userStatus, final ResultListener resultListener, boolean
            updateSynTime) {
        // Only one upload may run at a time; a second call gets 8808 and returns false.
        if (savingCloud) {
            Logger.warn("Acme_Storage_[save] Can't save to cloud. Processing, please submit again later");
            if (resultListener != null) {
                resultListener.onResult(8808, "Processing, please submit again later.");
            }
            return false;
        }
        if (storage != null) {
            savingCloud = true;
            // updateSynTime is passed straight to ArchiveSync; every caller in this class passes
            // false.
            ArchiveSync.saveArchives(userId, userStatus, storage, new ResultListener() {

                @Override
                public void onResult(int code, String desc) {
                    savingCloud = false;
                    if (Logger.isEnabled())
                        Logger.warn("Acme_Storage_[saveToCloud] onSavedFailed, 缓存中的时间:" + storage.getTime());
                    if (resultListener != null) {
                        resultListener.onResult(code, desc);
                    }
                }

                @Override
                public void onComplete() {
                    // After a successful upload the current storage is also queued for the local
                    // cache, before the caller's onComplete runs, without waiting for that write.
                    savingCloud = false;
                    if (Logger.isEnabled()) {
                        Logger.warn("Acme_Storage_[saveToCloud] onSavedSuccess, 缓存中的时间:" + storage.getTime());
                    }
                    // 保存成功后，同步保存到本地缓存
                    saveAllCachedStorages(storage, null);
                    if (resultListener != null)
                        resultListener.onComplete();
                }

            }, updateSynTime);
        } else {
            savingCloud = false;
            if (Logger.isEnabled()) {
                Logger.warn("Acme_Storage_[save] Failed, has no data to save, please set the data!");
            }
            if (resultListener != null) {
                resultListener.onResult(8806, "Failed, has no data to save, please set the data!");
            }
            return false;
        }
        return true;
    }

    /**
     * 设置单个存档
     *
     * @param key   key，格式[a-zA-Z][0-9]
     */
    public boolean setArchive(String key, String value) {
        // Empty or null key or value is rejected before any state changes.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (Logger.isEnabled()) {
                Logger.warn("Acme_Storage_[set] Failed, key or value is null");
            }
            return false;
        }
        // A key that fails the two-character pattern is still accepted if it is exactly "xsx" or
        // "xkx"; so "b7" and "xsx" pass, while "bb" fails.
        if (!key.matches(keyPattern)) {
            if (!key.matches(keyPattern)
                    && !key.equals("xsx") && !key.equals("xkx")) {
                if (Logger.isEnabled()) {
                    Logger.warn("Acme_Storage_[setArchive] Failed, the key must be two words, the first is a letter, the second is a number ");
                }
                return false;
            }
        }

        if (storage == null) {
            storage = new GameStorage();
        }

        // The value is stored in memory before the busy check below. When a write is already
        // running, this returns false even though the value is kept and goes out with a later
        // save.
        storage.putArchive(key, value);
        if (Logger.isEnabled())
            Logger.debug("Acme_Storage_[set] key: " + key + " - value: " + value);

        if (savingArchive) {
            if (Logger.isEnabled()) {
                Logger.warn("Acme_Storage_[saveAllCachedStorages] Failed. Processing, please saveAllCachedStorages again later");
            }
            return false;
        }
        savingArchive = true;

        saveAllCachedStorages(storage, new ResultListener() {

            @Override
            public void onResult(int code, String desc) {
                if (Logger.isEnabled()) {
                    Logger.warn("Acme_Storage_[saveAllCachedStorages] onSavedFailed");
                }
                savingArchive = false;
            }

            @Override
            public void onComplete() {
                if (Logger.isEnabled()) {
                    Logger.warn("Acme_Storage_[saveAllCachedStorages] onSavedSuccess");
                }
                savingArchive = false;
            }

        });

        return true;
    }

    public void setStorage(final GameStorage gameStorage, final ResultListener listener) {
        // Null and -1 mean the current AuthManager user and status.
        setStorageWithId(null, -1, gameStorage, listener);

    }

    /**
     * 设置存档数据
     *
     * @param userid  用户id，为null时使用当前用户
     * @param userStatus 用户登录状态，为-1时使用当前状态
     * @param gameStorage  选择的存档
     * @param listener        保存监听
     */
    public void setStorageWithId(String userid, int userStatus, final GameStorage gameStorage, final ResultListener
            listener) {
        // Cloud sync is enabled and the state is marked synced before either branch runs.
        this.setSyncEnabled(true);
        this.cloudSynced = true;
        // A non-null storage that differs from the loaded one (by GameStorage.equals) replaces it
        // and is only written to the local cache. A null or equal argument keeps the local copy
        // and uploads it instead.
        if (gameStorage != null && !gameStorage.equals(storage)) {
            if (Logger.isEnabled())
                Logger.debug("Acme_Storage_[setStorage] the user choose cloud storage");
            storage = gameStorage;
            if (Logger.isEnabled())
                Logger.debug("重置本地存档为线上存档，并且保存存档到缓存中");
            if (Logger.isEnabled()) {
                Logger.warn("Acme_Storage_[setStorage] saveAllCachedStorages 缓存中的时间：" + storage.getTime());
            }
            // 保存存档到本地缓存
            saveAllCachedStorages(storage, new ResultListener() {

                @Override
                public void onResult(int code, String desc) {

                    // The failure text is prefixed before being passed on; the code is kept as
                    // reported by saveAllCachedStorages.
                    if (listener != null)
                        listener.onResult(code, "saveAllCachedStorages failed" + desc);

                }

                @Override
                public void onComplete() {

                    if (listener != null)
                        listener.onComplete();

                }

            });
        } else {
            if (Logger.isEnabled()) {
                Logger.debug("Acme_Storage_[setStorage] the user choose cached storage");
                Logger.debug("用户选择本地存档，将本地存档更新到云端存档");
            }

            //重置存档同步状态
            resetStorageState();


            // The defaults are read only in this branch, since the replacement branch never uses
            // the user id or status.
            if (userid == null) {
                userid = AuthManager.getStateUserId();
            }

            if (userStatus == -1) {
                userStatus = AuthManager.getUserStatus();
            }

            //将时间置0
            StorageHelper.saveTime(userid, 0L);

            //把用户、选择的本地存档，同步到线上
            if (Logger.isEnabled())
                Logger.debug("直接更新选择的本地存档到线上");
            // Time 0 is saved under the real user id, while cache writes use defaultUserId. The
            // listener receives the outcome of the upload, or 8808 if another upload is still
            // running.
            saveToCloud(userid, userStatus, listener, false);

        }
    }

    /**
     * 设置是否使用国内服务地址
     */
    public void setDomesticEnabled(boolean enabled) {
        // Takes effect on the next ApiUrls.buildUrl call; AuthManager keeps the value it got in
        // init.
        this.domesticEnabled = enabled;
    }


    public boolean isDomesticEnabled() {
        return domesticEnabled;
    }

    public boolean isCloudEnabled() {
        // Reports the flag set through setSyncEnabled, as held by ArchiveSync.
        return ArchiveSync.isEnabled();
    }

}
