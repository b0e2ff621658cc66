/*
 * Counts call-log entries that are synced or unsynced by querying the system call log with SQL
 * selections. Both counts consider only rows with type 1, 2, 3, 4 or 10, presentation 1 and a
 * non-empty number. The synced count is 0 when there is no Xiaomi account, the unsynced count is 0
 * on devices without telephony, and the Wi-Fi-only count is a fixed 0.
 */
package miui.cloud.sync.providers;

import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

import miui.accounts.ExtraAccountManager;
import miui.cloud.sync.SyncInfoProviderBase;
import miui.cloud.util.SysHelper;

public final class CalllogSyncInfoProvider extends SyncInfoProviderBase {
    public static final String AUTHORITY = "call_log";
    private static final String SYNCED_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND presentation=1 AND number!='' AND mark_deleted=0 AND source_id IS NOT NULL";
    private static final String TAG = "CalllogSyncInfoProvider";
    /**
     * AND binds tighter than OR. A row is unsynced when it is new (no source_id, not deleted) or
     * when it is synced but marked deleted.
     */
    private static final String UNSYNCED_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND presentation=1 AND number!='' AND (source_id IS NULL AND mark_deleted=0 OR source_id IS NOT NULL AND mark_deleted=1)";
    private static final String VALID_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND presentation=1 AND number!=''";
    private static final String VALID_CALL_LOG_TYPES = "(1,2,3,4,10)";

    @Override
    public int getSyncedCount(Context context) {
        // With no account signed in, the method returns 0 without running a query.
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            if (isDebug()) {
                Log.d(TAG, "getSyncedCount(): no xiaomi account");
            }
            return 0;
        }
        // The selection is built to the same string as SYNCED_CALL_LOGS_SELECTION: valid rows that
        // are not marked deleted and have a source_id.
        int count = queryCount(context, CallLog.Calls.CONTENT_URI, VALID_CALL_LOGS_SELECTION + " AND " + "mark_deleted" + "=" + 0 + " AND " + "source_id" + " IS NOT NULL", null);
        if (isDebug()) {
            Log.d(TAG, "getSyncedCount(): count=" + count);
        }
        return count;
    }

    @Override
    public int getUnsyncedCount(Context context) {
        if (SysHelper.hasTelephonyFeature(context)) {
            int count = queryCount(context, CallLog.Calls.CONTENT_URI, UNSYNCED_CALL_LOGS_SELECTION, null);
            if (isDebug()) {
                Log.d(TAG, "getUnsyncedCount(): count=" + count);
            }
            return count;
        }
        // This line logs even when isDebug() is false, unlike the other log calls.
        Log.d(TAG, "getUnsyncedCount(): no telephony feature");
        return 0;
    }

    @Override
    public int getWifiOnlyUnsyncedCount(Context context) {
        return 0;
    }
}
