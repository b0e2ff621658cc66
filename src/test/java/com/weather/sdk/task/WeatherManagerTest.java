/*
 * Robolectric tests that drive WeatherManager's callback against the weather provider. They cover
 * a filled current-weather row, no provider or a row without a city, and a provider that returns a
 * short row and then refuses the query. query() registers a callback and waits on a latch, storing
 * the callback's result in fields that each test then checks.
 */
package com.weather.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.xiaomi.tweather.WeatherProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {
    private WeatherInfo info;
    private int errorCode;

    private void query() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        WeatherManager.getInstance(RuntimeEnvironment.getApplication()).registerCallback((weatherInfo, errCode) -> {
            info = weatherInfo;
            errorCode = errCode;
            done.countDown();
        });
        // Blocks until the callback fires once, for at most 10 seconds. On a timeout the assertion
        // fails the test instead of letting it read stale fields.
        assertEquals(true, done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void currentWeatherComesFromTheWeatherAppsProvider() throws Exception {
        Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        // From index 1 on, column i gets the text "v" + i, so each expected value names the column
        // its getter reads: getCity reads column 1 and getDistrict reads column 4.
        for (int i = 1; i < WeatherProvider.COLUMNS.length; i++) {
            row.put(WeatherProvider.COLUMNS[i], "v" + i);
        }
        context.getContentResolver().insert(WeatherProvider.CURRENT_WEATHER, row);

        query();
        assertEquals(0, errorCode);
        assertEquals("v1", info.getCity());
        assertEquals("v4", info.getDistrict());
        assertEquals("v5", info.getTemperature());
        assertEquals("v8", info.getWeatherDescription());
        assertEquals("v9", info.getWeatherSignId());
        assertEquals("v10", info.getAqiConclusion());
        assertEquals("v11", info.getTodayWindSpeed());
        assertEquals("v13", info.getAqiLevel());
        assertEquals("v14", info.getTodayWind());
        assertEquals("v15", info.getTodayAdvice());
    }

    @Test
    public void withoutTheProviderOrWithoutCityTheResultIsAnError() throws Exception {
        // No provider is registered yet, so the lookup fails and the callback gets null with -1.
        query();
        assertNull(info);
        assertEquals(-1, errorCode);

        Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
        ContentValues row = new ContentValues();
        // A row with a district but no city still counts as an error.
        row.put("district", "Haidian");
        RuntimeEnvironment.getApplication().getContentResolver().insert(WeatherProvider.CURRENT_WEATHER, row);
        query();
        assertNull(info);
        assertEquals(-1, errorCode);
    }

    @Test
    public void aShortRowOrARefusedQueryIsAnErrorAndLeavesNoCursorOpen() throws Exception {
        MatrixCursor shortRow = new MatrixCursor(new String[] {"_id", "city"});
        shortRow.addRow(new Object[] {1, "Beijing"});
        ShadowContentResolver.registerProviderInternal(WeatherProvider.AUTHORITY, new WeatherProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The first query returns the two-column row. Once the manager has closed it,
                // later queries throw, standing in for a provider that refuses access.
                if (shortRow.isClosed()) throw new SecurityException("not exported");
                return shortRow;
            }
        });
        query();
        assertEquals(-1, errorCode);
        // Shows that the manager closed the cursor even though it rejected the short row.
        assertTrue(shortRow.isClosed());
        query(); // now refused
        assertEquals(-1, errorCode);
    }
}
