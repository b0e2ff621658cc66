/*
 * Reports the process's Android user id as text, for example "0" for the device's primary user.
 */
package com.xiaomi.accountsdk.utils;

import android.os.UserHandle;

public class UserSpaceHelper {
    /**
     * The Android user the process runs as, so the server can tell the spaces of one device apart.
     */
    public static String getUserSpaceId() {
        return String.valueOf(UserHandle.myUserId());
    }
}
