/*
 * Counts browser bookmarks and history entries that are synced or waiting to sync by running count
 * queries against the browser content provider through the base class's queryCount helper. Each
 * public count adds a bookmark query to a history query and passes on -1 if either query gives -1.
 * Each private helper logs its result only when isDebug() is true. The Wi-Fi-only unsynced count
 * is a fixed 0.
 */
package miui.cloud.sync.providers;

import android.content.Context;
import android.net.Uri;
import android.provider.BrowserContract;
import android.util.Log;

import miui.cloud.sync.SyncInfoProviderBase;

public final class BrowserSyncInfoProvider extends SyncInfoProviderBase {
    public static final String AUTHORITY = "com.miui.browser";
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.miui.browser");
    private static final Uri BOOKMARK_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bookmarks");
    private static final String BOOKMARK_SELECTION_ALL = "_id != 1";
    private static final Uri HISTORY_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "historysync");
    private static final String TAG = "BrowserSyncInfoProvider";

    // A count of -1 from either query means the total is unknown.
    @Override
    public int getSyncedCount(Context context) {
        int bookmarkCount = getBookmarksSyncedCount(context);
        int historyCount = getHistorySyncedCount(context);
        if (bookmarkCount == -1 || historyCount == -1) {
            return -1;
        }
        // For example, 10 synced bookmarks and 3 synced history rows give 13, but 10 and -1 give
        // -1.
        return bookmarkCount + historyCount;
    }

    @Override
    public int getUnsyncedCount(Context context) {
        int bookmarkUnsynced = getBookmarksDirtyCount(context);
        int historyUnsynced = getHistoryDirtyCount(context);
        if (bookmarkUnsynced == -1 || historyUnsynced == -1) {
            return -1;
        }
        // For example, 2 dirty bookmarks and 5 unsynced history rows give 7.
        return bookmarkUnsynced + historyUnsynced;
    }

    @Override
    public int getWifiOnlyUnsyncedCount(Context context) {
        return 0;
    }

    private int getBookmarksSyncedCount(Context context) {
        // Bookmark row 1 is left out. A bookmark counts as synced only when it has no pending
        // change (dirty=0) and already has a sourceid.
        int count = queryCount(context, BOOKMARK_CONTENT_URI, "_id != 1 AND dirty =0  AND sourceid is not null", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserSyncedBookmarksCount count = " + count);
        }
        return count;
    }

    private int getBookmarksDataCount(Context context) {
        // This query uses the platform BrowserContract bookmarks URI, not BOOKMARK_CONTENT_URI,
        // and has no dirty filter, so it counts every bookmark except row 1.
        int count = queryCount(context, BrowserContract.Bookmarks.CONTENT_URI, "_id != 1", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserBookmarksCount count = " + count);
        }
        return count;
    }

    private int getBookmarksDirtyCount(Context context) {
        // Unlike the synced query, this one does not check sourceid, so any dirty bookmark other
        // than row 1 counts.
        int count = queryCount(context, BOOKMARK_CONTENT_URI, "_id != 1 AND dirty=1", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyBookmarksCount count = " + count);
        }
        return count;
    }

    private int getHistoryDirtyCount(Context context) {
        // A history row is unsynced if it has never been given a sourceid or is marked deleted. A
        // row that matches both conditions is still counted once.
        int count = queryCount(context, HISTORY_CONTENT_URI, "(sourceid IS NULL OR deleted=1)", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyHistoryCount count = " + count);
        }
        return count;
    }

    private int getHistorySyncedCount(Context context) {
        // This is the exact complement of the unsynced history condition: the row has a sourceid
        // and is not deleted.
        int count = queryCount(context, HISTORY_CONTENT_URI, "(sourceid IS not NULL AND deleted=0)", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserSyncedHistoryCount count = " + count);
        }
        return count;
    }

    private int getTabsDirtyCount(Context context) {
        return 0;
    }

    private int getNovelsDirtyCount(Context context) {
        // Only bookshelf rows with a bookId are counted, and only when they are dirty or marked
        // deleted.
        int count = queryCount(context, Uri.withAppendedPath(BrowserContract.AUTHORITY_URI, "bookshelf"), "bookId IS NOT NULL AND ( dirty=1 OR deleted=1 )", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyNovelsCount count = " + count);
        }
        return count;
    }

    private int getWebappsDirtyCount(Context context) {
        // The condition mirrors the history one: the webapp row has no sourceId, or it is marked
        // deleted.
        int count = queryCount(context, Uri.withAppendedPath(BrowserContract.AUTHORITY_URI, "webapp_info"), "(sourceId IS NULL OR deleted=1)", null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyWebappsCount count = " + count);
        }
        return count;
    }
}
