/*
 * CalendarSyncAdapter passes APP_ID and SPACE_ID to the records server adapter on every sync, and
 * the sync state stores a SyncType by its name.
 */
package com.xiaomi.mitv.calendar.sync;

/**
 * Settings of the calendar cloud sync: the records server's app and space that hold the
 * calendars and events, and the kinds of sync that the sync state stores by name.
 */
public class SyncConfig {
    public static final String APP_ID = "calendar";
    public static final String SPACE_ID = "default";

    public static enum SyncType {
        NORMAL,
        DEDUPLICATION,
        RESYNC
    }
}
