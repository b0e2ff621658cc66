/*
 * Stand-in for the TV weather app's content provider (authority com.xiaomi.tweather.provider), an
 * outside host: it keeps in memory the rows inserted into content://com.xiaomi.tweather.provider/
 * currentweather and serves them there, with the 16 columns that the weather SDK reads by index.
 * Tests and the start register it with Robolectric.setupContentProvider(WeatherProvider.class,
 * WeatherProvider.AUTHORITY); it is in no manifest.
 */
package com.xiaomi.tweather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class WeatherProvider extends ContentProvider {
    public static final String AUTHORITY = "com.xiaomi.tweather.provider";
    public static final Uri CURRENT_WEATHER = Uri.parse("content://" + AUTHORITY + "/currentweather");
    /** In the order the SDK reads them. */
    public static final String[] COLUMNS = {"_id", "city", "pm25", "aqi", "district", "temperature",
            "today_weather", "today_temperature", "weather_description", "weather_sign_id", "aqi_conclusion",
            "today_wind_speed", "pm25_level", "aqi_level", "today_wind", "today_advice"};

    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!CURRENT_WEATHER.getPath().equals(uri.getPath())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Adds a row; absent columns stay null. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Object[] row = new Object[COLUMNS.length];
        row[0] = rows.size() + 1;
        for (int i = 1; i < COLUMNS.length; i++) {
            row[i] = values.getAsString(COLUMNS[i]);
        }
        rows.add(row);
        return ContentUris.withAppendedId(CURRENT_WEATHER, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
