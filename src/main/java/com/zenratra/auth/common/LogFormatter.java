package com.zenratra.auth.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Makes JSON text and maps readable in log lines.
 */
public class LogFormatter {

    /**
     * Indents JSON text; anything that does not parse is returned as it is.
     */
    public static String format(String json) {
        try {
            return json.trim().startsWith("[") ? new JSONArray(json).toString(2) : new JSONObject(json).toString(2);
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * One "key = value" line per entry.
     */
    public static String formatMap(Map<?, ?> map) {
        if (map == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sb.append('\n').append(entry.getKey()).append(" = ").append(entry.getValue());
        }
        return sb.toString();
    }
}
