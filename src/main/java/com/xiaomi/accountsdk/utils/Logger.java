/*
 * Thin static pass-throughs to android.util.Log at the error and warning levels.
 */
package com.xiaomi.accountsdk.utils;

import android.util.Log;

public class Logger {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
