/*
 * Tests the sync-count and find-device status helpers by registering RowsProvider under another
 * app's authority, inserting rows through the ContentResolver, and checking what the helpers
 * derive from those rows. Each test gets a fresh Robolectric application, so rows, accounts and
 * provider registrations never carry over from one test to the next. The tests that register
 * nothing check the fallback values the helpers give when the other app is absent.
 */
package miui.cloud.sync.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import miui.cloud.finddevice.FindDeviceStatusManagerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RowsProvider;

/** The count and status helpers read the rows the other apps' (stand-in) providers hold. */
@RunWith(RobolectricTestRunner.class)
public class SyncInfoProvidersTest {
    /**
     * The helpers are handed this application context, and the rows are inserted through its
     * resolver, so both sides reach the same registered providers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * keyValues alternates column name and value, so it must have an even length, or keyValues[i +
     * 1] throws.
     */
    private void row(String uri, Object... keyValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // Only Integer and String values are handled. A null value fails instanceof and takes
            // the String branch, which stores a null column, as the null sourceid rows below need.
            if (value instanceof Integer)
                v.put((String) keyValues[i], (Integer) value);
            else
                v.put((String) keyValues[i], (String) value);
        }
        // The insert goes to whatever provider is registered for the URI's authority, so
        // setupContentProvider must be called before any row.
        resolver.insert(Uri.parse(uri), v);
    }

    private void bookmark(int id, int dirty, String sourceId) {
        row("content://com.miui.browser/bookmarks", "_id", id, "dirty", dirty, "sourceid", sourceId);
    }

    private void history(String sourceId, int deleted) {
        row("content://com.miui.browser/historysync", "sourceid", sourceId, "deleted", deleted);
    }

    @Test
    public void browserCountsBookmarksAndHistoryWithoutTheRoot() {
        // The bookmark and history inserts below depend on AUTHORITY naming the same authority as
        // their URIs.
        Robolectric.setupContentProvider(RowsProvider.class, BrowserSyncInfoProvider.AUTHORITY);
        // Seven rows vary the dirty, deleted and sourceid columns, including a null sourceid and a
        // bookmark whose sourceid is "root". From them the helper is expected to report 2 synced
        // and 3 unsynced.
        bookmark(1, 0, "root");
        bookmark(2, 0, "s2");
        bookmark(3, 1, "s3");
        bookmark(4, 0, null);
        history("h1", 0);
        history(null, 0);
        history("h3", 1);
        BrowserSyncInfoProvider browser = new BrowserSyncInfoProvider();
        assertEquals(1 + 1, browser.getSyncedCount(context));
        assertEquals(1 + 2, browser.getUnsyncedCount(context));
    }

    @Test
    public void browserCountIsUnknownWithoutTheBrowser() {
        // No provider is registered here, so -1 separates "browser missing" from a real count of
        // 0.
        assertEquals(-1, new BrowserSyncInfoProvider().getSyncedCount(context));
    }

    @Test
    public void callLogCountsSyncedRowsOnlyWithAnAccount() {
        Robolectric.setupContentProvider(RowsProvider.class, CalllogSyncInfoProvider.AUTHORITY);
        String calls = "content://call_log/calls";
        // Of these three rows, only one is expected to count; the other two carry mark_deleted 1
        // or an empty number.
        row(calls, "type", 1, "presentation", 1, "number", "10086", "mark_deleted", 0, "source_id", "s1");
        row(calls, "type", 2, "presentation", 1, "number", "10010", "mark_deleted", 1, "source_id", "s2");
        row(calls, "type", 3, "presentation", 1, "number", "", "mark_deleted", 0, "source_id", "s3");
        CalllogSyncInfoProvider callLog = new CalllogSyncInfoProvider();
        // With the same rows and no account yet, the count is 0.
        assertEquals(0, callLog.getSyncedCount(context));
        // The account is of type "com.xiaomi" and has no password or user data, yet the count then
        // becomes 1. The result therefore depends on an account being present, not on the rows
        // alone.
        AccountManager.get(context).addAccountExplicitly(new Account("u1", "com.xiaomi"), null, null);
        assertEquals(1, callLog.getSyncedCount(context));
    }

    @Test
    public void findDeviceStatusReadsTheFirstRow() {
        Robolectric.setupContentProvider(RowsProvider.class, "com.xiaomi.finddevice.provider");
        // Each status is a separate path under the find-device authority, with its answer in the
        // "value" column: 1 reads as open, 0 as not locked, and the string is returned as it is.
        row("content://com.xiaomi.finddevice.provider/isOpen", "value", 1);
        row("content://com.xiaomi.finddevice.provider/isLocked", "value", 0);
        row("content://com.xiaomi.finddevice.provider/lastSessionUserId", "value", "12345");
        assertTrue(FindDeviceStatusManagerProvider.isOpen(context));
        assertFalse(FindDeviceStatusManagerProvider.isLocked(context));
        assertEquals("12345", FindDeviceStatusManagerProvider.getLastUserIdLocked(context));
    }

    @Test
    public void findDeviceStatusIsOffWithoutTheFindDeviceApp() {
        // With no provider registered, every status falls back to off, not locked, or a null user
        // id, instead of failing.
        assertFalse(FindDeviceStatusManagerProvider.isOpen(context));
        assertFalse(FindDeviceStatusManagerProvider.isLastStatusLocked(context));
        assertNull(FindDeviceStatusManagerProvider.getLastUserIdLocked(context));
    }
}
