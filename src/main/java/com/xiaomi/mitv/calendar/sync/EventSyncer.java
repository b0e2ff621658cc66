/*
 * Turns server event records into ContentProviderOperations on the events table, each scoped to
 * one account by the account query parameters. Callers collect the deletes, updates and inserts
 * into one list and apply it themselves. Inserts record their ids in the caller's list, so a
 * record seen twice in one download becomes an update. toValues builds every row and looks up the
 * local calendar row for the event's calendar record id. After a download, finishDownload deletes
 * the synced events whose calendar row is gone.
 */
package com.xiaomi.mitv.calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The events half of the calendar sync: maps server event records (type "event", parentId = the
 * record id of their calendar) to rows of the provider's events table. Columns of a row:
 * _sync_id = record id, sync_data2 = eTag, sync_data3 = the calendar's record id, sync_data4 =
 * "seen in this resync" stamp, organizer = the account name. The content keys are the column
 * names.
 */
public class EventSyncer {
    private static final String TAG = "EventSyncer";

    /**
     * Every read and write in this class goes through this uri, which carries the
     * caller-is-syncadapter parameter set to "true".
     */
    public static final Uri eventsUri = CalendarProviderContract.EventsTable.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarProviderContract.CALLER_IS_SYNCADAPTER, Boolean.toString(true)).build();

    /**
     * Copied as text. In an update, a key missing from content leaves its column untouched, and a
     * JSON null clears it.
     */
    private static final String[] STRING_COLUMNS = {"title", "eventLocation", "description", "duration",
            "eventTimezone", "rrule"};
    /**
     * Copied as numbers through optLong, so a value that is not a number is stored as 0.
     */
    private static final String[] LONG_COLUMNS = {"dtstart", "dtend", "allDay"};

    /**
     * Only queues the delete, and nothing is removed until the caller applies operations;
     * contentResolver is not used.
     */
    public static void deleteEventBySyncId(ContentResolver contentResolver, Account account, String syncId,
            List<ContentProviderOperation> operations) {
        Log.i(TAG, "deleteEventBySyncId(): delete event " + syncId);
        operations.add(ContentProviderOperation.newDelete(SyncDataUtils.withAccount(eventsUri, account))
                .withSelection("_sync_id=?", new String[] {syncId}).build());
    }

    /**
     * Queries right away, unlike the queueing methods, so an insert still waiting in an operation
     * list is not found here; pendingEventIds in insertEvent covers that case.
     */
    public static boolean eventExists(ContentResolver contentResolver, String syncId) {
        Cursor cursor = contentResolver.query(eventsUri, new String[] {"_id"}, "_sync_id=?",
                new String[] {syncId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The update matches on _sync_id and does not set it; when no row has that id, applying the
     * operation changes zero rows.
     */
    public static void updateEvent(ContentResolver contentResolver, Account account, String syncId, long eTag,
            String calendarSyncId, ArrayList<ContentProviderOperation> operations, JSONObject content,
            boolean resync) {
        Log.i(TAG, "updateEvent(): update event " + syncId);
        operations.add(ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(eventsUri, account))
                .withSelection("_sync_id=?", new String[] {syncId})
                .withValues(toValues(contentResolver, account, eTag, calendarSyncId, content, resync))
                .build());
    }

    /**
     * Queues the insert of a server event. An event already queued in this download (its id is in
     * pendingEventIds) is updated instead, so it is not stored twice.
     */
    public static void insertEvent(ContentResolver contentResolver, Account account, String syncId, long eTag,
            String calendarSyncId, ArrayList<ContentProviderOperation> operations, JSONObject content,
            boolean resync, ArrayList<String> pendingEventIds) {
        if (pendingEventIds.contains(syncId)) {
            updateEvent(contentResolver, account, syncId, eTag, calendarSyncId, operations, content, resync);
            return;
        }
        Log.i(TAG, "insertEvent(): new event " + syncId);
        ContentValues values = toValues(contentResolver, account, eTag, calendarSyncId, content, resync);
        values.put("_sync_id", syncId);
        operations.add(ContentProviderOperation.newInsert(SyncDataUtils.withAccount(eventsUri, account))
                .withValues(values).build());
        // The caller owns pendingEventIds and must keep the same list for the whole download; a
        // fresh list per call would let the same record be inserted twice.
        pendingEventIds.add(syncId);
    }

    /** Removes the synced events whose calendar is gone. */
    public static void finishDownload(ContentResolver contentResolver, Account account) {
        // Runs at once rather than being queued. The subquery checks calendar_id against every
        // calendars row, not only this account's. Events without a _sync_id are kept.
        int count = contentResolver.delete(SyncDataUtils.withAccount(eventsUri, account),
                "_sync_id IS NOT NULL AND calendar_id NOT IN (SELECT _id FROM calendars)", null);
        Log.i(TAG, "finishDownload(): removed " + count + " events without calendar");
    }

    /**
     * dirty is cleared because the values come from the server. sync_data4 is written only on a
     * resync and is otherwise left as it was.
     */
    private static ContentValues toValues(ContentResolver contentResolver, Account account, long eTag,
            String calendarSyncId, JSONObject content, boolean resync) {
        ContentValues values = new ContentValues();
        for (String column : STRING_COLUMNS) {
            SyncDataUtils.putJsonString(content, values, column, column);
        }
        for (String column : LONG_COLUMNS) {
            if (content.has(column)) {
                values.put(column, content.isNull(column) ? null : Long.valueOf(content.optLong(column)));
            }
        }
        values.put("organizer", account.name);
        values.put("sync_data2", eTag);
        values.put("sync_data3", calendarSyncId);
        values.put("dirty", 0);
        if (resync) {
            values.put("sync_data4", 1);
        }
        // When calendarSyncId is null or has no local row, calendar_id is left out: an insert then
        // has no calendar, and an update keeps the old one.
        long calendarId = calendarId(contentResolver, calendarSyncId);
        if (calendarId >= 0) {
            values.put("calendar_id", calendarId);
        } else {
            Log.w(TAG, "no local calendar for record " + calendarSyncId);
        }
        return values;
    }

    /**
     * Returns the _id of the calendars row whose _sync_id is calendarSyncId. It returns -1 when
     * the id is null, the query returns no cursor or no row matches. With several matches the
     * first row is used.
     */
    private static long calendarId(ContentResolver contentResolver, String calendarSyncId) {
        if (calendarSyncId == null) {
            return -1;
        }
        Cursor cursor = contentResolver.query(CalendarSyncer.calendarsUri, new String[] {"_id"}, "_sync_id=?",
                new String[] {calendarSyncId}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
