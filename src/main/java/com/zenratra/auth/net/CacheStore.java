/*
 * A single store over the "eas_cache" SharedPreferences file. init creates it once, and
 * getInstance and the static getInt use that instance, so init must come first. Writes use apply,
 * which updates memory at once and saves to disk in the background.
 */
package com.zenratra.auth.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The analytics agent's key-value store, kept in SharedPreferences.
 */
public class CacheStore {
    private static CacheStore instance;
    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        prefs = context.getSharedPreferences("eas_cache", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept, so the store holds no Activity. Later init calls
            // keep the first instance.
            instance = new CacheStore(context.getApplicationContext());
        }
    }

    public static CacheStore getInstance() {
        return instance;
    }

    /**
     * Numbers are read whichever width they were stored with; def when the key holds none.
     */
    public static int getInt(String key, int def) {
        Object value = instance.prefs.getAll().get(key);
        // Example: a value saved with putLong(5000000000L) reads back here as its int narrowing,
        // 705032704. A stored string gives def.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key, long def) {
        Object value = prefs.getAll().get(key);
        // Accepts any stored numeric type, so a value saved with putInt reads back as the same
        // long.
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Set<String> keys() {
        return prefs.getAll().keySet();
    }
}
