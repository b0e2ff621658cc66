/*
 * init stores context.getApplicationContext() in a static field, so a passed Activity is not held;
 * each later call replaces it.
 */
package com.xiaomi.micloudsdk.c;

import android.content.Context;

/**
 * The cloud SDK's start-up, called by the application: it keeps the application context.
 */
public class MiCloudSdk {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }
}
