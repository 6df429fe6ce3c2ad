/*
 * Wraps the CursorWindow constructor that takes a window name and an explicit size in bytes.
 */
package com.zenratra.auth.util;

import android.database.CursorWindow;

public abstract class CursorWindowFactory {

    public static CursorWindow createCursorWindow(String name, long windowSizeBytes) {
        return new CursorWindow(name, windowSizeBytes);
    }
}
