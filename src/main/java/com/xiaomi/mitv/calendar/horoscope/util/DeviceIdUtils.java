/*
 * Reads the ANDROID_ID setting through the context's content resolver on each call and returns
 * CryptoUtils.sha1Hex of it. Nothing is cached, so every request reads the setting again.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id that requests send as cookie "hid".
 */
public class DeviceIdUtils {
    /**
     * The SHA-1 hex of the device's ANDROID_ID, or null when the device has none.
     */
    public static String getHashedDeviceId(Context context) {
        return CryptoUtils.sha1Hex(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
