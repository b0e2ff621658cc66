/*
 * Holds the names shared by CalendarProvider and its callers, so both build and parse the same
 * uris. Each table's CONTENT_URI is the authority uri plus its table name, and appending a row id
 * addresses one row.
 */
package com.xiaomi.mitv.calendar.providers;

import android.net.Uri;

/**
 * Names of the app's calendar provider (authority com.android.provider.calendar): the tables
 * calendars, events and syncstate, and the query parameters the sync passes.
 */
public final class CalendarProviderContract {
    public static final String AUTHORITY = "com.android.provider.calendar";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** "true" marks a call from the sync adapter: writes keep dirty as given, deletes remove rows. */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    /**
     * With ACCOUNT_TYPE, keeps the calendars and syncstate rows that queries and deletes reach to
     * that account; updates are not narrowed.
     */
    public static final String ACCOUNT_NAME = "account_name";
    /**
     * Ignored unless ACCOUNT_NAME is present too; on insert, each of the two fills its column only
     * when the values leave it out.
     */
    public static final String ACCOUNT_TYPE = "account_type";
    /** The most rows a query returns. */
    public static final String LIMIT = "limit";

    /**
     * Holds constants only; it is never instantiated.
     */
    private CalendarProviderContract() {
    }

    public static final class CalendarsTable {
        public static final String TABLE_NAME = "calendars";
        /**
         * CalendarProvider.table accepts this path alone or followed by one id segment.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }

    /** Times dtstart and dtend are epoch milliseconds; all-day events start at UTC midnight. */
    public static final class EventsTable {
        public static final String TABLE_NAME = "events";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }

    public static final class SyncStateTable {
        public static final String TABLE_NAME = "syncstate";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    }
}
