/*
 * Hash and id helpers: md5 returns the lowercase hex MD5 digest of a string's bytes in the
 * platform charset, and randomId returns a random UUID with its dashes removed, 32 hex characters.
 */
package com.zenratra.auth.net;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class CryptoUtils {

    public static String md5(String content) {
        // Null and empty input give "" without hashing, the same result as a missing MD5 provider.
        if (TextUtils.isEmpty(content)) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] byteDigest = md.digest(content.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte item : byteDigest) {
                String tempStr = Integer.toHexString(item & 0xFF);
                // Pads single-digit bytes so each byte yields two characters, e.g. 0x0A becomes
                // "0a" rather than "a".
                if (tempStr.length() == 1) builder.append("0");
                builder.append(tempStr);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
