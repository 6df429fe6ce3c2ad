/*
 * Treats null and the zero-length string alike; whitespace-only text counts as not empty.
 */
package com.zenratra.auth.net;

/**
 * Null-safe emptiness checks for strings.
 */
public abstract class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
