/*
 * Wraps one private SharedPreferences file as a lazily created singleton; writes go through apply,
 * so they reach disk in the background but are visible to later reads at once.
 */
package com.zenratra.auth.request;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, in SharedPreferences: the user-move flag, the cached experiments and the
 * active remote config. init must run first.
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "zenratra_auth_prefs";
    private static final String KEY_USER_MOVED = "user_moved";

    private static PreferenceStore instance;

    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Synchronized so two threads cannot both create it; later calls keep the first instance.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    /**
     * Reads the instance field directly, so it throws NullPointerException if init has not run.
     */
    public static boolean isUserMoved() {
        return instance.prefs.getBoolean(KEY_USER_MOVED, false);
    }

    public static void setUserMoved(boolean moved) {
        instance.prefs.edit().putBoolean(KEY_USER_MOVED, moved).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // A null value removes the key, which is how UserStore clears a stored account.
        prefs.edit().putString(key, value).apply();
    }
}
