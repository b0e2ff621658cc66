/*
 * Queries the events table on a single worker thread and hands results back through Runnables
 * posted to the main looper. A generation counter, bumped by every load and by stop, is the only
 * means of cancellation. A task checks it before reading and again before posting, and the
 * callback it posts follows the second check. load posts onCancelled at once unless start has run.
 * readEvents is static and package-visible, so it also works without a worker.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import com.xiaomi.mitv.calendar.providers.CalendarProviderContract;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the events of the app's calendar provider for a range of days. Loading
 * runs on one worker thread; results are handed over on the UI thread. A newer load, or stop(),
 * cancels the loads still waiting.
 */
public class EventLoader {
    public enum LoadMode {
        DEFAULT
    }

    private static final String TAG = "CAL-NewsLoader";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    /**
     * Bound to the main looper whatever thread builds the loader, so callbacks always run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private int generation;

    public EventLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts the worker; a second call while it runs does nothing. */
    public synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void stop() {
        // Bumping the generation makes every queued task post onCancelled instead of onLoaded.
        generation++;
        if (worker != null) {
            // shutdown lets queued tasks still run. They see an old id and skip reading, while a
            // task already reading still fills out before it posts onCancelled.
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Fills out with the events that touch the numDays days from startJulianDay on, then runs
     * onLoaded on the UI thread, or onCancelled when the load was stopped or superseded.
     */
    public synchronized void load(final int numDays, final ArrayList<CalendarEvent> out,
            final int startJulianDay, final Runnable onLoaded, final Runnable onCancelled,
            LoadMode mode) {
        if (worker == null) {
            // Posted rather than run inline, so the callback always arrives on the UI thread after
            // load returns.
            handler.post(onCancelled);
            return;
        }
        // Each load takes a new id, so any earlier load still pending ends cancelled.
        final int id = ++generation;
        worker.execute(() -> {
            if (isCurrent(id)) {
                out.addAll(readEvents(context.getContentResolver(), startJulianDay, numDays));
            }
            // Checked again after reading: a load superseded during the read has already appended
            // to out but still reports onCancelled.
            handler.post(isCurrent(id) ? onLoaded : onCancelled);
        });
    }

    private synchronized boolean isCurrent(int id) {
        return id == generation;
    }

    /** Events in [startJulianDay, startJulianDay + numDays), by start time; numDays 0 takes all. */
    static ArrayList<CalendarEvent> readEvents(ContentResolver resolver, int startJulianDay, int numDays) {
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        // Rows flagged deleted are always left out, even when numDays is 0.
        String selection = "deleted=0";
        String[] args = null;
        if (numDays > 0) {
            Time time = new Time();
            // A day of slack each side lets all-day events, kept in UTC, reach the day check below.
            long from = time.setJulianDay(startJulianDay) - DAY_MILLIS;
            long to = time.setJulianDay(startJulianDay + numDays) + DAY_MILLIS;
            // An event matches when it starts before to and ends at or after from, and a null
            // dtend counts as its start. The CAST makes the ifnull result compare against a number
            // rather than the bound text.
            selection += " AND dtstart<? AND ifnull(dtend, dtstart)>=CAST(? AS INTEGER)";
            // Bound in placeholder order: to first, then from.
            args = new String[] {String.valueOf(to), String.valueOf(from)};
        }
        Cursor cursor = resolver.query(CalendarProviderContract.EventsTable.CONTENT_URI,
                new String[] {"title", "eventLocation", "description", "dtstart", "dtend", "allDay"},
                selection, args, "dtstart ASC");
        // A null cursor yields an empty list rather than an error.
        if (cursor == null) {
            Log.w(TAG, "no calendar provider");
            return events;
        }
        try {
            while (cursor.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                event.title = cursor.getString(0);
                event.location = cursor.getString(1);
                event.description = cursor.getString(2);
                long start = cursor.getLong(3);
                // A missing dtend gives a zero-length event at its start.
                long end = cursor.isNull(4) ? start : cursor.getLong(4);
                event.startTime = event.startMillis = event.defaultStartTime = start;
                event.endTime = event.endMillis = event.defaultEndTime = end;
                boolean allDay = cursor.getInt(5) != 0;
                event.startDay = julianDay(start, allDay);
                // The end is exclusive, so an event ending at midnight stays on the day before.
                event.endDay = Math.max(event.startDay, julianDay(end > start ? end - 1 : start, allDay));
                // Trims the query's slack by exact Julian days. An all-day event at UTC midnight
                // of J-1 that lasts 24 h has startDay and endDay J-1, so a load starting at J
                // drops it.
                if (numDays <= 0 || (event.endDay >= startJulianDay
                        && event.startDay < startJulianDay + numDays)) {
                    events.add(event);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /** All-day events are kept at UTC midnight; others count in the device's time zone. */
    private static int julianDay(long millis, boolean allDay) {
        // getOffset counts daylight saving at that instant; dividing by 1000 gives the seconds
        // that getJulianDay takes.
        return Time.getJulianDay(millis, allDay ? 0 : TimeZone.getDefault().getOffset(millis) / 1000);
    }
}
