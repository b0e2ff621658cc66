/*
 * Static helpers that hash and encrypt on behalf of the sign-in and cloud code; nothing is cached
 * between calls. The signature helpers build one canonical text from a request and hash it
 * together with a key, and the digest helpers wrap SHA-1 in hex or Base64 output.
 */
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import com.xiaomi.mitv.calendar.horoscope.util.DigestUtils;
import com.xiaomi.mitv.calendar.horoscope.util.HexUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures, SHA-1 digests and the AES cipher shared by the sign-in and cloud code.
 */
public class SignUtils {
    private static final String AES_IV = "0102030405060708";

    /** Same as generateSignature; null when it cannot be made. */
    public static String sign(String method, String path, Map<String, String> params, String key) {
        return generateSignature(method, path, params, key);
    }

    /**
     * Base64 of the SHA-1 of "METHOD&path&k1=v1&k2=v2...&key" with the parameters sorted by name;
     * a null method or path is left out. Null when the key is null.
     */
    public static String generateSignature(String httpMethod, String uri, Map<String, String> args, String securityKey) {
        if (securityKey == null) {
            return null;
        }
        // Example: method "post", path "/p", args {b=2, a=1} and key K give the text
        // "POST&/p&a=1&b=2&K" before hashing.
        StringBuilder sb = new StringBuilder();
        if (httpMethod != null) {
            sb.append(httpMethod.toUpperCase()).append('&');
        }
        if (uri != null) {
            sb.append(uri).append('&');
        }
        if (args != null) {
            // The TreeMap orders names by String.compareTo, which is case-sensitive ("B" before
            // "a"), and values are joined raw, without URL encoding; a null value is written as
            // "null".
            for (Map.Entry<String, String> e : new TreeMap<>(args).entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append(securityKey);
        // NO_WRAP keeps the Base64 on one line so it can go into a parameter as it is.
        return Base64.encodeToString(sha1(sb.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Lower-case hex SHA-1 of the bytes. */
    public static String getDataSha1Digest(byte[] bytes) {
        return HexUtils.toHex(sha1(bytes));
    }

    /** Lower-case hex SHA-1 of the file's contents, or null when it cannot be read. */
    public static String getFileSha1Digest(String filePath) {
        // The stream is closed in every case; a missing file gives FileNotFoundException, an
        // IOException, and so null.
        try (InputStream in = new FileInputStream(filePath)) {
            return HexUtils.toHex(DigestUtils.digestStream(in, "SHA-1"));
        } catch (IOException e) {
            return null;
        }
    }

    /** URL-safe Base64 of the SHA-1 of the text, so a device id is not sent as it is. */
    public static String hashDeviceInfo(String deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        // The 20-byte digest gives 27 characters; URL_SAFE uses '-' and '_' in place of '+' and
        // '/', and padding is dropped.
        return Base64.encodeToString(sha1(deviceInfo.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * AES/CBC/PKCS5Padding keyed by the Base64-decoded security key, for Cipher.ENCRYPT_MODE or
     * DECRYPT_MODE; null when the key is not a valid AES key.
     */
    public static Cipher newAESCipher(String securityKey, int operationMode) {
        try {
            // Bad Base64 throws IllegalArgumentException, and a key that is not 16, 24 or 32 bytes
            // fails init; both lead to null.
            byte[] key = Base64.decode(securityKey, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(operationMode, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.UTF_8)));
            // Each call makes a new Cipher, so callers do not share its state.
            return cipher;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] sha1(byte[] bytes) {
        return DigestUtils.digestBytes(bytes, "SHA-1");
    }
}
