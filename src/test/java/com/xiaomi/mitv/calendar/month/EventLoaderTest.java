/*
 * Tests EventLoader, which reads the events for a month grid from the calendar content provider on
 * a worker thread and reports back on the main thread. The helpers insert rows through the
 * provider, compute local Julian days taken at noon, and poll with waitFor. The first test checks
 * which rows come back and their day and time fields. The second test holds the loader's own
 * monitor to queue loads, and checks that a newer load or a stop cancels the pending one.
 */
package com.xiaomi.mitv.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses local time through GregorianCalendar, with a zero-based month.
     */
    static long millis(int year, int month0, int day, int hour, int minute) {
        return new GregorianCalendar(year, month0, day, hour, minute).getTimeInMillis();
    }

    /**
     * Location and description are derived from the title, so each event's fields can be checked.
     * deleted set to 1 marks the row as deleted.
     */
    static void insertEvent(ContentResolver resolver, String title, long start, long end, int deleted) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("eventLocation", "Room " + title);
        values.put("description", "About " + title);
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("deleted", deleted);
        resolver.insert(CalendarProviderContract.EventsTable.CONTENT_URI, values);
    }

    /**
     * The time is taken at noon so that the zone offset does not move it to another day. The
     * offset is passed in seconds, hence the division by 1000.
     */
    private static int julianDay(int year, int month0, int day) {
        long ms = millis(year, month0, day, 12, 0);
        return Time.getJulianDay(ms, TimeZone.getDefault().getOffset(ms) / 1000);
    }

    /**
     * Each round idles the main looper so posted callbacks can run. The test fails after 500
     * rounds of 10 ms, about five seconds, if done is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadsTheEventsOfTheGridDaysOnTheUiThread() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        insertEvent(resolver, "meeting", millis(2026, 11, 15, 9, 0), millis(2026, 11, 15, 10, 30), 0);
        insertEvent(resolver, "trip", millis(2026, 11, 30, 8, 0), millis(2027, 0, 2, 18, 0), 0);
        // This row is marked deleted, so it must not be returned.
        insertEvent(resolver, "gone", millis(2026, 11, 16, 9, 0), millis(2026, 11, 16, 10, 0), 1);
        // This row falls in February 2027, beyond the grid, so it is not returned.
        insertEvent(resolver, "later", millis(2027, 1, 20, 9, 0), millis(2027, 1, 20, 10, 0), 0);
        Time time = new Time();
        time.set(15, 11, 2026);
        // With these arguments the result is the Julian day of the grid's first cell, not of the
        // 15th. The check below puts 15 December 16 days after it.
        int first = DateUtil.getJulianDay(time, 0, 0);

        EventLoader loader = new EventLoader(context);
        loader.start();
        // Calling start a second time must leave the loader able to load.
        loader.start();
        ArrayList<CalendarEvent> out = new ArrayList<CalendarEvent>();
        boolean[] done = new boolean[1];
        Thread[] thread = new Thread[1];
        loader.load(42, out, first, () -> {
            done[0] = true;
            thread[0] = Thread.currentThread();
        }, null, EventLoader.LoadMode.DEFAULT);
        waitFor(() -> done[0]);

        // The done callback must run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
        // Only meeting and trip come back, in that order. The deleted row and the row outside the
        // grid are left out.
        assertEquals(2, out.size());
        CalendarEvent meeting = out.get(0);
        assertEquals("meeting", meeting.title);
        assertEquals("Room meeting", meeting.location);
        // December 2026 starts on a Tuesday, so the grid begins on Sunday, 29 November.
        assertEquals(16, meeting.startDay - first);
        assertEquals(millis(2026, 11, 15, 9, 0), meeting.startTime);
        assertEquals(meeting.startTime, meeting.startMillis);
        assertEquals(millis(2026, 11, 15, 10, 30), meeting.endMillis);
        assertEquals(meeting.endMillis, meeting.endTime);
        // trip spans several days, so its startDay and endDay are different Julian days.
        CalendarEvent trip = out.get(1);
        assertEquals(julianDay(2026, 11, 30), trip.startDay);
        assertEquals(julianDay(2027, 0, 2), trip.endDay);
    }

    @Test
    public void aSupersededOrStoppedLoadIsCancelled() throws Exception {
        EventLoader loader = new EventLoader(context);
        loader.start();
        boolean[] loaded = new boolean[2];
        boolean[] cancelled = new boolean[2];
        // Holding the loader's lock keeps the worker from finishing a load before the next call.
        synchronized (loader) {
            // While the worker waits on the monitor, the second load replaces the first. So the
            // first load is cancelled and only the second one loads.
            load(loader, loaded, cancelled, 0);
            load(loader, loaded, cancelled, 1);
        }
        waitFor(() -> cancelled[0] && loaded[1]);
        // The first load never reported success.
        assertTrue(!loaded[0]);

        synchronized (loader) {
            load(loader, loaded, cancelled, 1);
            // stop arrives while the queued load is still held, so that load is cancelled.
            loader.stop();
        }
        waitFor(() -> cancelled[1]);
        // Cleared so that the next wait needs a fresh cancellation.
        cancelled[1] = false;
        // After stop, a new load also reports through its cancel callback.
        load(loader, loaded, cancelled, 1);
        waitFor(() -> cancelled[1]);
    }

    private static void load(EventLoader loader, boolean[] loaded, boolean[] cancelled, int n) {
        loader.load(42, new ArrayList<CalendarEvent>(), 2461374, () -> loaded[n] = true,
                () -> cancelled[n] = true, EventLoader.LoadMode.DEFAULT);
    }
}
