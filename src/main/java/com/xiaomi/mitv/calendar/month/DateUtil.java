/*
 * Computes the first Julian day of a month grid from a Time.
 */
package com.xiaomi.mitv.calendar.month;

import android.text.format.Time;

/** Date arithmetic for the month grid. */
public class DateUtil {
    /**
     * The Julian day of the first cell of the grid that shows time's month, so the cell at
     * position pos is that day plus pos. firstDayOfWeek is the weekday of the grid's first column
     * (Time.SUNDAY is 0); offset is added to the result.
     */
    public static int getJulianDay(Time time, int firstDayOfWeek, int offset) {
        // Copies time, so the caller's fields stay unchanged.
        Time first = new Time(time);
        first.monthDay = 1;
        // normalize fills weekDay and gmtoff for the 1st, which the two lines below depend on.
        long millis = first.normalize(true);
        int julianDay = Time.getJulianDay(millis, first.gmtoff);
        // A month starting on Wednesday (weekDay 3) with firstDayOfWeek 0 steps back (3 - 0 + 7) %
        // 7 = 3 days to the Sunday before.
        return julianDay - (first.weekDay - firstDayOfWeek + 7) % 7 + offset;
    }
}
