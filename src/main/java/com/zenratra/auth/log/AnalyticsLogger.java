/*
 * Writes to android.util.Log under one tag only while debug is on. debug starts off, so until
 * setDebug(true) every call is dropped.
 */
package com.zenratra.auth.log;

import android.util.Log;

/**
 * The analytics agent's logger, on android.util.Log; DataAgent.setDebugMode switches it.
 */
public class AnalyticsLogger {

    private static final String TAG = "SecurityAnalytics";

    /**
     * volatile, so a switch made on one thread is seen by logging on other threads.
     */
    private static volatile boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void debug(String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        if (debug) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (debug) Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        if (debug) Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        if (debug) Log.e(TAG, String.valueOf(msg));
    }
}
