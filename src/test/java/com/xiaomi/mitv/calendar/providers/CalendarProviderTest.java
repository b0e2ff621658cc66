/*
 * Exercises the calendar provider through the app's content resolver, where query parameters on
 * the URI change what it does. caller_is_syncadapter marks a write as the sync adapter's.
 * account_name and account_type scope inserts, queries and deletes to one account, and limit caps
 * the rows returned. A second test checks the dirty and deleted flags that separate the app's
 * edits from the sync adapter's.
 */
package com.xiaomi.mitv.calendar.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider as the sync calls it: caller_is_syncadapter, account and limit parameters. */
@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri sync = CalendarProviderContract.CalendarsTable.CONTENT_URI.buildUpon()
            .appendQueryParameter("caller_is_syncadapter", "true").build();

    /**
     * Adds the account name and the fixed account type as query parameters.
     */
    private static Uri withAccount(Uri uri, String name) {
        return uri.buildUpon().appendQueryParameter("account_name", name)
                .appendQueryParameter("account_type", "com.xiaomi").build();
    }

    /**
     * Counts the rows matching selection and always closes the cursor.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, new String[] {"_id"}, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void limitAndAccountParametersNarrowRows() {
        // Twelve rows for one account and one for another. The values are empty, so the account
        // comes only from the URI's parameters.
        for (int i = 0; i < 12; i++) {
            resolver.insert(withAccount(sync, "alice"), new ContentValues());
        }
        resolver.insert(withAccount(sync, "bob"), new ContentValues());

        // limit 10 cuts the thirteen rows down to ten.
        assertEquals(10, count(sync.buildUpon().appendQueryParameter("limit", "10").build(), null));
        assertEquals(12, count(withAccount(sync, "alice"), "account_type='com.xiaomi'"));
        // Deleting by account removes only the other account's single row, leaving the twelve.
        assertEquals(1, resolver.delete(withAccount(sync, "bob"), null, null));
        assertEquals(12, count(sync, null));
    }

    @Test
    public void appWritesAreMarkedForUploadAndSyncAdapterWritesAreNot() {
        Uri events = CalendarProviderContract.EventsTable.CONTENT_URI;
        // Same empty values, different caller: only the app's insert ends up dirty.
        Uri appRow = resolver.insert(events, new ContentValues());
        Uri syncRow = resolver.insert(events.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .build(), new ContentValues());
        assertEquals(1, count(events, "dirty=1"));

        // The app's delete only marks the row; the sync adapter's delete removes it.
        assertEquals(1, resolver.delete(syncRow, null, null));
        // Both rows remain after the app's delete, and the deleted one is now dirty as well.
        assertEquals(2, count(events, null));
        assertEquals(1, count(events, "deleted=1 AND dirty=1 AND _id=" + syncRow.getLastPathSegment()));
        // Adding the parameter to the row's own URI makes the delete final.
        resolver.delete(appRow.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null, null);
        assertEquals(1, count(events, null));
    }
}
