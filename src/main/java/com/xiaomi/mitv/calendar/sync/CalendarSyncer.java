/*
 * Keeps the calendar provider's cloud calendars and their events in step with a remote sync
 * service. Calendar and event records are downloaded page by page, and dirty local calendars are
 * uploaded in batches. All state is static: init sets the request client and the account,
 * getWaterMark also sets the account, and the other methods read both, so init must run before any
 * method that talks to the server. Download and upload both build ContentProviderOperation lists
 * and apply them to the provider, while the account's sync type, token and watermark live as JSON
 * in the sync-state table. During a resync each calendar seen from the server is stamped in
 * cal_sync4, and operationAfterReSync then deletes unstamped rows and clears the stamps.
 */
package com.xiaomi.mitv.calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.c.sync.ChangeBatch;
import com.xiaomi.c.sync.ChangeBatch.ChangeBatchResult;
import com.xiaomi.c.sync.FetchRequest.FetchResult;
import com.xiaomi.c.sync.GetRequest;
import com.xiaomi.c.sync.ItemOperation.MergeResult;
import com.xiaomi.c.sync.SyncEnums.IdType;
import com.xiaomi.c.sync.SyncEnums.RecordState;
import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.micloudsdk.exception.CloudRequestException;
import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;
import com.xiaomi.mitv.calendar.sync.SyncConfig.SyncType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static sync helper for calendars. Shared state (client, account) is set by init or getWaterMark
 * and is read by every other method, so one of them must run first.
 */
public class CalendarSyncer {

    private static final String TAG = "CalendarSyncer";
    /**
     * Display name of the cloud calendar row. calendarToJson sends it on every upload, and
     * cleanSyncTag and uploadCalendar use it in their selections.
     */
    private static final String STR_CALENDAR_DISPLAY_NAME = "calendar_displayname_xiaomi";
    /**
     * Display name of a calendar under the "LOCAL" account type. uploadCalendar selects it too,
     * and buildUploadKey rewrites it to the cloud display name, so both calendars produce the same
     * upload key.
     */
    private static final String STR_CALENDAR_DISPLAY_NAME_LOCAL = "calendar_displayname_local";

    /**
     * Both URIs carry caller_is_syncadapter=true, the query parameter the calendar provider
     * contract uses to mark calls made by a sync adapter.
     */
    public static final Uri calendarsUri = (CalendarProviderContract.CalendarsTable.CONTENT_URI.buildUpon()).appendQueryParameter("caller_is_syncadapter", Boolean.toString(true)).build();
    public static final Uri syncStateUri = (CalendarProviderContract.SyncStateTable.CONTENT_URI.buildUpon()).appendQueryParameter("caller_is_syncadapter", Boolean.toString(true)).build();

    /**
     * Adds limit=10 to the calendars query, so each uploadCalendar pass asks for at most ten rows
     * and repeats until a pass finds nothing to send.
     */
    public static final Uri calendarsLimitUri = calendarsUri.buildUpon().appendQueryParameter("limit", String.valueOf(10)).build();

    /**
     * Set only by init. getWaterMark sets the account but not this client.
     */
    private static SyncRequestFactory client;
    // session level
    private static Account account;

    // values
    private static final String STR_ACCOUNT_TYPE = "com.xiaomi";
    /**
     * Sent as "name" for every uploaded calendar, whatever the local row's name column holds.
     */
    private static final String STR_CALENDAR_NAME = "Cloud Calendar";

    /**
     * Bounds the loop in fetchRecordBySyncId.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Written to sync_events only on calendars that updateCalendar inserts.
     */
    private static final int CALENDAR_SYNC_ENABLE = 1;

    // end of values

    // projections

    private static final String calendarProjection[] = new String[] {"_id", "account_name", "account_type", "_sync_id",
            "dirty", "mutators", "name", "calendar_displayName", "calendar_color", "calendar_access_level", "visible",
            "calendar_location", "calendar_timezone", "ownerAccount", "isPrimary", "canOrganizerRespond",
            "canModifyTimeZone", "canPartiallyUpdate", "maxReminders", "allowedReminders", "allowedAvailability",
            "allowedAttendeeTypes", "cal_sync2", "deleted"};
    /**
     * getSyncStateData reads index 3, the data column.
     */
    public static final String syncStateProjection[] = new String [] {"_id", "account_name", "account_type", "data"};
    /**
     * updateCalendar reads index 4 (cal_sync2) as the stored eTag.
     */
    public static final String[] calendarSyncColumns = new String[] {"_id", "dirty", "deleted", "_sync_id", "cal_sync2", "cal_sync3"};

    // end of projections

