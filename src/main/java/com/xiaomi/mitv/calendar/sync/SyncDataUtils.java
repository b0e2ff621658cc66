/*
 * Static helpers with no shared state, used by the calendar and event syncers. The JSON-to-row
 * copies touch only columns whose key is present, and the row-to-JSON copies skip null cells. The
 * class also builds log text, waits between retries up to a fixed bound, and scopes provider uris
 * to an account.
 */
package com.xiaomi.mitv.calendar.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncOperation.OperationResult;
import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the calendar sync: copies between server JSON, cursors and content values, log
 * text of results and items, the retry wait, and account parameters on provider uris.
 */
public class SyncDataUtils {
    private static final String TAG = "SyncDataUtils";
    /**
     * Calls with retry 0 to 4 wait and return retry + 1; the call with retry 5 or more throws.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /** Copies a string value when the JSON holds the key; a JSON null gives a null column. */
    public static void putJsonString(JSONObject json, ContentValues values, String key, String column) {
        if (json.has(key)) {
            values.put(column, json.isNull(key) ? null : json.optString(key));
        }
    }

    /**
     * Like putJsonString but stored as an Integer; optInt gives 0 for a value that is not a
     * number.
     */
    public static void putJsonInt(JSONObject json, ContentValues values, String key, String column) {
        if (json.has(key)) {
            values.put(column, json.isNull(key) ? null : Integer.valueOf(json.optInt(key)));
        }
    }

    /** Copies a cell into the JSON; a null cell is left out. */
    public static void putCursorInt(Cursor cursor, JSONObject json, int index, String key)
            throws JSONException {
        if (!cursor.isNull(index)) {
            json.put(key, cursor.getInt(index));
        }
    }

    public static void putCursorString(Cursor cursor, JSONObject json, int index, String key)
            throws JSONException {
        // Only a null cell is skipped; an empty string is copied as it is.
        if (!cursor.isNull(index)) {
            json.put(key, cursor.getString(index));
        }
    }

    /**
     * Handles a null result, so it can go straight into a log line.
     */
    public static String describeResult(OperationResult result) {
        if (result == null) {
            return "null result";
        }
        return "success: " + result.isSuccess() + ", code: " + result.getErrorType() + ", message: "
                + result.getMessage() + ", retryAfter: " + result.getRetryAfter();
    }

    public static String describeItem(SyncItem item) {
        return item == null ? "null item" : item.toString();
    }

    /**
     * Waits retryAfterMs and returns the next retry count; past the most retries it gives up
     * with a SyncException carrying msg.
     */
    public static int handleRetry(int retry, String msg, long retryAfterMs) throws SyncException {
        if (retry >= MAX_RETRY_COUNT) {
            throw new SyncException("too many retries: " + msg);
        }
        Log.i(TAG, "handleRetry(): retry " + (retry + 1) + " in " + retryAfterMs + " ms, " + msg);
        try {
            // Math.max keeps a negative retryAfter away from Thread.sleep, which throws on
            // negative times. A wait of zero retries at once.
            Thread.sleep(Math.max(0, retryAfterMs));
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the SyncException, so callers further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new SyncException("interrupted while waiting to retry: " + msg);
        }
        // Example: a caller starting at 0 gets 1, 2, 3, 4 and 5 from five calls, and its sixth
        // call throws.
        return retry + 1;
    }

    /** The uri with the account's name and type as query parameters. */
    public static Uri withAccount(Uri uri, Account account) {
        // appendQueryParameter keeps the parameters already on the uri, so eventsUri keeps its
        // sync-adapter flag.
        return uri.buildUpon()
                .appendQueryParameter(CalendarProviderContract.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarProviderContract.ACCOUNT_TYPE, account.type)
                .build();
    }
}
