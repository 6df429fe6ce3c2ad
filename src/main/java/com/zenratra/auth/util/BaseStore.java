/*
 * Stores settings in one private SharedPreferences file through typed getters and setters whose
 * writes go through commit. Maps and other objects become text through encode, Java serialization
 * followed by Base64 without line breaks, and come back through decode; UserStore calls these two
 * static methods directly. Each create call makes a new wrapper, but every wrapper shares the same
 * preferences file.
 */
package com.zenratra.auth.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store on SharedPreferences; maps and objects are kept as base64 Java serialization.
 */
public class BaseStore {

    private static final String PREFS_NAME = "zenratra_storage";

    private final SharedPreferences prefs;

    private BaseStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static BaseStore create(Context context) {
        // The application context is used so the store holds no Activity.
        return new BaseStore(context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // commit writes synchronously and returns once the change is stored, unlike the apply used
        // by PreferenceStore.
        prefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putMap(String key, Map map) throws IOException {
        // Copied into a HashMap so the serialized form is a HashMap whatever Map type came in; its
        // keys and values must be serializable or encode throws.
        putString(key, encode(new HashMap(map)));
    }

    public Map getMap(String key) throws IOException, ClassNotFoundException {
        // Null when nothing is stored; a stored object that is not a Map throws
        // ClassCastException.
        return (Map) getObject(key);
    }

    /**
     * @return the object stored under key, or null when there is none
     */
    public Object getObject(String key) throws IOException, ClassNotFoundException {
        return decode(getString(key));
    }

    /** Base64 (NO_WRAP) of the value's Java serialization. */
    public static String encode(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so every buffered byte has reached the array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The value encode wrote, or null for null text. */
    public static Object decode(String text) throws IOException, ClassNotFoundException {
        if (text == null) return null;
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
        // is not among the declared exceptions.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        }
    }
}
