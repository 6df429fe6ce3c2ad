package com.zenratra.auth.net;

import android.util.Base64;

/**
 * Base64 (standard alphabet, no line breaks) for the gzip request bodies.
 */
public abstract class ByteEncoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
