package com.xiaomi.micloudsdk.c;

import android.content.Context;

/**
 * The cloud SDK's start-up (its name is the one the application calls): it keeps the application
 * context.
 */
public class c {
    private static Context sContext;

    public static void a(Context context) {
        sContext = context.getApplicationContext();
    }
}
