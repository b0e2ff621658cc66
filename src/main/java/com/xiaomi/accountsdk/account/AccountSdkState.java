/*
 * Static getters expose process-wide account state: device name and model, a token and secret
 * pair, the last sync time and the application object. setLastSyncTime is the only writer here.
 * getApplicationContext fails fast when a context was marked as set but the stored application is
 * null.
 */
package com.xiaomi.accountsdk.account;

import android.app.Application;

public class AccountSdkState {
    private static String sDeviceName;
    private static String sDeviceModel;
    private static volatile String sVolatileToken;
    private static volatile String sVolatileSecret;
    private static long sLastSyncTime;
    private static volatile Application sApplication;
    private static boolean sContextSet;

    public static String getDeviceName() {
        return sDeviceName;
    }

    public static void setLastSyncTime(long time) {
        sLastSyncTime = time;
    }

    public static String getDeviceModel() {
        return sDeviceModel;
    }

    public static synchronized String getVolatileToken() {
        return sVolatileToken;
    }

    public static synchronized String getVolatileSecret() {
        return sVolatileSecret;
    }

    public static long getLastSyncTime() {
        return sLastSyncTime;
    }

    public synchronized static Application getApplicationContext() {
        // Throws only when the flag says a context was set but the field is null. Before any
        // context is marked as set, it returns null without throwing.
        if (sContextSet && sApplication == null) {
            throw new IllegalStateException("getApplicationContext should be called after setApplicationContext() or ensureApplicationContext()");
        }
        return sApplication;
    }
}
