/*
 * Drives a CloudAdvancedSettingsBase subclass as a real activity for one account and authority.
 * The main sync row mirrors the automatic sync setting, clicks flip that setting, and turning it
 * back on requests one sync. A shadow supplies the sync status listener calls, so the test can see
 * one observer registered while the screen is shown and none after pause. Losing the account
 * finishes the screen.
 */
package miui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusInfo;
import android.content.SyncStatusObserver;

import com.xiaomi.mitv.calendar.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudAdvancedSettingsTest.ShadowSyncStatus.class)
public class CloudAdvancedSettingsTest {
    private static final String AUTHORITY = "com.android.provider.calendar";

    /** The framework's sync status service, which Robolectric lacks: observers are kept, no sync has a status yet. */
    @Implements(ContentResolver.class)
    public static class ShadowSyncStatus extends ShadowContentResolver {
        /**
         * Static, so it spans the whole test; it should hold one entry while the screen is shown
         * and none once it is paused.
         */
        static final List<Object> observers = new ArrayList<>();

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            observers.add(callback);
            // The callback itself is the handle, so removal finds it by equality.
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            observers.remove(handle);
        }

        @Implementation
        protected static SyncStatusInfo getSyncStatus(Account account, String authority) {
            // No sync has a status, so the screen runs with a null status throughout.
            return null;
        }
    }

    /** A caller's screen: the account-wide row and two SIM rows. */
    public static class SyncSettings extends CloudAdvancedSettingsBase {
        @Override
        protected boolean canSync(boolean checked, String authority) {
            // Always allows the toggle, so every click changes the setting.
            return true;
        }

        @Override
        protected String getMainSyncPreferenceKey() {
            return "sync";
        }

        @Override
        protected int getPreferencesResourceId() {
            return R.xml.activate_sync_settings;
        }

        @Override
        protected String getSim1SyncPreferenceKey() {
            return "sync_sim1";
        }

        @Override
        protected String getSim2SyncPreferenceKey() {
            return "sync_sim2";
        }
    }

    @Test
    public void syncRowFollowsAutoSyncAndTogglingSwitchesItAndRequestsSync() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("u1", "com.xiaomi");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // Master and per-authority automatic sync are both on, so the row should start checked.
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // The authority and account reach the screen as intent extras; setup() runs it through
        // resume.
        ActivityController<SyncSettings> controller = Robolectric.buildActivity(SyncSettings.class,
                new Intent(app, SyncSettings.class).putExtra("authority", AUTHORITY).putExtra("account", account)).setup();
        SyncSettings screen = controller.get();
        SyncStatePreference row = (SyncStatePreference) screen.findPreference("sync");
        assertTrue(row.isChecked());
        // The SIM keys find no preference on this screen.
        assertNull(screen.findPreference("sync_sim1"));
        assertEquals(1, ShadowSyncStatus.observers.size());

        // Each click flips the row and writes the new state to the authority's automatic sync for
        // the account.
        row.onClick();
        assertFalse(row.isChecked());
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        row.onClick();
        assertTrue(row.isChecked());
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // Only the switch back on requests a sync, so one request in total after the off and on
        // clicks.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        // Pausing removes the status observer the screen registered.
        controller.pause();
        assertTrue(ShadowSyncStatus.observers.isEmpty());
        // An account list without the screen's account makes it finish.
        screen.onAccountsUpdated(new Account[0]);
        assertTrue(screen.isFinishing());
    }
}
