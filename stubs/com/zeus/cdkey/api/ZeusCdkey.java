// Stand-in for the Zeus platform SDK's gift code (cdkey) center; not the real SDK.
package com.zeus.cdkey.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the code the user enters (nextCode) and redeems it against the valid codes, once each.
 */
public class ZeusCdkey {

    private static final ZeusCdkey instance = new ZeusCdkey();

    /** Valid gift codes, each mapped to its gift's name; a redeemed code is removed. */
    public static final Map<String, String> codes = new HashMap<>();

    /** The code the user enters at the next showCdKeyCenter. */
    public static volatile String nextCode;

    public static ZeusCdkey getInstance() {
        return instance;
    }

    public void showCdKeyCenter(Activity activity, OnUseCdKeyListener listener) {
        String code = nextCode;
        nextCode = null;
        String gift;
        synchronized (codes) {
            gift = codes.remove(code);
        }
        System.out.println("ZeusCdkey code " + code + " -> " + gift);
        if (gift == null) {
            listener.onFailed(1, "invalid or used code: " + code);
        } else {
            listener.onSuccess(gift);
        }
    }
}
