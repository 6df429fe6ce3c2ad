package com.zenratra.auth.net;

/**
 * Session bookkeeping kept in CacheStore.
 */
public abstract class SessionUtil {

    /**
     * Starts a new session: every app's stored session counter goes back to 0.
     */
    public static void clear() {
        for (String key : CacheStore.getInstance().keys()) {
            if (key.startsWith("__session_id_")) {
                CacheStore.getInstance().putInt(key, 0);
            }
        }
    }
}
