/*
 * Stand-in for the platform's miui.cloud.CloudSyncUtils: auto-sync over ContentResolver, a per-SIM
 * sync flag kept in Settings.Secure, and the last-sync summary. There is no analytics here.
 */
package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusInfo;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.xiaomi.accountsdk.activate.ActivateIntents;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

public class CloudSyncUtils {
    private static final String TAG = "CloudSyncUtils";

    /** -1: the main row is account-wide; this host keeps no default SIM for an authority. */
    public static int getSyncPrefDefaultSimIndex(Context context, String authority) {
        return -1;
    }

    public static void analyseActivateSource(Context context, String event, boolean enabled, String value, String authority) {
        Log.d(TAG, event + " " + authority + " enabled=" + enabled + " " + value);
    }

    public static void setMiCloudSync(Context context, Account account, String authority, String source, boolean enabled) {
        if (enabled && ContentResolver.getIsSyncable(account, authority) <= 0) {
            ContentResolver.setIsSyncable(account, authority, 1);
        }
        ContentResolver.setSyncAutomatically(account, authority, enabled);
        Log.d(TAG, source + " set sync of " + authority + " to " + enabled);
    }

    public static void setAutoSyncForSim(ContentResolver resolver, int simIndex, Account account, String authority, boolean enabled) {
        Settings.Secure.putInt(resolver, simSyncKey(simIndex, account, authority), enabled ? 1 : 0);
    }

    /** The SIM's own sync flag, and the SIM activated. */
    public static boolean getSyncEnabledWithActivation(Context context, Account account, String authority, int simIndex) {
        return Settings.Secure.getInt(context.getContentResolver(), simSyncKey(simIndex, account, authority), 0) == 1
                && ActivateStatusReceiver.getActivateStatus(simIndex) == ActivateIntents.ACTIVATE_STATUS_ACTIVATED;
    }

    /** The time of the last successful sync, or null when there was none. */
    public static CharSequence getLastSyncTimeSummary(Context context, SyncStatusInfo status) {
        if (status == null || status.lastSuccessTime == 0) {
            return null;
        }
        return DateUtils.formatDateTime(context, status.lastSuccessTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    private static String simSyncKey(int simIndex, Account account, String authority) {
        return "micloud_sync_" + authority + "_" + account.name + "_sim" + simIndex;
    }
}