    public static int getCalendarId(ContentResolver contentResolver, String specialCals[])
        throws IllegalArgumentException
    {
        Cursor cursor = null;

        try {
            // specialCals fills both placeholders, so it must hold the account type and the
            // display name, in that order. The _id of the first matching row is returned as an
            // int.
            cursor = contentResolver.query(calendarsUri, new String[] {"_id" },
                    "account_type=? AND calendar_displayName=?", specialCals, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reached when the cursor is null or has no rows. specialCals[0] and [1] are read again
        // here, and the -1 result means that no such calendar exists.
        Log.i("CalendarSyncer","getCalendarId(): target calendar does not exist. accountType:" + specialCals[0] +
                ", displayName:" + specialCals[1]);
        return -1;
    }

    public static long getWaterMark(Context context, Account account) {
        // Sets the shared account as a side effect, so later calls use this account even if init
        // has not run.
        CalendarSyncer.account = account;
        ContentResolver contentResolver = context.getContentResolver();

        // getSyncStateData reads the shared account, so the assignment above has to come first.
        JSONObject syncStateData = getSyncStateData(contentResolver);

        SyncType syncType = getSyncType(contentResolver);
        // A stored watermark is reported only in NORMAL mode. RESYNC or DEDUPLICATION state
        // returns 0.
        if (!SyncType.NORMAL.equals(syncType)) {
            Log.i(TAG, "getWaterMark(): nothing to get. syncType:" + syncType.toString());
            return 0;
        }

        // A missing key, or no sync-state row at all (getSyncStateData then returns an empty
        // object), yields 0.
        long waterMark = syncStateData.optLong("waterMark", 0);
        Log.i(TAG, "getWaterMark(): " +waterMark);
        return waterMark;
    }

    /**
     * Maps server JSON keys to provider columns, the reverse of calendarToJson. A few names
     * differ: maxReminder to maxReminders, allowedReminder to allowedReminders, and
     * allowedAttendeeType to allowedAttendeeTypes.
     */
    public static ContentValues jsonToCalendarValues(JSONObject content)
            throws IllegalArgumentException {
        // A null body is rejected before any values are built.
        if (content == null) {
            throw new IllegalArgumentException("illegal calendar content");
        }

        ContentValues contentValues = new ContentValues();
        // The server's account name and type are copied straight into the row's account columns.
        SyncDataUtils.putJsonString(content, contentValues, "accountName", "account_name");
        SyncDataUtils.putJsonString(content, contentValues, "accountType", "account_type");
        SyncDataUtils.putJsonString(content, contentValues, "name", "name");
        SyncDataUtils.putJsonString(content, contentValues, "calendarDisplayName", "calendar_displayName");

        SyncDataUtils.putJsonInt(content, contentValues, "calendarColor", "calendar_color");
        SyncDataUtils.putJsonInt(content, contentValues, "calendarAccessLevel", "calendar_access_level");
        SyncDataUtils.putJsonInt(content, contentValues, "visible", "visible");
        SyncDataUtils.putJsonString(content, contentValues, "calendarLocation", "calendar_location");
        SyncDataUtils.putJsonString(content, contentValues, "calendarTimeZone", "calendar_timezone");
        SyncDataUtils.putJsonString(content, contentValues, "ownerAccount", "ownerAccount");
        SyncDataUtils.putJsonInt(content, contentValues, "isPrimary", "isPrimary");
        SyncDataUtils.putJsonInt(content, contentValues, "canOrganizerRespond", "canOrganizerRespond");
        SyncDataUtils.putJsonInt(content, contentValues, "canModifyTimeZone", "canModifyTimeZone");
        SyncDataUtils.putJsonInt(content, contentValues, "canPartiallyUpdate", "canPartiallyUpdate");
        SyncDataUtils.putJsonInt(content, contentValues, "maxReminder", "maxReminders");
        SyncDataUtils.putJsonString(content, contentValues, "allowedReminder", "allowedReminders");
        SyncDataUtils.putJsonString(content, contentValues, "allowedAvailability", "allowedAvailability");
        SyncDataUtils.putJsonString(content, contentValues, "allowedAttendeeType", "allowedAttendeeTypes");

        return contentValues;
    }

    public static SyncItem fetchRecordBySyncId(String syncId)
            throws JSONException, SyncException, CloudRequestException, IOException, BadPaddingException,
            IllegalBlockSizeException
    {
        int retry = 0;
        String errStr = "fetchRecordBySyncId(): fail to fetch record";

        // retry changes only on RETRIABLE_ERROR, and handleRetry throws once it passes
        // MAX_RETRY_COUNT; every other error throws a SyncException at once.
        while (retry <= MAX_RETRY_COUNT) {
            // Uses the shared client, so init must have run first.
            GetRequest.GetResult response = client.get(syncId);
            Log.i(TAG, "fetchRecordBySyncId(): response result: " + SyncDataUtils.describeResult(response));
            if (response.isSuccess()) {
                SyncItem result = response.getItem();
                Log.i("CalSyncV:CalendarSyncer", "fetchRecordBySyncId(): " + SyncDataUtils.describeItem(result));
                return result;
            }

            // Only RETRIABLE_ERROR keeps the loop going. The other three listed types throw a
            // SyncException at once.
            switch (response.getErrorType()) {
            case UNRETRIABLE_ERROR:
                throw new SyncException("retriable is false when get record by syncId. "
                        + SyncDataUtils.describeResult(response));
            case RETRIABLE_ERROR:
                retry = SyncDataUtils.handleRetry(retry, SyncDataUtils.describeResult(response),
                        response.getRetryAfter());
                break;
            case AUTH_FAILED:
                Log.i(TAG, "fetchRecordBySyncId(): auth failed");
                throw new SyncException(errStr + ": auth failed");
            case NEED_RESYNC:
                Log.i(TAG, "fetchRecordBySyncId(): need resync");
                throw new SyncException(errStr + ": need resync");
            }
        }

        // Reached only when retry grows past MAX_RETRY_COUNT without handleRetry throwing.
        throw new SyncException(errStr);
    }

    /**
     * Builds the upload body from one row read with calendarProjection. The indexes must match
     * that array's order, from 8 (calendar_color) to 21 (allowedAttendeeTypes). Account name,
     * account type, name, display name and owner come from the shared account and constants, not
     * the row, so a row under the "LOCAL" account type is uploaded under the cloud account.
     */
    private static JSONObject calendarToJson(Cursor cursor)
            throws JSONException
    {
        JSONObject content = new JSONObject();
        // Dereferences the shared account, which must be set.
        content.put("accountName", account.name);
        content.put("accountType", STR_ACCOUNT_TYPE);
        content.put("name", STR_CALENDAR_NAME);
        content.put("calendarDisplayName", STR_CALENDAR_DISPLAY_NAME);
        content.put("ownerAccount", account.name);

        SyncDataUtils.putCursorInt(cursor, content, 8, "calendarColor");
        SyncDataUtils.putCursorInt(cursor, content, 9, "calendarAccessLevel");
        SyncDataUtils.putCursorInt(cursor, content, 10, "visible");
        SyncDataUtils.putCursorString(cursor, content, 11, "calendarLocation");
        SyncDataUtils.putCursorString(cursor, content, 12, "calendarTimeZone");
        SyncDataUtils.putCursorInt(cursor, content, 14, "isPrimary");
        SyncDataUtils.putCursorInt(cursor, content, 15, "canOrganizerRespond");
        SyncDataUtils.putCursorInt(cursor, content, 16, "canModifyTimeZone");
        SyncDataUtils.putCursorInt(cursor, content, 17, "canPartiallyUpdate");
        // Index 18 is the maxReminders column, sent under the key maxReminder to match
        // jsonToCalendarValues.
        SyncDataUtils.putCursorInt(cursor, content, 18, "maxReminder");
        SyncDataUtils.putCursorString(cursor, content, 19, "allowedReminder");
        SyncDataUtils.putCursorString(cursor, content, 20, "allowedAvailability");
        SyncDataUtils.putCursorString(cursor, content, 21, "allowedAttendeeType");

        return content;
    }

    private static void markCalendarErrorInfo(long calendarId, ArrayList<ContentProviderOperation> batch,
            boolean isError) {
        Log.i(TAG, "markCalendarErrorInfo(): mark calendar " + calendarId + " error");
        // Only queues the update into batch. The caller applies it.
        Uri uri = ContentUris.withAppendedId(calendarsUri, calendarId);

        ContentValues values = new ContentValues();
        // true excludes the calendar from uploadCalendar's query; false clears the mark so it is
        // uploaded again.
        if (isError) {
            // A non-null cal_sync5 excludes the row through uploadCalendar's "cal_sync5 IS NULL"
            // filter.
            values.put("cal_sync5", true);
        } else {
            values.putNull("cal_sync5");
        }

        batch.add((ContentProviderOperation.newUpdate((SyncDataUtils.withAccount(uri, account))))
                .withValues(values).build());
    }

    /**
     * Detaches synced data from the cloud. Events of the calendars found below are marked dirty
     * with their sync id and sync_data2 to sync_data4 cleared. Then the cloud calendar row is
     * reset to dirty, with no sync id, eTag or resync stamp, and with owner "owner_account_local".
     */
    public static void cleanSyncTag(ContentResolver contentResolver)
            throws JSONException, OperationApplicationException, RemoteException {
        Log.i(TAG, "cleanSyncTag(): START");
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        List<Long> localCalendarIds;

        String[] selectionArgs = new String[2];
        selectionArgs[0] = account.name;
        selectionArgs[1] = STR_ACCOUNT_TYPE;
        // Uses the plain CONTENT_URI, without the sync-adapter parameter. "ownerAccount<>?"
        // matches calendars of this account type whose owner is not the current account name.
        Cursor localCalendars = contentResolver.query(CalendarProviderContract.CalendarsTable.CONTENT_URI, new String[] {"_id"},
                "ownerAccount<>? and account_type=?", selectionArgs, null);
        if (localCalendars != null) {
            // The capacity of 4 is only a starting size. The list grows as needed.
            localCalendarIds = new ArrayList<Long>(4);
            try {
                while (localCalendars.moveToNext()) {
                    Log.i(TAG, "cleanSyncTag(): clean calendar " + localCalendars.getLong(0));
                    localCalendarIds.add(localCalendars.getLong(0));
                }
            } finally {
                localCalendars.close();
            }

            if (! localCalendarIds.isEmpty()) {
                for (Long calendarId : localCalendarIds) {
                // Adds one update per collected calendar, each selecting that calendar's events by
                // calendar_id.
                batch.add(ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(EventSyncer.eventsUri, account))
                        .withSelection("calendar_id=?", new String[]{String.valueOf(calendarId)})
                        .withValue("dirty", 1)
                        .withValue("_sync_id", null)
                        .withValue("sync_data2", null)
                        .withValue("sync_data3", null)
                        .withValue("sync_data4", null)
                        .build());
                }

                // Matches every calendar of this type with the cloud display name, not only the
                // ids collected above. With dirty=1 and no _sync_id, the row falls within
                // uploadCalendar's selection again as long as cal_sync5 is null, so it is sent as
                // a create.
                batch.add(ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(calendarsUri, account))
                        .withSelection("account_type=? AND calendar_displayName=?",
                                new String[] {STR_ACCOUNT_TYPE, STR_CALENDAR_DISPLAY_NAME})
                        .withValue("dirty", 1)
                        .withValue("_sync_id", null)
                        .withValue("cal_sync2", null)
                        .withValue("cal_sync4", null)
                        .withValue("ownerAccount", "owner_account_local")
                        .build());
            } else {
                Log.i(TAG, "cleanSyncTag(): nothing to clean");
            }
        }

        // Nothing is applied when the query returned null or found no calendars.
        if (! batch.isEmpty()) {
            // All updates go to the provider in one applyBatch call.
            contentResolver.applyBatch("com.android.provider.calendar", batch);
        }
        Log.i(TAG, "cleanSyncTag(): FINISH");
    }

