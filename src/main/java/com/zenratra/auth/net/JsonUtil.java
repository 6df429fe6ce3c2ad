package com.zenratra.auth.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public abstract class JsonUtil {

    /**
     * Copies every key of from into to, replacing same-named keys; Date values become
     * "yyyy-MM-dd HH:mm:ss" text in timeZone.
     */
    public static void merge(JSONObject from, JSONObject to, TimeZone timeZone) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = from.get(key);
            to.put(key, value instanceof Date ? format.format((Date) value) : value);
        }
    }
}
