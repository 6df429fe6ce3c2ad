/*
 * A single Handler on the main looper, created when the class loads, so anything posted to it runs
 * on the main thread.
 */
package com.zenratra.auth.common;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper.
 */
public class MainThreadHandler extends Handler {

    private static final MainThreadHandler INSTANCE = new MainThreadHandler();

    private MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public static MainThreadHandler getInstance() {
        return INSTANCE;
    }
}
