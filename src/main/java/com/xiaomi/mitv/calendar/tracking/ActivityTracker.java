/*
 * A process-wide singleton that keeps activities as weak references and works out the lunar
 * almanac of a day. The two parts share no state. addActivity only appends to the list. getYiJi
 * turns millis into a solar date in the default time zone and asks the lunar library for that
 * day's yi and ji lists.
 */
package com.xiaomi.mitv.calendar.tracking;

import android.app.Activity;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the app's activities (weakly, so none is held past its end) and gives the almanac of a
 * day: what it is good for (yi) and what to avoid (ji).
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Guarded by the instance lock in addActivity. This class never removes entries, so cleared
     * references stay in the list.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /** {yi, ji} of the day of millis, each a space-separated list of words; null when none. */
    public String[] getYiJi(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar.MONTH is zero-based, so one is added for Solar.fromYmd; the date follows the
        // device's default time zone.
        Lunar lunar = Solar.fromYmd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)).getLunar();
        List<String> yi = lunar.getDayYi();
        List<String> ji = lunar.getDayJi();
        // When only one list is empty, its part is an empty string, so the result has the form
        // {"word word", ""}.
        if (yi.isEmpty() && ji.isEmpty()) return null;
        return new String[] {join(yi), join(ji)};
    }

    private static String join(List<String> words) {
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (out.length() > 0) out.append(' ');
            out.append(w);
        }
        return out.toString();
    }
}
