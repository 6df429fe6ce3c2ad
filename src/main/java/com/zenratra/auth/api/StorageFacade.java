/*
 * Static facade over the StorageManager singleton that holds no state of its own. Single values go
 * in through putValue as strings and come back through getString, which reads the manager's
 * current GameStorage. Whole-archive load and save, and the cloud flags, pass straight through to
 * the manager along with the caller's callbacks.
 */
package com.zenratra.auth.api;

import android.app.Application;

import com.zenratra.auth.storage.StorageManager;
import com.zenratra.auth.util.Logger;
import com.zenratra.storage.model.GameStorage;

@SuppressWarnings("unused")
public abstract class StorageFacade {
    /**
     * 初始化
     *
     * @param application Application
     */
    public static void init(Application application, int MB) {
        // MB is passed through unchanged; the one-argument init below supplies 10.
        StorageManager.getInstance().init(application, MB);
    }

    /**
     * 初始化
     *
     * @param application Application
     */
    public static void init(Application application) {
        init(application, 10);
    }

    /**
     * 保存存档
     *
     * @param key   <key,value></>
     * @param value Object
     */
    public static boolean putValue(String key, Object value) {
        // Null is refused before it reaches the manager; any other value is stored as its
        // String.valueOf text, so 42 becomes "42".
        if (value == null) {
            if (Logger.isDebugEnabled()) {
                Logger.log("Perrin_Storage_[set] Failed, value is null ");
            }
            return false;
        }
        return StorageManager.getInstance().setArchive(key, String.valueOf(value));
    }

    /**
     * 获取存档值
     *
     * @param key <key,value></>
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * 获取存档值
     *
     * @param key          <key,value></>
     * @param defaultValue String
     * @return String
     */
    public static String getString(String key, String defaultValue) {
        GameStorage storage = StorageManager.getInstance().getGameStorage();
        // If no GameStorage is loaded yet, the default comes back, which is "" when called through
        // the one-argument overload.
        if (storage == null) return defaultValue;
        return storage.getStringValue(key, defaultValue);
    }


    /**
     * 云存档是否开启
     */
    public static boolean isCloudArchiveOpen() {
        return StorageManager.getInstance().isCloudEnabled();
    }

    /**
     * 设置云存档是否开启
     */
    public static void setCloudArchiveOpen(boolean openCloudArchive) {
        StorageManager.getInstance().setSyncEnabled(openCloudArchive);
    }


    public static void setOpenCloudArchive(boolean domestic) {
        // Routes to setDomesticEnabled, a different manager flag from the setSyncEnabled one that
        // setCloudArchiveOpen changes.
        StorageManager.getInstance().setDomesticEnabled(domestic);
    }

    /**
     * 保存存档
     *
     * @param storage  GameStorage
     * @param callback ResultListener
     */
    public static void saveGameStorage(GameStorage storage, ResultListener callback) {
        StorageManager.getInstance().setStorage(storage, callback);
    }

    /**
     * 加载存档
     *
     * @param callback StorageCallback
     */
    public static void loadData(String gameCode, int merge, StorageCallback callback) {
        // gameCode, merge and callback go to the manager untouched; results arrive through the
        // callback rather than a return value.
        StorageManager.getInstance().syncCompareStorage(gameCode, merge, callback);
    }

    /**
     * 保存数据
     */
    public static void saveData(String gameCode, int merge, ResultListener listener) {
        StorageManager.getInstance().save(gameCode, merge, listener);
    }
}
