package com.zenratra.auth.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Request body encoding: xor with the UTF-8 bytes of a key (repeated), and lowercase hex SHA-256
 * digests for the signature and the social id.
 */
public abstract class CryptoUtils {

    /**
     * 32 lowercase hex characters (a random UUID without dashes), sent as x-ass-nid.
     */
    public static String generateNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * out[i] = data[i] ^ key[i % key.length] over the key's UTF-8 bytes; applying it twice gives data back.
     */
    public static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    /**
     * Hex SHA-256 of data followed by the UTF-8 bytes of nid, sent as x-ass-sn.
     */
    public static String sign(byte[] data, String nid) {
        MessageDigest md = sha256();
        md.update(data);
        md.update(nid.getBytes(StandardCharsets.UTF_8));
        return toHex(md.digest());
    }

    /**
     * The social id as sent: hex SHA-256 of its UTF-8 bytes.
     */
    public static String encrypt(String socialId) {
        return toHex(sha256().digest(socialId.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
