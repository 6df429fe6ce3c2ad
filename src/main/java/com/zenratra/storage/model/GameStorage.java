package com.zenratra.storage.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A game's archives (key -> value); key "m" holds the storage time, key + "_state" the sync state.
 */
public class GameStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TIME_KEY = "m";
    private static final String STATE_SUFFIX = "_state";

    /**
     * 存档状态：0 已保存，1 有改动待保存，2 正在保存
     */
    private final HashMap<String, String> archives = new HashMap<>();
    public long lastSynTime = 0L;//上次尝试保存时间

    public GameStorage() {
    }

    public GameStorage(Map<String, String> map) {
        if (map != null) archives.putAll(map);
    }

    public HashMap<String, String> getAllArchives() {
        return archives;
    }

    /**
     * Archives (with "m") whose state is not "0"; an archive with no state counts as saved.
     */
    public HashMap<String, String> getChangedArchives() {
        HashMap<String, String> changed = new HashMap<>();
        for (Map.Entry<String, String> e : archives.entrySet()) {
            String state = archives.get(e.getKey() + STATE_SUFFIX);
            if (!e.getKey().endsWith(STATE_SUFFIX) && state != null && !"0".equals(state)) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        return changed;
    }

    public String getStringValue(String key) {
        return getStringValue(key, null);
    }

    public String getStringValue(String key, String defaultValue) {
        String value = archives.get(key);
        return value != null ? value : defaultValue;
    }

    public long getTime() {
        try {
            return Long.parseLong(getStringValue(TIME_KEY, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void updateStorageTime(long time) {
        archives.put(TIME_KEY, String.valueOf(time));
    }

    public void updateLastSynTime() {
        lastSynTime = System.currentTimeMillis();
    }

    /**
     * Stores the value and marks it changed.
     */
    public void putArchive(String key, String value) {
        archives.put(key, value);
        updateArchiveState(key, "1");
    }

    public void updateArchiveState(String key, String state) {
        archives.put(key + STATE_SUFFIX, state);
    }

    /**
     * Marks every archive, "m" included, as changed.
     */
    public void resetStorageState2Chanded() {
        for (String key : new HashMap<>(archives).keySet()) {
            if (!key.endsWith(STATE_SUFFIX)) updateArchiveState(key, "1");
        }
    }

    /**
     * True when there is no archive besides the storage time.
     */
    public boolean isEmpty() {
        for (String key : archives.keySet()) {
            if (!key.endsWith(STATE_SUFFIX) && !key.equals(TIME_KEY)) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameStorage && archives.equals(((GameStorage) o).archives);
    }

    @Override
    public int hashCode() {
        return archives.hashCode();
    }

    @Override
    public String toString() {
        return "GameStorage{archives=" + archives + ", lastSynTime=" + lastSynTime + "}";
    }
}
