/*
 * Asks the sync framework for forced manual syncs of the "deskclock_backup" and "settings_backup"
 * authorities on the account from ExtraAccountManager.getXiaomiAccount, and splits long text into
 * several debug log calls. Each public trigger looks up the account, does nothing if it is
 * missing, and hands off to requestManualSync. That method puts the "force" and "debug_command"
 * flags in the sync extras, and can add a single package name.
 */
package miui.cloud.backup.internal;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import miui.accounts.ExtraAccountManager;

public class BackupDebugHelper {
    // Logs every line in chunks of at most 1000 characters
    public static void debugLargeLog(String tag, String message) {
        for (String line : message.split("\n")) {
            // Integer division gives the number of full 1000-character chunks, and the loop runs
            // one extra pass for the remainder. A 2500-character line logs [0,1000), [1000,2000)
            // and [2000,2500). A 2000-character line, or an empty one, ends with an empty chunk.
            int chunkCount = line.length() / 1000;
            for (int i = 0; i <= chunkCount; i++) {
                int end;
                int start = i * 1000;
                if ((i + 1) * 1000 > line.length()) {
                    end = line.length();
                } else {
                    end = (i + 1) * 1000;
                }
                Log.d(tag, line.substring(start, end));
            }
        }
    }

    public static void debugRequestBackupDeskClock(Context context) {
        Account xiaomiAccount= ExtraAccountManager.getXiaomiAccount(context);
        // Without an account no sync is requested, and the caller is not told.
        if (xiaomiAccount != null) {
            requestDeskClockBackupManualSync(xiaomiAccount);
        }
    }

    public static void debugRequestBackupSettings(Context context) {
        Account xiaomiAccount= ExtraAccountManager.getXiaomiAccount(context);
        if (xiaomiAccount != null) {
            requestSettingsBackupManualSync(xiaomiAccount,null);
        }
    }

    public static void debugRequestBackupSettingsByPackage(Context context, String packageName) {
        Account xiaomiAccount= ExtraAccountManager.getXiaomiAccount(context);
        if (xiaomiAccount != null) {
            requestSettingsBackupManualSync(xiaomiAccount, packageName);
        }
    }

    private static void requestDeskClockBackupManualSync(Account account) {
        requestManualSync(account, "deskclock_backup", null);
    }

    /**
     * The flags and optional package name travel as sync extras to the adapter behind the
     * authority. The package name is added only when non-null, so a null value requests a sync of
     * every package.
     */
    private static void requestManualSync(Account account, String authority, String packageName) {
        Bundle bundle= new Bundle();
        bundle.putBoolean("force", true);
        bundle.putBoolean("debug_command", true);
        if (!(packageName == null)) {
            bundle.putString("packageName", packageName);
        }
        // requestSync only schedules the sync and returns at once, so the result is not known
        // here.
        ContentResolver.requestSync(account, authority, bundle);
    }

    private static void requestSettingsBackupManualSync(Account account, String packageName) {
        requestManualSync(account, "settings_backup", packageName);
    }
}
