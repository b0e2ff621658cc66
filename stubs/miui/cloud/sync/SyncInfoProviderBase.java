/*
 * Stand-in for the platform's miui.cloud.sync.SyncInfoProviderBase, the base of the per-app sync
 * count providers: the three counts and a row count of a query (-1 when it fails).
 */
package miui.cloud.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public abstract class SyncInfoProviderBase {
    private static final String TAG = "SyncInfoProviderBase";

    public abstract int getSyncedCount(Context context);

    public abstract int getUnsyncedCount(Context context);

    public abstract int getWifiOnlyUnsyncedCount(Context context);

    protected boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    protected int queryCount(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            return cursor == null ? -1 : cursor.getCount();
        } catch (RuntimeException e) {
            Log.w(TAG, "queryCount failed: " + uri, e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
