/*
 * Checks that the account settings intent carries the fixed action and target package, and passes
 * the caller's package and page name through as extras.
 */
package miui.accounts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest {
    @Test
    public void settingsIntentTargetsAccountApp() {
        // Both arguments come back unchanged in the extras key_package_name and key_page_name.
        Intent i = IntentHelper.getXiaomiAccountSettingsActivityIntent("com.xiaomi.mitv.calendar", "sync");
        assertEquals("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS", i.getAction());
        assertEquals("com.xiaomi.account", i.getPackage());
        assertEquals("com.xiaomi.mitv.calendar", i.getStringExtra("key_package_name"));
        assertEquals("sync", i.getStringExtra("key_page_name"));
    }
}
