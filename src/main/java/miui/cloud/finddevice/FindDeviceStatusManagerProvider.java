/*
 * Reads Find Device status flags and the last session's user id from a content provider on demand.
 * Each public method builds its own URI from the fixed root, queries it, reads one value and
 * closes the cursor before returning or rethrowing. Nothing is cached or shared between calls
 * apart from the constant root, so the methods can be called in any order.
 */
package miui.cloud.finddevice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Static helpers that each query one path under ROOT_URI and read column 0 of the first row of the
 * result. Without a result (no Find Device provider) they give false, or null for the user id.
 */
public class FindDeviceStatusManagerProvider {
    private static final String AUTHORITY = "com.xiaomi.finddevice.provider";
    private static final Uri ROOT_URI = Uri.parse("content://com.xiaomi.finddevice.provider");

    private static Uri buildUri(String path) {
        return Uri.withAppendedPath(ROOT_URI, path);
    }

    public static boolean isOpen(Context ctx) {
        // No projection, selection or sort order is passed, so the path alone decides which value
        // the provider returns.
        Cursor cursor = ctx.getContentResolver().query(buildUri("isOpen"), null, null, null, null);
        try {
            boolean result = false;
            if (cursor != null) {
                cursor.moveToFirst();
                // Any positive value counts as true: 1 gives true, while 0 or a negative value
                // gives false.
                if (cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
            return result;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
    }

    /**
     * Same query-and-read pattern as isOpen, against the isLocked path.
     */
    public static boolean isLocked(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(buildUri("isLocked"), null, null, null, null);
        try {
            boolean result = false;
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
            return result;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
    }

    /**
     * Same pattern again, against the isLastStatusOpen path.
     */
    public static boolean isLastStatusOpen(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(buildUri("isLastStatusOpen"), null, null, null, null);
        try {
            boolean result = false;
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
            return result;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
    }

    /**
     * Same pattern again, against the isLastStatusLocked path.
     */
    public static boolean isLastStatusLocked(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(buildUri("isLastStatusLocked"), null, null, null, null);
        try {
            boolean result = false;
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) > 0) {
                    result = true;
                } else {
                    result = false;
                }
                cursor.close();
            }
            return result;
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
    }

    /**
     * Queries the lastSessionUserId path and returns column 0 as a string; unlike the flag
     * readers, it does no conversion.
     */
    public static String getLastUserIdLocked(Context ctx) {
        Cursor cursor = ctx.getContentResolver().query(buildUri("lastSessionUserId"), null, null, null, null);
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
