/*
 * Runs CalendarSyncAdapter.onPerformSync directly against a local records server and the app's
 * provider, then checks both sides. setUp points the cloud SDK at the server through a system
 * property and builds a SyncRequestFactory with the adapter's app and space ids, so tests can
 * create, fetch and delete server records as the adapter sees them. Local rows are written through
 * the resolver, with caller_is_syncadapter where a row must look already synced, and read back
 * with row(). Events that come down are also loaded with EventLoader to show they reach the
 * screens.
 */
package com.xiaomi.mitv.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.c.sync.ChangeBatch;
import com.xiaomi.c.sync.FetchRequest.FetchResult;
import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.micloudsdk.http.HttpUtils;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;
import com.xiaomi.micloudsdk.pdc.PdcRecordsServer;
import com.xiaomi.mitv.calendar.month.CalendarEvent;
import com.xiaomi.mitv.calendar.month.EventLoader;
import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync adapter's onPerformSync against the records stand-in and the app's provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncAdapterTest {
    /**
     * The sync account. Its name matches the accountName and ownerAccount put into server records
     * below.
     */
    private static final Account ALICE = new Account("alice", "com.xiaomi");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private PdcRecordsServer server;
    private SyncRequestFactory cloud;

    @Before
    public void setUp() throws Exception {
        server = PdcRecordsServer.start();
        // Set before the factory and every sync so that SDK requests reach the local server.
        // tearDown clears it so it does not outlive that server.
        System.setProperty(HttpUtils.SERVER_URL_PROPERTY, server.getUrl());
        cloud = new SyncRequestFactory(new Pdc4SyncServerAdapter(SyncConfig.APP_ID, SyncConfig.SPACE_ID));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpUtils.SERVER_URL_PROPERTY);
    }

    /**
     * Runs one sync for the account and fails the test at once if the result records an error.
     */
    private SyncResult sync(Account account) {
        SyncResult result = new SyncResult();
        new CalendarSyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(account, new Bundle(),
                CalendarProviderContract.AUTHORITY, null, result);
        assertFalse(result.hasError());
        return result;
    }

    /**
     * Marks a write as the sync adapter's, so the provider does not flag it dirty.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /** The first row's cells of the columns, or null when no row matches. */
    private String[] row(Uri uri, String selection, String... columns) {
        // Cells are read as strings, so numbers compare as decimal text and a NULL cell comes back
        // as null.
        Cursor c = resolver.query(uri, columns, selection, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] cells = new String[columns.length];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = c.getString(i);
            }
            return cells;
        } finally {
            c.close();
        }
    }

    /**
     * Creates one record on the server in a single-operation batch and returns the stored item
     * with its id and eTag.
     */
    private SyncItem put(String type, String parentId, JSONObject content) throws Exception {
        ChangeBatch batch = cloud.newBatch();
        batch.add(cloud.newCreateOperation(type, null, null, parentId, content));
        return batch.execute().getItem(0).getLocal();
    }

    private ArrayList<SyncItem> serverRecords() throws Exception {
        ArrayList<SyncItem> items = new ArrayList<SyncItem>();
        // An empty token fetches from the start, and only this one page is collected.
        FetchResult page = cloud.fetch("");
        for (int i = 0; i < page.getItemCount(); i++) {
            items.add(page.getItem(i));
        }
        return items;
    }

    /**
     * Starts the loader, requests events, then polls up to 200 times 10 ms apart, idling the main
     * looper so the completion callback can run. It stops the loader and fails if the callback
     * never ran.
     */
    private ArrayList<CalendarEvent> loadEvents() throws InterruptedException {
        EventLoader loader = new EventLoader(RuntimeEnvironment.getApplication());
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        final boolean[] done = new boolean[1];
        loader.start();
        loader.load(0, events, 0, () -> done[0] = true, null, EventLoader.LoadMode.DEFAULT);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.stop();
        assertTrue(done[0]);
        return events;
    }

    private Uri insertXiaomiCalendar(String accountName, ContentValues extra) {
        // The extra values are copied first, so the standard fields below overwrite any of the
        // same name.
        ContentValues values = new ContentValues(extra);
        values.put("account_name", accountName);
        values.put("account_type", "com.xiaomi");
        values.put("calendar_displayName", "calendar_displayname_xiaomi");
        values.put("ownerAccount", accountName);
        values.put("calendar_color", 0xff3366);
        // With no extras, the row goes in as the app's and is dirty, due for upload. With extras,
        // it goes in as the sync adapter's, like a row that is already synced.
        return resolver.insert(extra.size() > 0 ? asSyncAdapter(CalendarProviderContract.CalendarsTable.CONTENT_URI)
                : CalendarProviderContract.CalendarsTable.CONTENT_URI, values);
    }

    @Test
    public void firstSyncUploadsTheLocalCalendarAndASecondSendsNothing() throws Exception {
        // One dirty local calendar, and an empty server.
        insertXiaomiCalendar("alice", new ContentValues());

        sync(ALICE);
        ArrayList<SyncItem> records = serverRecords();
        assertEquals(1, records.size());
        SyncItem calendar = records.get(0);
        assertEquals("calendar", calendar.type);
        // The record carries the local calendar_color as calendarColor.
        assertEquals(0xff3366, calendar.content.getInt("calendarColor"));
        // After upload, the local row holds the server id in _sync_id and the eTag in cal_sync2,
        // and it is no longer dirty.
        String[] local = row(CalendarProviderContract.CalendarsTable.CONTENT_URI, null,
                "_sync_id", "cal_sync2", "dirty");
        assertEquals(calendar.id, local[0]);
        assertEquals(String.valueOf(calendar.eTag), local[1]);
        assertEquals("0", local[2]);

        // Nothing local is dirty now, so the second sync keeps the record's eTag. Fetching from
        // the stored sync token finds nothing newer.
        sync(ALICE);
        records = serverRecords();
        assertEquals(1, records.size());
        assertEquals(calendar.eTag, records.get(0).eTag);
        assertEquals(0, cloud.fetch(CalendarSyncer.getSyncToken(resolver)).getItemCount());
    }

    @Test
    public void serverRecordsComeDownAndServerDeletionsAreRemoved() throws Exception {
        // A calendar for the account, and an event whose parent is that calendar's record id.
        SyncItem calendar = put("calendar", null, new JSONObject().put("accountName", "alice")
                .put("accountType", "com.xiaomi").put("calendarDisplayName", "calendar_displayname_xiaomi")
                .put("ownerAccount", "alice"));
        SyncItem event = put("event", calendar.id, new JSONObject().put("title", "Dentist")
                .put("dtstart", 1797292800000L).put("dtend", 1797296400000L));

        sync(ALICE);
        // The event row points at the local _id of the calendar row that carries the calendar
        // record's id.
        String calendarId = row(CalendarProviderContract.CalendarsTable.CONTENT_URI,
                "_sync_id='" + calendar.id + "'", "_id")[0];
        assertEquals(calendarId, row(CalendarProviderContract.EventsTable.CONTENT_URI,
                "_sync_id='" + event.id + "'", "calendar_id")[0]);
        ArrayList<CalendarEvent> shown = loadEvents();
        assertEquals(1, shown.size());
        assertEquals("Dentist", shown.get(0).title);
        assertEquals(1797292800000L, shown.get(0).startMillis);

        // The event is deleted on the server with its current eTag. The next sync removes the
        // local row, and the loader then finds nothing.
        ChangeBatch batch = cloud.newBatch();
        batch.add(cloud.newDeleteOperation("event", event.id, event.eTag));
        assertTrue(batch.execute().getItem(0).isSuccess());
        sync(ALICE);
        assertEquals(null, row(CalendarProviderContract.EventsTable.CONTENT_URI, null, "_id"));
        assertTrue(loadEvents().isEmpty());
    }

    @Test
    public void resyncReplyRestartsFromAnEmptyToken() throws Exception {
        SyncItem calendar = put("calendar", null, new JSONObject().put("accountName", "alice")
                .put("accountType", "com.xiaomi").put("calendarDisplayName", "calendar_displayname_xiaomi"));
        // A stored sync state whose token the server does not know. Its reply makes the adapter
        // start over from an empty token.
        ContentValues state = new ContentValues();
        state.put("account_name", "alice");
        state.put("account_type", "com.xiaomi");
        state.put("data", "{\"syncType\":\"NORMAL\",\"syncToken\":\"unknown\",\"waterMark\":0}");
        resolver.insert(CalendarProviderContract.SyncStateTable.CONTENT_URI, state);
        // A synced event the server no longer has: the resync removes it.
        ContentValues stale = new ContentValues();
        stale.put("_sync_id", "gone");
        stale.put("organizer", "alice");
        // Inserted as the sync adapter, so the row is not dirty and has nothing to upload.
        resolver.insert(asSyncAdapter(CalendarProviderContract.EventsTable.CONTENT_URI), stale);

        sync(ALICE);
        // The calendar comes down with cal_sync4 left NULL.
        assertNotNull(row(CalendarProviderContract.CalendarsTable.CONTENT_URI,
                "_sync_id='" + calendar.id + "' AND cal_sync4 IS NULL", "_id"));
        assertEquals(null, row(CalendarProviderContract.EventsTable.CONTENT_URI, null, "_id"));
        // The stored state is back to NORMAL, with a new token that the server accepts.
        JSONObject data = new JSONObject(row(CalendarProviderContract.SyncStateTable.CONTENT_URI, null, "data")[0]);
        assertEquals("NORMAL", data.getString("syncType"));
        assertTrue(cloud.fetch(data.getString("syncToken")).isSuccess());
    }

    /**
     * Before each of the three steps, failNext(401, 0) arms a 401 reply from the server.
     */
    @Test(timeout = 20000)
    public void anAuthFailureEndsTheFetchTheUploadAndTheGetWithAnError() throws Exception {
        CalendarSyncAdapter adapter = new CalendarSyncAdapter(RuntimeEnvironment.getApplication());
        SyncResult result = new SyncResult();
        server.failNext(401, 0);
        // With nothing local, only the fetch runs into the 401, and the result records an error.
        adapter.onPerformSync(ALICE, new Bundle(), CalendarProviderContract.AUTHORITY, null, result);
        assertTrue(result.hasError());
        // A dirty calendar now exists, so the sync also has an upload to end with the error.
        insertXiaomiCalendar("alice", new ContentValues());
        result = new SyncResult();
        server.failNext(401, 0);
        adapter.onPerformSync(ALICE, new Bundle(), CalendarProviderContract.AUTHORITY, null, result);
        assertTrue(result.hasError());
        server.failNext(401, 0);
        // Outside a sync, the same failure comes out of fetchRecordBySyncId as a SyncException.
        assertThrows(SyncException.class, () -> CalendarSyncer.fetchRecordBySyncId("r1"));
    }

    @Test
    public void afterAnAccountSwitchTheOldCalendarAndItsEventsAreMarkedForUpload() throws Exception {
        // A calendar and an event that look synced under the first account: sync ids and version
        // values are set, and they are inserted as the sync adapter, so neither is dirty.
        ContentValues synced = new ContentValues();
        synced.put("_sync_id", "old-calendar");
        synced.put("cal_sync2", "4");
        long calendarId = Long.parseLong(insertXiaomiCalendar("alice", synced).getLastPathSegment());
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("_sync_id", "old-event");
        event.put("sync_data2", "7");
        resolver.insert(asSyncAdapter(CalendarProviderContract.EventsTable.CONTENT_URI), event);

        // Syncing as another account takes the calendar over. Its account fields take the new
        // name, it gets a new server id and, once uploaded, is not dirty. Its event loses _sync_id
        // and sync_data2 and stays dirty for a later upload.
        sync(new Account("bob", "com.xiaomi"));
        String[] calendar = row(CalendarProviderContract.CalendarsTable.CONTENT_URI, null,
                "account_name", "ownerAccount", "_sync_id", "dirty");
        assertEquals("bob", calendar[0]);
        assertEquals("bob", calendar[1]);
        assertNotEquals("old-calendar", calendar[2]);
        assertEquals("0", calendar[3]);
        // The uploaded record names the new account as owner.
        assertEquals("bob", serverRecords().get(0).content.getString("ownerAccount"));
        String[] events = row(CalendarProviderContract.EventsTable.CONTENT_URI, null,
                "dirty", "_sync_id", "sync_data2");
        assertEquals("1", events[0]);
        assertEquals(null, events[1]);
        assertEquals(null, events[2]);
    }
}
