/*
 * Persists per-game archive data and a cloud-archive flag in one shared BaseStore. Keys are built
 * by appending the game code to a fixed prefix, which keeps each game's entries apart.
 * saveGameStorage writes the archive map and its last sync time, and loadGameStorage reads both
 * back into a GameStorage. Every method that takes a gameCode returns false or null for a null or
 * empty code before touching the store.
 */
package com.zenratra.auth.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.util.BaseStore;
import com.zenratra.auth.util.Logger;
import com.zenratra.storage.model.GameStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Static wrapper over one BaseStore. init must run first; until then store is null, and each try
 * block's catch returns its fallback value.
 */
@SuppressWarnings("unused")
public abstract class StorageHelper {
    /**
     * Reassigned by every init call, so a later init swaps the store for all callers.
     */
    public static BaseStore store;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd");

    public static void init(Context context) {
        store = BaseStore.create(context);
    }

    public static boolean isOpenCloudArchive() {
        try {
            return store.getBoolean("OpenCloudArchive");
        } catch (Exception e) {
            Logger.logError(e);
            // Defaults to true when the read throws, for example before init, so the cloud archive
            // counts as open.
            return true;
        }
    }


    public synchronized static boolean saveSavedTime(String gameCode) {
        if (TextUtils.isEmpty(gameCode)) return false;
        try {
            // Stores today's date as formatted by dateFormat, under a key made per game.
            // synchronized because the shared SimpleDateFormat is not thread-safe.
            store.putString("Perrin_Storages_SavedTime_" + gameCode, dateFormat.format(new Date()));
            return true;
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }

    public static boolean saveTime(String gameCode, long saveTime) {
        if (TextUtils.isEmpty(gameCode)) return false;
        try {
            // Example: gameCode "g1" is written under "Perrin_Storages_Time_g1_1".
            store.putLong("Perrin_Storages_Time_" + gameCode + "_1", saveTime);
            return true;
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * 保存存档
     *
     * @param gameCode code
     * @param storage  存档
     * @return success or failures
     */
    public synchronized static boolean saveGameStorage(String gameCode, GameStorage storage) {
        // Synchronized on the class, like saveSavedTime, so two saves cannot interleave their map
        // and sync-time writes.
        if (TextUtils.isEmpty(gameCode) || storage == null) return false;
        try {
            long startTime = System.currentTimeMillis();
            // The key has no separator, so gameCode "g1" gives "Perrin_Game_Archivesg1". If
            // putLong then throws, the map stays written while the method returns false.
            store.putMap("Perrin_Game_Archives" + gameCode, storage.getAllArchives());
            store.putLong("Perrin_Game_Archives_SynTime" + gameCode, storage.lastSynTime);
            if (Logger.isDebugEnabled()) {
                Logger.log("Perrin_" + "[saveGameStorages] time consuming: " + (System.currentTimeMillis() - startTime));
            }
            return true;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return false;
    }


    public static boolean setOpenCloudArchive(boolean enabled) {
        try {
            // Returns true once the write completes; isOpenCloudArchive reads the same key.
            store.putBoolean("OpenCloudArchive", enabled);
            return true;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return false;
    }

    /**
     * 加载游戏存档
     *
     * @param gameCode code
     * @return HashMap
     */
    public static HashMap loadGameStorageMap(String gameCode) {
        if (TextUtils.isEmpty(gameCode)) return null;
        try {
            // A stored value that is not a HashMap throws ClassCastException here, and the catch
            // turns that into null.
            Object object = store.getObject("Perrin_Storages_" + gameCode);
            return (HashMap) object;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return null;
    }

    public static GameStorage loadGameStorage(String gameCode) {
        if (TextUtils.isEmpty(gameCode)) return null;
        GameStorage storage = null;
        try {
            long startTime = System.currentTimeMillis();
            HashMap map = (HashMap) store.getMap("Perrin_Game_Archives" + gameCode);
            // A missing or empty map yields null rather than an empty GameStorage; the sync-time
            // read passes 0 as its default.
            if (map != null && map.size() > 0) {
                long synTime = store.getLong("Perrin_Game_Archives_SynTime" + gameCode, 0L);
                storage = new GameStorage(map);
                storage.lastSynTime = synTime;
            }
            if (Logger.isDebugEnabled()) {
                Logger.log("Perrin_" + "[getGameStorages] time consuming: " + (System.currentTimeMillis() - startTime));
            }

        } catch (Exception e) {
            Logger.logError(e);
        }
        return storage;
    }
}