    /**
     * Queues an update when a row with this _sync_id exists, or an insert when none does. The row
     * gets the server's content, the eTag in cal_sync2 and dirty=0, so after it is applied
     * uploadCalendar's "dirty=1 OR _sync_id IS NULL" filter no longer selects it.
     */
    private static void updateCalendar(ContentResolver contentResolver, Account account, String syncId, long eTag,
            List<ContentProviderOperation> operations, JSONObject content, boolean reSync)
            throws BadPaddingException, IllegalBlockSizeException, SyncException, CloudRequestException, IOException {
        Log.i(TAG, "updateCalendar(): update calendar " + syncId);

        Cursor cursor = null;
        int calendarId;
        String[] selectionArgs = new String[] {syncId};

        try {
        cursor = contentResolver.query(calendarsUri, calendarSyncColumns, "_sync_id=?", selectionArgs, null);
        // A null cursor queues nothing.
        if (cursor != null) {
            ContentValues values = jsonToCalendarValues(content);
            // appendCalendarUploadOperation later reads this column (index 22) as the eTag to send
            // with updates and deletes.
            values.put("cal_sync2", eTag);
            values.put("dirty", 0);
            if (reSync) {
                Log.i(TAG, "updateCalendar(): calendar " + syncId + " resync");
                // Stamp that operationAfterReSync checks. A calendar seen during the resync keeps
                // a non-null cal_sync4 and escapes its delete.
                values.put("cal_sync4", 1);
            }

            ContentProviderOperation opearation;

            if (cursor.moveToFirst()) {
                Log.i(TAG, "updateCalendar(): calendar " + syncId + " exist, update it");
                // The eTag-equal shortcut is skipped during a resync because the row must still
                // receive its cal_sync4 stamp; without it operationAfterReSync would delete a
                // calendar that still exists on the server.
                if (eTag == cursor.getLong(4) &&
                        ! reSync) {
                    Log.i(TAG, "updateCalendar(): local watermark(" + eTag + ") is same with server watermark, skip.");
                    return;
                }
                // Only the first matching row is changed, addressed by its _id URI.
                calendarId = cursor.getInt(0);
                opearation = ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(ContentUris.withAppendedId(
                        calendarsUri, calendarId), account))
                        .withValues(values).build();
            } else {
                Log.i(TAG, "updateCalendar(): new record " + syncId + ", insert it");
                // A new row takes the server id as its _sync_id, and event sync is turned on for
                // it.
                values.put("_sync_id", syncId);
                values.put("sync_events", CALENDAR_SYNC_ENABLE);
                opearation = ContentProviderOperation.newInsert(SyncDataUtils.withAccount(calendarsUri, account))
                        .withValues(values).build();
            }
            // Only queued. downloadRecords applies it right after each calendar record.
            operations.add(opearation);
        }
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private static void deleteCalendarBySyncId(
            ContentResolver contentResolver, Account account, String syncId,
            List<ContentProviderOperation> operations) {
        // A null list makes this a silent no-op.
        if (operations == null) {
            return;
        }

        Log.i(TAG, "deleteCalendarBySyncId(): delete calendar " + syncId);
        // Queues a delete of every calendar row carrying this _sync_id.
        operations.add(ContentProviderOperation.newDelete(SyncDataUtils.withAccount(calendarsUri, account))
                .withSelection("_sync_id=?", new String[]{syncId})
                .build());
    }

    /**
     * Stores version "4.1" JSON holding syncType, waterMark and syncToken in the shared account's
     * sync-state row. It updates, inserts or deletes that row depending on whether the row exists
     * and whether the token is empty.
     */
    public static void saveSyncStateData(ContentResolver contentResolver, SyncType syncType,
            String syncToken, long waterMark)
            throws JSONException, RemoteException, OperationApplicationException {
        // Reads the shared account, which must be set.
        String[] args = new String[] { account.name, account.type };

        // Null is rejected, but an empty token is allowed and means "drop the saved state".
        if (syncToken == null) {
            throw new IllegalArgumentException("syncToken is null when saving.");
        }

        JSONObject data = new JSONObject();
        data.put("syncStateVersion", "4.1");
        data.put("syncType", syncType.toString());
        data.put("waterMark", waterMark);
        // The state is logged before syncToken is added, so the token does not appear in the log.
        Log.i(TAG, "saveSyncStateData(): " + data.toString());

        data.put("syncToken", syncToken);

        Cursor cursor = contentResolver.query(
                SyncDataUtils.withAccount(syncStateUri, account), new String[] {"_id"},
                "account_name=? AND account_type=?", args, null);
        if (cursor != null) {
            try {
                ContentValues values = new ContentValues();
                Uri uri = SyncDataUtils.withAccount(syncStateUri, account);
                if (cursor.moveToFirst()) {
                    // Example: with a row present and token "", the row is deleted. The next
                    // getSyncStateData then returns {}, which reads as NORMAL, token "" and
                    // watermark 0.
                    if (TextUtils.isEmpty(syncToken)) {
                        Log.i(TAG, "saveSyncStateData(): sync token is empty, so delete the syncStateData in database");
                        contentResolver.delete(uri, "account_name=? AND account_type=?", args);
                    } else {
                        // syncStateData exists, so update it
                        Log.i(TAG, "saveSyncStateData(): syncStateData exists in database, update it");
                        // The whole data column is replaced, so every earlier key is overwritten.
                        values.put("data", data.toString());
                        contentResolver.update(uri, values, "account_name=? AND account_type=?", args);
                    }
                } else if (!TextUtils.isEmpty(syncToken) || SyncType.DEDUPLICATION.equals(syncType)) {
                    // syncStateData does NOT exist, so insert new
                    Log.i(TAG, "saveSyncStateData(): syncStateData does NOT exist in database, insert one");
                    // Reached with no existing row when the token is non-empty or the type is
                    // DEDUPLICATION. With no row, an empty token and any other type, nothing is
                    // written.
                    values.put("data", data.toString());
                    values.put("account_name", account.name);
                    values.put("account_type", account.type);
                    contentResolver.insert(uri, values);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static void init(SyncRequestFactory client, Account account) {
        // fetchRecordBySyncId, downloadRecords and uploadCalendar all call through this client.
        CalendarSyncer.client = client;
        CalendarSyncer.account = account;
    }

    /**
     * Turns one response item into queued operations on local calendar calendarId. Returns true
     * only when the item succeeded and came back with a NORMAL or DELETED status.
     */
    private static boolean parseUploadCalendarResult(Account account, MergeResult mergeResult, long calendarId,
            ArrayList<ContentProviderOperation> batch)
            throws JSONException {
        if (mergeResult.isSuccess()) {
            SyncItem item;
            IdType idType = mergeResult.getBaseStatus();
            // NONE means no conflict, so the server's copy of the local item is used. Any other
            // base status means a conflict, and the remote copy overwrites the local row.
            if (IdType.NONE.equals(idType)) {
                item = mergeResult.getLocal();
            } else {
                Log.i(TAG, "parseUploadCalendarResult(): conflict, type: " + idType);
                item = mergeResult.getRemote();
            }
            Log.i("CalSyncV:CalendarSyncer", "parseUploadCalendarResult(): " + SyncDataUtils.describeItem(item));

            String id = item.id;
            long eTag = item.eTag;
            RecordState recordState = item.status;
            Uri uri = SyncDataUtils.withAccount(ContentUris.withAppendedId(calendarsUri, calendarId), account);
            if (RecordState.DELETED.equals(recordState)) {
                Log.i(TAG, "parseUploadCalendarResult(): delete calendar " + calendarId + ":" + id);
                // The server reports the record as deleted, so the local row is removed outright.
                batch.add(ContentProviderOperation.newDelete(uri).build());
            } else if (RecordState.NORMAL.equals(recordState)){
                Log.i(TAG, "parseUploadCalendarResult(): update calendar " + calendarId + ":" + id);
                // The server content rewrites the row. Setting dirty=0, the id and the eTag stops
                // the row from being selected for upload again.
                ContentValues values = jsonToCalendarValues(item.content);
                values.put("_sync_id", id);
                values.put("dirty", 0);
                values.put("cal_sync2", eTag);
                batch.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
                Log.i(TAG, "parseUploadCalendarResult(): update local calendar, calendarId:" + calendarId + ", syncId:" + id + ", eTag: "
                        + eTag);
            } else {
                Log.e(TAG, "empty or invalid status of record: " + SyncDataUtils.describeItem(item));
                return false;
            }

            return true;
        }

        Log.e(TAG, "parseUploadCalendarResult(): fail to upload single calendar: " + SyncDataUtils.describeResult(mergeResult));
        switch (mergeResult.getErrorType()) {
        case UNRETRIABLE_ERROR:
            // Only an unretriable failure marks the row with cal_sync5, which takes it out of
            // later upload passes. The other failures leave it dirty, so it is picked up again.
            markCalendarErrorInfo(calendarId, batch, true);
            return false;
        case RETRIABLE_ERROR:
            break;
        case AUTH_FAILED:
            Log.i(TAG, "parseUploadCalendarResult(): auth failed");
            break;
        case NEED_RESYNC:
            Log.i(TAG, "parseUploadCalendarResult(): need resync");
            break;
        }

        // Every failure returns false, so uploadCalendar counts the item as invalid and goes
        // through handleRetry.
        return false;
    }

    /**
     * Pages through server changes starting from the stored syncToken. Calendar records are
     * applied one by one, event records are handed to EventSyncer, and the token and watermark are
     * saved after each page. Returns false on unretriable or auth failures and true once hasMore
     * is false.
     */
    public static boolean downloadRecords(Context context)
            throws BadPaddingException, IllegalBlockSizeException, SyncException, CloudRequestException, IOException,
            RemoteException, OperationApplicationException, JSONException {
        ContentResolver contentResolver = context.getContentResolver();
        Log.i(TAG, "downloadRecords(): START");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        SyncType syncType = getSyncType(contentResolver);
        // The stored token is read once. After that it is replaced by each fetch result.
        String syncToken = getSyncToken(contentResolver);
        // Set only from fetch results, so a run without a successful fetch saves nothing.
        long waterMark = 0l;

        boolean hasMore = true;
        int retryTime = 0;
        boolean resync = false;
        // Filled only by EventSyncer.insertEvent, and shared by every page of this call.
        ArrayList<String> pendingEventIds = new ArrayList<String>();

        if (SyncType.RESYNC.equals(syncType)) {
            // A stored RESYNC type carries on the resync: calendars are stamped and deletions are
            // ignored. The stored token is kept.
            resync = true;
        } else {
            if (SyncType.DEDUPLICATION.equals(syncType)) {
                Log.e(TAG, "downloadRecords(): sync state data of DEDUPLICATION type has not wiped.");
                // An empty token makes the fetch start over from the first page; syncType stays
                // DEDUPLICATION, so saveSyncStateData still writes a row when the token is empty.
                syncToken = "";
            }
        }

        // fetch records until hasMore is false
        do {
            Log.i(TAG, "downloadRecords(): watermark: " + waterMark);

            // An empty token asks the server for the first page.
            FetchResult fetchResult = client.fetch(syncToken);
            Log.i(TAG, "downloadRecords(): " + SyncDataUtils.describeResult(fetchResult));
            if (fetchResult.isSuccess()) {
                String prevToken = syncToken;
                syncToken = fetchResult.getSyncToken();
                // If the server hands back the same token, fetching it again would return the same
                // page. The method throws instead of looping on it.
                if (TextUtils.equals(prevToken, syncToken)) {
                    throw new SyncException("syncToken do NOT change between 2 batches, stop");
                }

                // The last page's watermark is what the end of the method saves after a resync.
                waterMark = fetchResult.getWaterMark();
                hasMore = fetchResult.hasMore();
                // A successful page resets the retry counter, so the limit applies to consecutive
                // failures.
                retryTime = 0;
                Log.i(TAG, "downloadRecords(): watermark: " + waterMark + ", hasMore:" + hasMore);

                int length = fetchResult.getItemCount();
                if (length == 0) {
                    Log.i(TAG, "downloadRecords(): get no record in response result");
                }

                for (int i = 0; i < length; ++i) {
                    SyncItem item = fetchResult.getItem(i);
                    Log.i("CalSyncV:CalendarSyncer", "downloadRecords(): " + SyncDataUtils.describeItem(item));
                    String type = item.type;
                    String syncId = item.id;
                    long eTag = item.eTag;
                    RecordState recordState = item.status;
                    JSONObject content = item.content;

                    // A record that is neither NORMAL nor DELETED counts toward the retry limit
                    // through handleRetry and is then skipped.
                    if (! RecordState.NORMAL.equals(recordState)
                            && ! RecordState.DELETED.equals(recordState)) {
                        retryTime = SyncDataUtils.handleRetry(retryTime, "downloadRecords(): empty or invalid status of record: " + item, 10000l);
                        continue;
                    }

                    if ("calendar".equals(type)) {
                        // Deletions are ignored during a resync because any record the server no
                        // longer has stays unstamped and is removed by operationAfterReSync.
                        if (RecordState.DELETED.equals(recordState) && ! resync) {
                            deleteCalendarBySyncId(contentResolver, account, syncId, operations);
                        } else if (RecordState.NORMAL.equals(recordState)) {
                            updateCalendar(contentResolver, account, syncId, eTag, operations,
                                    content, resync);
                        }

                        // Calendar operations are applied per record, before the page's event
                        // operations. The provider therefore already holds the calendar row while
                        // later records are processed.
                        contentResolver.applyBatch("com.android.provider.calendar", operations);
                        operations.clear();
                    } else if ("event".equals(type)) {
                        if (RecordState.DELETED.equals(recordState) && ! resync) {
                            EventSyncer.deleteEventBySyncId(contentResolver, account, syncId, operations);
                        } else if (RecordState.NORMAL.equals(recordState)) {
                            String calendarSyncId = item.parentId;
                            // During a resync each NORMAL event takes the insertEvent path, even
                            // when it already exists locally.
                            if (EventSyncer.eventExists(contentResolver, syncId) && ! resync) {
                                // event exists in database, update it
                                EventSyncer.updateEvent(contentResolver, account, syncId, eTag, calendarSyncId,
                                        operations, content, resync);
                            } else {
                                // event does NOT exist in database, insert it
                                EventSyncer.insertEvent(contentResolver, account, syncId, eTag,
                                        calendarSyncId, operations, content, resync, pendingEventIds);
                            }
                        }
                    } else {
                        // A record of any other type is logged and dropped. It does not count
                        // toward retries.
                        Log.e(TAG, "downloadRecords(): empty or invalid type of record, skip this record: "
                            + SyncDataUtils.describeItem(item));
                    }
                }

                // The new token and watermark are stored only after this page's event operations
                // are applied, so a failed apply fetches the page again next time.
                contentResolver.applyBatch("com.android.provider.calendar", operations);
                operations.clear();
                // The type saved is this run's type. After NEED_RESYNC it is RESYNC, so a run that
                // stops midway resumes as a resync next time.
                saveSyncStateData(contentResolver, syncType, syncToken, waterMark);
            } else {
                switch (fetchResult.getErrorType()) {
                case UNRETRIABLE_ERROR:
                    Log.e(TAG, "downloadRecords(): retriable: false, stop. "
                            + SyncDataUtils.describeResult(fetchResult));
                    // Returns without saving state or running operationAfterReSync.
                    return false;
                case RETRIABLE_ERROR:
                    retryTime = SyncDataUtils.handleRetry(retryTime, SyncDataUtils.describeResult(fetchResult),
                            fetchResult.getRetryAfter());
                    // hasMore keeps its earlier value, which is true while the loop runs, so the
                    // same token is fetched again.
                    break;
                case AUTH_FAILED:
                    Log.i(TAG, "downloadRecords(): auth failed");
                    return false;
                case NEED_RESYNC:
                    Log.e(TAG, "downloadRecords(): sync token is too old, resync.");
                    // Restarts from an empty token in resync mode. hasMore is still true, so the
                    // loop continues from the first page.
                    syncType = SyncType.RESYNC;
                    resync = true;
                    syncToken ="";
                    break;
                }
            }
        } while (hasMore);

        // After a resync, unstamped rows are removed and the state is saved as NORMAL, so the next
        // run is incremental.
        if (resync) {
            // delete useless records
            operationAfterReSync(contentResolver);

            saveSyncStateData(contentResolver, SyncType.NORMAL, syncToken, waterMark);
        }

        // Runs only on the successful path. The early false returns skip it.
        EventSyncer.finishDownload(contentResolver, account);

        Log.i(TAG, "downloadRecords(): FINISH");
        return true;
    }

    /**
     * Adds one create, update or delete for the cursor's current row (calendarProjection order). A
     * false return keeps uploadCalendar from recording the id, so batchCalendarIds stays aligned
     * with the response items.
     */
    private static boolean appendCalendarUploadOperation(Cursor cursor,
            ChangeBatch changeBatch) {
        if (cursor != null && ! cursor.isClosed()) {
            try {
                JSONObject content = calendarToJson(cursor);
                String syncId = cursor.getString(3);
                // Index 22 is cal_sync2, the eTag stored by updateCalendar or
                // parseUploadCalendarResult.
                long eTag = cursor.getLong(22);
                String key = buildUploadKey(cursor);

                // Index 23 is the deleted column. A value of 1 sends a delete carrying the sync id
                // and eTag.
                if (cursor.getInt(23) == 1) {
                    changeBatch.add(client.newDeleteOperation("calendar", syncId, eTag));
                } else {
                    // A row without a sync id has never been created on the server, so it is sent
                    // as a create with a null id.
                    if (cursor.isNull(3)) {
                        changeBatch.add(client.newCreateOperation("calendar", syncId, key, null, content));
                    } else {
                        changeBatch.add(client.newUpdateOperation("calendar", syncId, key, null, content, eTag));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "appendCalendarUploadOperation(): " + e.toString());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds "<display name>,<account name>". For account "a", both the cloud calendar and the
     * local calendar give STR_CALENDAR_DISPLAY_NAME followed by ",a".
     */
    private static String buildUploadKey(Cursor cursor) {
        StringBuilder stringBuilder = new StringBuilder();
        String fixedCalendarDisplayName = cursor.getString(7);
        if (STR_CALENDAR_DISPLAY_NAME_LOCAL.equals(fixedCalendarDisplayName)) {
            fixedCalendarDisplayName = STR_CALENDAR_DISPLAY_NAME;
        }
        stringBuilder.append(fixedCalendarDisplayName).append("," + account.name);
        return stringBuilder.toString();
    }

    /**
     * Repeats a cycle: read up to ten dirty or unsynced calendars without an error mark, upload
     * them as one batch, then apply the per-item results. Stops when a pass has nothing to send.
     * Returns false on unretriable, auth or resync errors.
     */
    public static boolean uploadCalendar(ContentResolver contentResolver)
            throws SyncException, CloudRequestException, IOException, BadPaddingException,
            IllegalBlockSizeException, JSONException, RemoteException, OperationApplicationException {
        Log.i(TAG, "uploadCalendar(): START");
        Cursor cursor;
        // The two pairs fill the two OR groups: the cloud calendar by its display name, and the
        // calendar under the "LOCAL" account type.
        String[] selections = new String[] {"com.xiaomi", STR_CALENDAR_DISPLAY_NAME,
                "LOCAL", STR_CALENDAR_DISPLAY_NAME_LOCAL};
        List<Long> batchCalendarIds = new ArrayList<Long>();
        int retryTime = 0;

        do {
            cursor = contentResolver.query(calendarsLimitUri, calendarProjection,
                    "((account_type=? AND calendar_displayName=?) OR (account_type=? AND calendar_displayName=?)) AND (dirty=1 OR _sync_id IS NULL ) AND (cal_sync5 IS NULL)",
                    selections, null);
            ChangeBatch changeBatch = client.newBatch();
            // Cleared each pass, so the loop condition reflects only what this pass sent.
            batchCalendarIds.clear();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if (appendCalendarUploadOperation(cursor, changeBatch)) {
                            batchCalendarIds.add(cursor.getLong(0));
                        }
                    }
                } finally  {
                    if (! cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            if (! batchCalendarIds.isEmpty()) {
                Log.i(TAG, "uploadCalendar(): batch uploading, calendars: " + batchCalendarIds);
                ChangeBatchResult result = changeBatch.execute();
                Log.i(TAG, "uploadCalendar(): response result: " + SyncDataUtils.describeResult(result));
                if (result.isSuccess()) {
                    // A response whose size differs from the batch cannot be matched item by item.
                    // Nothing is applied, and the still-dirty rows are read again on the next
                    // pass.
                    if (result .getItemCount() != batchCalendarIds.size()) {
                        retryTime = SyncDataUtils.handleRetry(retryTime,
                                "uploadCalendar(): calendar batch upload response size not equal. batch size:"
                                + batchCalendarIds.size() + ", response size" + result.getItemCount(), 10000l);
                        continue;
                    }

                    int validCount = 0;
                    ArrayList<ContentProviderOperation> applyBatch = new ArrayList<ContentProviderOperation>();
                    for (int i = 0; i < batchCalendarIds.size(); ++i) {
                        // Response item i belongs to batchCalendarIds entry i, the order in which
                        // they were added.
                        if (parseUploadCalendarResult(account, result.getItem(i), batchCalendarIds.get(i),
                                applyBatch)) {
                            ++validCount;
                        }
                    }
                    if (! applyBatch.isEmpty()) {
                        // Applied even when some items failed, so calendars that succeeded are not
                        // sent again.
                        contentResolver.applyBatch("com.android.provider.calendar", applyBatch);
                        applyBatch.clear();
                    }

                    // A partial failure counts as one retry. Unretriable items are now marked with
                    // cal_sync5 and drop out of the next query.
                    if (validCount != batchCalendarIds.size()) {
                        retryTime = SyncDataUtils.handleRetry(retryTime, SyncDataUtils.describeResult(result), 10000l);
                        continue;
                    }

                    // In a do-while, continue jumps to the condition. The list is non-empty here,
                    // so another query runs.
                    retryTime = 0;
                    continue;
                } else {
                    switch (result.getErrorType()) {
                    case UNRETRIABLE_ERROR:
                        Log.e(TAG, "uploadCalendar(): retriable: false, stop. "
                                + SyncDataUtils.describeResult(result));
                        return false;
                    case RETRIABLE_ERROR:
                        retryTime = SyncDataUtils.handleRetry(retryTime, SyncDataUtils.describeResult(result),
                                result.getRetryAfter());
                        // The same rows are read again and resent on the next pass.
                        continue;
                    case AUTH_FAILED:
                        Log.i(TAG, "uploadCalendar: auto failed");
                        return false;
                    case NEED_RESYNC:
                        Log.i(TAG, "uploadCalendar: need resync");
                        return false;
                    }
                }
            } else {
                // An empty list also ends the loop, including when every row failed
                // appendCalendarUploadOperation.
                Log.i(TAG, "uploadCalendar(): nothing to upload");
            }
        } while (! batchCalendarIds.isEmpty());

        Log.i(TAG, "uploadCalendar(): FINISH");
        return true;
    }

    private static boolean isVersion41Data(String syncStateData) {
        // Data written before version 4.1 has the form "<syncType>#<json>". Data without "#" is
        // taken as 4.1 JSON. Null also counts as 4.1.
        return syncStateData == null || ! syncStateData.contains("#");
    }

    public static SyncType getSyncType(ContentResolver contentResolver) {
        JSONObject syncStateData = getSyncStateData(contentResolver);
        // Example: with no state row the data is {}, the default "NORMAL" applies, and NORMAL is
        // returned. Any unknown value also maps to NORMAL.
        String syncType = syncStateData.optString("syncType", SyncType.NORMAL.toString());
        Log.i(TAG, "getSyncType(): " + syncType);

        if (SyncType.DEDUPLICATION.toString().equals(syncType)) {
            return SyncType.DEDUPLICATION;
        }

        if (SyncType.RESYNC.toString().equals(syncType)) {
            return SyncType.RESYNC;
        }

        return SyncType.NORMAL;
    }

    public static String getSyncToken(ContentResolver contentResolver) {
        JSONObject syncStateData = getSyncStateData(contentResolver);
        // Empty when there is no state row or no syncToken key.
        return syncStateData.optString("syncToken", "");
    }


    /**
     * Deletes come before the stamp clearing, in separate batches. Clearing first would leave
     * every row unstamped and delete them all.
     */
    private static void operationAfterReSync(ContentResolver contentResolver)
            throws RemoteException, OperationApplicationException {
        Log.i(TAG, "operationAfterReSync(): START");
        // Calendars are matched by account type and account name, events only by organizer equal
        // to the account name.
        String[] selectionArgs1= new String[] { "com.xiaomi", account.name };
        String[] selectionArgs2 = new String [] { account.name };
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        ContentValues values;

        Log.i(TAG, "operationAfterReSync(): delete unmarked calendars");
        // Removes calendars whose cal_sync4 was not set by updateCalendar during this resync.
        batch.add(ContentProviderOperation.newDelete(SyncDataUtils.withAccount(calendarsUri, account))
                .withSelection("account_type=? AND account_name=? AND cal_sync4 IS NULL", selectionArgs1)
                .build());

        Log.i(TAG, "operationAfterReSync(): delete unmarked events");
        // Removes this organizer's events that have no sync_data4 value.
        batch.add(ContentProviderOperation.newDelete(SyncDataUtils.withAccount(EventSyncer.eventsUri, account))
                .withSelection("organizer=? AND sync_data4 IS NULL", selectionArgs2)
            .build());

        if (! batch.isEmpty()) {
            contentResolver.applyBatch("com.android.provider.calendar", batch);
            batch.clear();
        }

        Log.i(TAG, "operationAfterReSync(): clean marks of calendars");
        values = new ContentValues();
        // Clears the calendar stamps so a later resync starts with no rows marked.
        values.putNull("cal_sync4");
        batch.add(ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(calendarsUri, account))
                .withSelection("account_type=? AND account_name=? AND cal_sync4 IS NOT NULL", selectionArgs1)
                .withValues(values)
                .build());

        Log.i(TAG, "operationAfterReSync(): clean marks of events");
        ContentValues values2 = new ContentValues();
        // Clears the event stamps the same way.
        values2.putNull("sync_data4");
        batch.add(ContentProviderOperation.newUpdate(SyncDataUtils.withAccount(EventSyncer.eventsUri, account))
                .withSelection("organizer=? AND sync_data4 IS NOT NULL", selectionArgs2)
                .withValues(values2)
                .build());

        if (! batch.isEmpty()) {
            contentResolver.applyBatch("com.android.provider.calendar", batch);
            batch.clear();
        }

        Log.i(TAG, "operationAfterReSync(): FINISH");
    }

    /**
     * Reads the shared account's data column. Version 4.1 JSON is returned as is, and older
     * "type#json" data is converted. An empty object comes back when there is no row, the cursor
     * is null or JSON parsing fails.
     */
    private static JSONObject getSyncStateData(ContentResolver contentResolver) {
        String[] args = new String[] { account.name, account.type };

        Cursor cursor = contentResolver.query(syncStateUri, syncStateProjection,
                "account_name=? AND account_type=?", args, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String syncStateData = cursor.getString(3);
                    // Empty data throws an IllegalArgumentException, which the JSONException
                    // handler below does not catch.
                    if (TextUtils.isEmpty(syncStateData)) {
                        throw new IllegalArgumentException("empty sync state data");
                    }

                    try {
                        if (isVersion41Data(syncStateData)) {
                            Log.i(TAG, "getSyncStateData(): data of version 4.1");
                            return new JSONObject(syncStateData);
                        }

                        // Example: "RESYNC#{\"waterMark\":5}" becomes syncType RESYNC and
                        // waterMark 5, with the whole JSON part kept as syncToken.
                        String[] syncStateItems = syncStateData.split("#");
                        if ((syncStateItems.length != 2) || TextUtils.isEmpty(syncStateItems[0])
                                || TextUtils.isEmpty(syncStateItems[1])) {
                            // Anything other than exactly two non-empty parts throws, also
                            // uncaught here.
                            throw new IllegalArgumentException("invalid sync state data: "
                                    + syncStateData);
                        } else {
                            Log.i(TAG, "getSyncStateData(): data before version 4.1");
                            JSONObject json = new JSONObject();
                            JSONObject oldSyncJson = new JSONObject(syncStateItems[1]);
                            // A missing waterMark raises a JSONException, which yields the empty
                            // object.
                            long waterMark = oldSyncJson.getLong("waterMark");

                            json.put("syncType", syncStateItems[0]);
                            json.put("waterMark", waterMark);
                            json.put("syncToken", syncStateItems[1]);

                            return json;
                        }
                    } catch (JSONException e) {
                        // unparsable data is treated as empty
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // The empty object makes callers fall back to NORMAL, an empty token and watermark 0.
        return new JSONObject();
    }
}
