/*
 * Hashes Build.SERIAL through SignUtils.hashDeviceInfo on every call; the deprecation warning for
 * Build.SERIAL is suppressed on the method.
 */
package com.xiaomi.device.id;

import android.os.Build;

import com.xiaomi.accountsdk.utils.SignUtils;

/**
 * The device's id for statistics, hashed so that the id itself is not sent.
 */
public class DeviceIdProvider {
    @SuppressWarnings("deprecation")
    public String getHashedDeviceId() {
        return SignUtils.hashDeviceInfo(Build.SERIAL);
    }
}
