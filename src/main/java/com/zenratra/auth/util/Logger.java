/*
 * All output goes to android.util.Log under one tag and is dropped while the flag is false, its
 * starting value; the many method names are aliases that route to four levels.
 */
package com.zenratra.auth.util;

import android.util.Log;

/**
 * The SDK's logger for auth, cloud save and remote config, on android.util.Log. Nothing is written
 * while logging is off; setLogEnabled switches it.
 */
public class Logger {

    private static final String TAG = "SecuritySdk";

    /**
     * volatile so a switch made on one thread is seen by logging calls on others.
     */
    private static volatile boolean enabled = false;

    public static void setLogEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static void debug(String msg) {
        // String.valueOf makes a null message print as the text null.
        if (enabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, String.valueOf(msg));
    }

    public static void logWarning(String msg) {
        warn(msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        // A Throwable without a message logs the text null with the stack trace attached.
        if (enabled) Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Throwable e) {
        error(e);
    }

    public static void logError(Throwable e) {
        error(e);
    }
}
