/*
 * Builds an Intent that opens an account sync settings screen in one fixed package, carrying the
 * caller's package and page names as extras.
 */
package miui.accounts;

import android.content.Intent;

public class IntentHelper {

    public static final String ACTION_ACCOUNT_SETTINGS_ACTIVITY = "android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS";
    public static final String KEY_CALLING_ACCOUNT_PACKAGE_NAME = "key_package_name";
    public static final String KEY_CALLING_ACCOUNT_PAGE_NAME = "key_page_name";
    public static final String XIAOMI_ACCOUNT_PACKAGE_NAME = "com.xiaomi.account";

    public static Intent getXiaomiAccountSettingsActivityIntent(String packageName, String pageName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ACCOUNT_SETTINGS_ACTIVITY);
        // Setting the package limits resolution to that app, so others declaring this action
        // cannot receive it.
        intent.setPackage(XIAOMI_ACCOUNT_PACKAGE_NAME);
        intent.putExtra(KEY_CALLING_ACCOUNT_PACKAGE_NAME, packageName);
        intent.putExtra(KEY_CALLING_ACCOUNT_PAGE_NAME, pageName);
        return intent;
    }
}
