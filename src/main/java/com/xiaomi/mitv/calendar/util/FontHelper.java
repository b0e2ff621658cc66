/*
 * Loads the light digit font once per process and caches it in a static field under the class
 * lock.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * The light digit font: the system's copy where the TV has one, else the one the app ships in
 * its assets.
 */
public class FontHelper {
    private static final String FONT = "MIUI_EX_Light.ttf";
    private static Typeface typeface;

    public static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            // A copy in the system fonts directory is used when that file exists, otherwise the
            // asset under fonts/ is loaded. Every later call returns the cached Typeface.
            File system = new File("/system/fonts/" + FONT);
            typeface = system.exists() ? Typeface.createFromFile(system)
                    : Typeface.createFromAsset(context.getAssets(), "fonts/" + FONT);
        }
        return typeface;
    }

    /** The same font as getTypeface: each of the grid's cells asks for it, and it is read once. */
    public static Typeface loadTypeface(Context context) {
        return getTypeface(context);
    }
}
