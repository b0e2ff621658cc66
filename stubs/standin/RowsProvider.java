/*
 * Stand-in for another app's content provider (the Find Device app's status provider, the
 * browser's bookmarks and history, the call log): it holds the rows a test or the start inserts,
 * one table per path (the last path segment), made with the columns of the first insert, and
 * answers queries on them with their selection. Register one per authority, e.g.
 * Robolectric.setupContentProvider(RowsProvider.class, "com.miui.browser").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class RowsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        return "t_" + uri.getLastPathSegment().replaceAll("[^A-Za-z0-9_]", "_");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder cols = new StringBuilder();
        for (String key : values.keySet())
            cols.append(cols.length() == 0 ? "" : ", ").append('"').append(key).append('"');
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + cols + ")");
        return Uri.withAppendedPath(uri, String.valueOf(db.insertOrThrow(table(uri), null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
