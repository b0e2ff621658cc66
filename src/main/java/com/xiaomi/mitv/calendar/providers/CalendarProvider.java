/*
 * Serves the calendars, events and syncstate tables through one content uri per table, with an
 * optional trailing row id. Every call first resolves the table with table(), then builds its
 * WHERE clause with where(), and notifies observers of the uri when rows changed. The
 * caller_is_syncadapter parameter decides whether writes set dirty, whether deletes are soft, and
 * whether the notification asks for a network sync. Account parameters narrow queries and sync
 * deletes to one account, and insert uses them to fill missing account columns.
 */
package com.xiaomi.mitv.calendar.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's calendar store behind CalendarProviderContract, kept in SQLite. Calls from the app mark
 * the calendars and events they write dirty, and their deletes only set deleted=1 so the sync can
 * upload them; sync adapter calls write as given and really delete.
 */
public class CalendarProvider extends ContentProvider {
    private static final String DB_NAME = "calendar.db";
    private static final int DB_VERSION = 1;

    private SQLiteOpenHelper helper;

    /**
     * Creates the three tables on first open; events carry no account columns, which is why
     * hasAccount excludes them.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT,"
                    + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                    + " visible INTEGER DEFAULT 1, calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT,"
                    + " isPrimary INTEGER, canOrganizerRespond INTEGER, canModifyTimeZone INTEGER,"
                    + " canPartiallyUpdate INTEGER, maxReminders INTEGER, allowedReminders TEXT,"
                    + " allowedAvailability TEXT, allowedAttendeeTypes TEXT, cal_sync2 TEXT, cal_sync3 TEXT,"
                    + " cal_sync4 TEXT, cal_sync5 TEXT, sync_events INTEGER, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                    + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT, organizer TEXT,"
                    + " _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, sync_data2 TEXT, sync_data3 TEXT,"
                    + " sync_data4 TEXT, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    /** The table a uri names: content://authority/table or content://authority/table/id. */
    private static String table(Uri uri) {
        // Example: .../events/5 gives the segments [events, 5] and the table events. A uri ending
        // .../events/5/x has three segments and is rejected, as is a uri with no path, because the
        // empty name is not in the list.
        List<String> path = uri.getPathSegments();
        String name = path.isEmpty() ? "" : path.get(0);
        if (path.size() > 2 || !Arrays.asList(CalendarProviderContract.CalendarsTable.TABLE_NAME,
                CalendarProviderContract.EventsTable.TABLE_NAME,
                CalendarProviderContract.SyncStateTable.TABLE_NAME).contains(name)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return name;
    }

    private static boolean isSyncAdapter(Uri uri) {
        // Any other value, or a missing parameter, counts as an app call.
        return "true".equals(uri.getQueryParameter(CalendarProviderContract.CALLER_IS_SYNCADAPTER));
    }

    /** Tables whose rows belong to an account. */
    private static boolean hasAccount(String table) {
        return !CalendarProviderContract.EventsTable.TABLE_NAME.equals(table);
    }

    /** Tables the sync uploads, so app writes mark them dirty. */
    private static boolean isSynced(String table) {
        return !CalendarProviderContract.SyncStateTable.TABLE_NAME.equals(table);
    }

    /**
     * The caller's selection, narrowed to the uri's row id and, when byAccount, its account; args
     * collects the values.
     */
    private static String where(Uri uri, String table, String selection, String[] selectionArgs,
            List<String> args, boolean byAccount) {
        // Clauses and args are appended in the same order, so each ? lines up with its value.
        // Example: selection dirty=? with [1] on .../calendars/3?account_name=a&account_type=t
        // gives (dirty=?) AND _id=? AND account_name=? AND account_type=? with [1, 3, a, t].
        List<String> clauses = new ArrayList<String>();
        if (!TextUtils.isEmpty(selection)) {
            clauses.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // Exactly two segments means the uri names one row; its id is bound as an argument, not
        // spliced into the SQL.
        if (uri.getPathSegments().size() == 2) {
            clauses.add("_id=?");
            args.add(uri.getLastPathSegment());
        }
        String accountName = uri.getQueryParameter(CalendarProviderContract.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(CalendarProviderContract.ACCOUNT_TYPE);
        // Both parameters are needed; a uri with only one of them is not narrowed by account.
        if (byAccount && hasAccount(table) && accountName != null && accountType != null) {
            clauses.add("account_name=? AND account_type=?");
            args.add(accountName);
            args.add(accountType);
        }
        // No clauses gives null, which matches every row of the table.
        return clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        List<String> args = new ArrayList<String>();
        String where = where(uri, table, selection, selectionArgs, args, true);
        // The limit parameter goes straight to SQLite's LIMIT; without it, all matching rows come
        // back.
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where,
                args.toArray(new String[0]), null, null, sortOrder,
                uri.getQueryParameter(CalendarProviderContract.LIMIT));
        // Ties the cursor to this uri, so a notifyChange on it lets holders of the cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Example: .../events/5 gives vnd.android.cursor.item/events, and .../events gives
        // vnd.android.cursor.dir/events.
        return "vnd.android.cursor." + (uri.getPathSegments().size() == 2 ? "item/" : "dir/") + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // The additions below go into row, not into the caller's values.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // Unlike update, an app insert sets dirty to 1 even when the values carry a dirty of their
        // own.
        if (isSynced(table) && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        if (hasAccount(table)) {
            for (String key : new String[] {CalendarProviderContract.ACCOUNT_NAME,
                    CalendarProviderContract.ACCOUNT_TYPE}) {
                // Values already given win over the uri's account parameters, and each parameter
                // is filled on its own.
                if (!row.containsKey(key) && uri.getQueryParameter(key) != null) {
                    row.put(key, uri.getQueryParameter(key));
                }
            }
        }
        // Passing _id as the null-column hack lets an insert with no values still create a row.
        long id = helper.getWritableDatabase().insert(table, "_id", row);
        if (id < 0) {
            // A failed insert returns null and notifies nobody.
            return null;
        }
        notifyChange(uri);
        // The returned uri is the bare table uri plus the new id, without the caller's query
        // parameters.
        return ContentUris.withAppendedId(CalendarProviderContract.AUTHORITY_URI.buildUpon()
                .appendPath(table).build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        // Here a dirty value supplied by the caller is kept, so an app write can set or clear it
        // explicitly.
        if (isSynced(table) && !isSyncAdapter(uri) && !row.containsKey("dirty")) {
            row.put("dirty", 1);
        }
        List<String> args = new ArrayList<String>();
        // The sync moves rows between accounts by updates (an old account's calendars, the local
        // calendar), so the account parameters don't narrow them.
        String where = where(uri, table, selection, selectionArgs, args, false);
        int count = helper.getWritableDatabase().update(table, row, where, args.toArray(new String[0]));
        // Observers are told only when a row actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        // App deletes on calendars and events only mark rows deleted and dirty, through update, so
        // they are not narrowed by account either. Syncstate rows and sync adapter deletes are
        // removed for real.
        if (isSynced(table) && !isSyncAdapter(uri)) {
            ContentValues mark = new ContentValues();
            mark.put("deleted", 1);
            mark.put("dirty", 1);
            return update(uri, mark, selection, selectionArgs);
        }
        List<String> args = new ArrayList<String>();
        String where = where(uri, table, selection, selectionArgs, args, true);
        int count = helper.getWritableDatabase().delete(table, where, args.toArray(new String[0]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** App changes ask for an upload; the sync adapter's own changes don't. */
    private void notifyChange(Uri uri) {
        // The flag is read from the uri, so a soft delete routed through update notifies with the
        // delete uri and its own caller flag.
        getContext().getContentResolver().notifyChange(uri, null, !isSyncAdapter(uri));
    }
}
