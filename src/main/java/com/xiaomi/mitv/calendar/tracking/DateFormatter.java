/*
 * Converts a Calendar to the Chinese calendar by copying its millisecond instant into a new
 * ChineseCalendar. The result is then rendered with a fixed pattern, one pattern for the month and
 * one for the full date.
 */
package com.xiaomi.mitv.calendar.tracking;

import com.xiaomi.mitv.calendar.resources.ChineseCalendar;

import java.util.Calendar;

public class DateFormatter {


    public static String formatChineseMonth(Calendar date) {
        ChineseCalendar cdate = new ChineseCalendar();
        cdate.setTimeInMillis(date.getTimeInMillis());
        return cdate.format("N月e");
    }

    public static String formatChineseDate(Calendar date) {
        ChineseCalendar cdate = new ChineseCalendar();
        cdate.setTimeInMillis(date.getTimeInMillis());
        return cdate.format("YYA年 NN月 ee日");
    }
}
