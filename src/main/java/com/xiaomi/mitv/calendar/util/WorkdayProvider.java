/*
 * Keeps the stored work and free-day table in memory as two sets of year * 1000 + day-of-year
 * keys. getInstance loads the table from preferences once. store writes a new table with today's
 * stamp and reloads it, and needsSync compares that stamp with the current day. Lookups read
 * whichever sets the last refresh assigned.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The official work/free-day table, as EventSync last fetched it from the workday server: a JSON
 * object keyed by year, each {"work": [day of year, ...], "free": [day of year, ...]}, kept in
 * the app's preferences.
 */
public class WorkdayProvider {
    private static final String TAG = "CAL-WorkdayProvider";
    static final String PREFS = "workdays";
    static final String KEY_TABLE = "table";
    static final String KEY_SYNCED = "synced";

    private static WorkdayProvider instance;
    private Set<Long> workDays = new HashSet<Long>();
    private Set<Long> freeDays = new HashSet<Long>();

    public static synchronized WorkdayProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WorkdayProvider();
            instance.refresh(context);
        }
        return instance;
    }

    private static long key(int year, int dayOfYear) {
        // Example: year 2024, day 60 gives 2024060. Days of the year stay below 1000, so keys from
        // different years never collide.
        return year * 1000L + dayOfYear;
    }

    public boolean isWorkDay(int year, int dayOfYear) {
        return workDays.contains(key(year, dayOfYear));
    }

    public boolean isFreeDay(int year, int dayOfYear) {
        return freeDays.contains(key(year, dayOfYear));
    }

    /** True when the table was not fetched yet on the day of now. */
    public boolean needsSync(Context context, Calendar now) {
        // Uses the same year * 1000 + day stamp that store writes. The default 0 means a table
        // that was never synced always needs a sync.
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        return prefs(context).getInt(KEY_SYNCED, 0) != today;
    }

    /** Reloads the stored table. */
    public void refresh(Context context) {
        Set<Long> work = new HashSet<Long>();
        Set<Long> free = new HashSet<Long>();
        try {
            // A missing table reads as the empty object, which gives no work days and no free
            // days.
            JSONObject table = new JSONObject(prefs(context).getString(KEY_TABLE, "{}"));
            for (Iterator<String> years = table.keys(); years.hasNext(); ) {
                String year = years.next();
                JSONObject days = table.getJSONObject(year);
                // optJSONArray skips a "work" or "free" entry that is missing or not an array. A
                // year key that is not a number, or a year value that is not an object, throws and
                // ends the load.
                addDays(Integer.parseInt(year), days.optJSONArray("work"), work);
                addDays(Integer.parseInt(year), days.optJSONArray("free"), free);
            }
        } catch (JSONException | NumberFormatException e) {
            Log.w(TAG, "bad workday table", e);
        }
        // Assigned even after a parse error, so the days read before the error are kept and the
        // rest are dropped.
        workDays = work;
        freeDays = free;
    }

    private static void addDays(int year, JSONArray days, Set<Long> target) throws JSONException {
        for (int i = 0; days != null && i < days.length(); i++) {
            target.add(key(year, days.getInt(i)));
        }
    }

    /** Stores a table fetched on the day of now and loads it. */
    void store(Context context, String table, Calendar now) {
        // apply writes to disk in the background, but the preferences object already holds the new
        // values, so refresh reads the new table at once.
        prefs(context).edit().putString(KEY_TABLE, table)
                .putInt(KEY_SYNCED, now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)).apply();
        refresh(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
