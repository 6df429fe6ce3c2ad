package com.zenratra.auth.net;

import android.content.Context;

import com.zenratra.auth.log.AnalyticsLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A second copy of a few values, one file per key under the app's files dir, that outlives the
 * preferences.
 */
public abstract class FileCache {
    private static File dir;

    public static void init(Context context) {
        dir = new File(context.getFilesDir(), "eas_cache");
        dir.mkdirs();
    }

    /**
     * Returns null when the key was never written or cannot be read.
     */
    public static synchronized String readString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            AnalyticsLogger.warn("FileCache read " + key + ": " + e.getMessage());
            return null;
        }
    }

    public static synchronized void writeString(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            AnalyticsLogger.warn("FileCache write " + key + ": " + e.getMessage());
        }
    }
}
