package com.zenratra.auth.model;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

/**
 * One A/B experiment as ExperimentCacheManager parses it: path, s, e, v, t and params p.
 */
public class Experiment {

    public String path;
    /** 2 when the experiment is running. */
    public int status;
    /** 1 when this device is in the experiment. */
    public int exist;
    public long version;
    /** End time in ms since the epoch; 0 for none. */
    public long time;
    public Map<String, ExperimentParam> params;

    public static class ExperimentParam {
        public String key;
        public String value;
        /** integer, long, float, double, boolean or string. */
        public String type;
    }

    public boolean isExpired() {
        return time > 0 && time < System.currentTimeMillis();
    }

    /**
     * The param's value converted by its type, or by defaultValue's class when it has none;
     * defaultValue when the key is absent or the value does not convert.
     */
    public Object getValue(String key, Object defaultValue) {
        ExperimentParam p = params == null ? null : params.get(key);
        if (p == null) return defaultValue;
        String type = !TextUtils.isEmpty(p.type) ? p.type
                : defaultValue == null ? "string" : defaultValue.getClass().getSimpleName();
        try {
            switch (type.toLowerCase(Locale.ROOT)) {
                case "integer": return Integer.valueOf(p.value);
                case "long": return Long.valueOf(p.value);
                case "float": return Float.valueOf(p.value);
                case "double": return Double.valueOf(p.value);
                case "boolean": return Boolean.valueOf(p.value);
                default: return p.value;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
