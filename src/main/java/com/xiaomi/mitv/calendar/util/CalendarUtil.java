/*
 * Gathers static helpers for the calendar screens: lookups from numeric codes to drawable
 * resources, month lengths, filling an android.text.format.Time from a date or a Julian day,
 * locale-dependent date formatting, and checks on locale and launcher mode. Each format method
 * builds a Time at noon through setTimeFromDate and formats its milliseconds with DateUtils using
 * its own flag set. Each one strips spaces when the default locale is Locale.CHINA.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.xiaomi.mitv.calendar.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarUtil {
    /**
     * Codes 0 to 33, 49 and 53 to 58 each return the small drawable carrying the same number, and
     * code 301 shares the icon of code 8. Every other code returns -1, which callers must check
     * before using the result as a resource id.
     */
    public static int getSignIconRes(int code) {
        switch (code) {
            case 0: return R.drawable.sign_icon_0_0;
            case 1: return R.drawable.sign_icon_1_1;
            case 2: return R.drawable.sign_icon_2_2;
            case 3: return R.drawable.sign_icon_3_3;
            case 4: return R.drawable.sign_icon_4_4;
            case 5: return R.drawable.sign_icon_5_5;
            case 6: return R.drawable.sign_icon_6_6;
            case 7: return R.drawable.sign_icon_7_7;
            case 8: return R.drawable.sign_icon_8_8;
            case 9: return R.drawable.sign_icon_9_9;
            case 10: return R.drawable.sign_icon_10_10;
            case 11: return R.drawable.sign_icon_11_11;
            case 12: return R.drawable.sign_icon_12_12;
            case 13: return R.drawable.sign_icon_13_13;
            case 14: return R.drawable.sign_icon_14_14;
            case 15: return R.drawable.sign_icon_15_15;
            case 16: return R.drawable.sign_icon_16_16;
            case 17: return R.drawable.sign_icon_17_17;
            case 18: return R.drawable.sign_icon_18_18;
            case 19: return R.drawable.sign_icon_19_19;
            case 20: return R.drawable.sign_icon_20_20;
            case 21: return R.drawable.sign_icon_21_21;
            case 22: return R.drawable.sign_icon_22_22;
            case 23: return R.drawable.sign_icon_23_23;
            case 24: return R.drawable.sign_icon_24_24;
            case 25: return R.drawable.sign_icon_25_25;
            case 26: return R.drawable.sign_icon_26_26;
            case 27: return R.drawable.sign_icon_27_27;
            case 28: return R.drawable.sign_icon_28_28;
            case 29: return R.drawable.sign_icon_29_29;
            case 30: return R.drawable.sign_icon_30_30;
            case 31: return R.drawable.sign_icon_31_31;
            case 32: return R.drawable.sign_icon_32_32;
            case 33: return R.drawable.sign_icon_33_33;
            case 49: return R.drawable.sign_icon_49_49;
            case 53: return R.drawable.sign_icon_53_53;
            case 54: return R.drawable.sign_icon_54_54;
            case 55: return R.drawable.sign_icon_55_55;
            case 56: return R.drawable.sign_icon_56_56;
            case 57: return R.drawable.sign_icon_57_57;
            case 58: return R.drawable.sign_icon_58_58;
            case 301: return R.drawable.sign_icon_8_8;

            default: return -1;
        }
    }

    /**
     * Unlike the small set, many codes share a big drawable. For example, 11, 12, 24 and 25 reuse
     * big_10, 21, 22 and 301 reuse big_8, and 57 and 58 reuse big_49. Unlisted codes return -1.
     */
    public static int getBigSignIconRes(int code) {
        switch (code) {
            case 0:  return R.drawable.sign_icon_big_0;
            case 1:  return R.drawable.sign_icon_big_1;
            case 2:  return R.drawable.sign_icon_big_2;
            case 3:  return R.drawable.sign_icon_big_3;
            case 4:  return R.drawable.sign_icon_big_4;
            case 5:  return R.drawable.sign_icon_big_5;
            case 6:  return R.drawable.sign_icon_big_6;
            case 7:  return R.drawable.sign_icon_big_7;
            case 8:  return R.drawable.sign_icon_big_8;
            case 9:  return R.drawable.sign_icon_big_9;
            case 10: return R.drawable.sign_icon_big_10;
            case 11: 
            case 12: return R.drawable.sign_icon_big_10;
            case 13: return R.drawable.sign_icon_big_13;
            case 14: return R.drawable.sign_icon_big_13;
            case 15: return R.drawable.sign_icon_big_15;
            case 16: return R.drawable.sign_icon_big_16;
            case 17: return R.drawable.sign_icon_big_17;
            case 18: return R.drawable.sign_icon_big_18;
            case 19: return R.drawable.sign_icon_big_19;
            case 20: return R.drawable.sign_icon_big_20;
            case 21: return R.drawable.sign_icon_big_8;
            case 22: return R.drawable.sign_icon_big_8;
            case 23: return R.drawable.sign_icon_big_9;
            case 24: return R.drawable.sign_icon_big_10;
            case 25: return R.drawable.sign_icon_big_10;
            case 26: return R.drawable.sign_icon_big_15;
            case 27: return R.drawable.sign_icon_big_16;
            case 28: return R.drawable.sign_icon_big_17;
            case 29: return R.drawable.sign_icon_big_29;
            case 30: return R.drawable.sign_icon_big_30;
            case 31: return R.drawable.sign_icon_big_31;
            case 32: return R.drawable.sign_icon_big_18;
            case 33: return R.drawable.sign_icon_big_13;
            case 49: return R.drawable.sign_icon_big_49;
            case 53: return R.drawable.sign_icon_big_53;
            case 54: return R.drawable.sign_icon_big_53;
            case 55: return R.drawable.sign_icon_big_55;
            case 56: return R.drawable.sign_icon_big_56;
            case 57: return R.drawable.sign_icon_big_49;
            case 58: return R.drawable.sign_icon_big_49;
            case 301: return R.drawable.sign_icon_big_8;

            default: return -1;
        }
    }

    /**
     * month is a zero-based Calendar constant, so Calendar.JANUARY is 0. Any value outside JANUARY
     * to DECEMBER throws IllegalArgumentException rather than returning a length.
     */
    public static int getMonthDays(int month, int year) {
        switch (month) {
            case Calendar.JANUARY: 
            case Calendar.MARCH: 
            case Calendar.MAY: 
            case Calendar.JULY: 
            case Calendar.AUGUST: 
            case Calendar.OCTOBER: 
            case Calendar.DECEMBER: 
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                return (year % 4 == 0) ? 29 : 28;
            default: 
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    /**
     * Sets the time to 12:00:00 on the given date with a zero-based month. normalize rolls
     * out-of-range values forward, so day 32 of month 0 becomes 1 February, and it recomputes
     * derived fields such as the weekday.
     */
    public static void setTimeFromDate(Time time, final int year, final int month, final int day) {
        time.set(0, 0, 12, day, month, year);
        time.allDay = false;
        time.normalize(false);
    }

    /**
     * For example, 2440588 goes straight to setJulianDay, 2440587 takes the direct set, and
     * 2440500 becomes setJulianDay(2440501). In every case the hour is then forced to 12 and the
     * time normalized.
     */
    public static void setTimeFromJulianDay(Time time, final int day) {
        // Julian day of the epoch; the day just before it maps to 1969-12-31
        int lowestValidJuilianDay = 2440588;

        if (day < lowestValidJuilianDay) {
            if (day >= lowestValidJuilianDay - 1) {
                time.set(31, 11, 1969);
            } else {
                time.setJulianDay(day + 1);
            }
        } else {
            time.setJulianDay(day);
        }

        time.hour = 12;
        time.allDay = false;
        time.normalize(false);
    }

    public static String formatDateWithYear(final Context context, final int year, final int month, final int day) {
        Time time = new Time();
        setTimeFromDate(time, year, month, day);
        String result = DateUtils.formatDateTime(context, time.toMillis(false), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        // Spaces are removed only when the default locale equals Locale.CHINA. Other locales keep
        // DateUtils' text unchanged, and each format method below ends with the same rule.
        return Locale.getDefault().equals(java.util.Locale.CHINA) ? result.replaceAll(" ", "") : result;
    }

    public static String formatDateFull(final Context context, final int year, final int month, final int day) {
        Time time = new Time();
        setTimeFromDate(time, year, month, day);
        // Same as formatDateWithYear, with the weekday added to the flags.
        String result = DateUtils.formatDateTime(context, time.toMillis(false), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        return Locale.getDefault().equals(java.util.Locale.CHINA) ? result.replaceAll(" ", "") : result;
    }

    public static String formatDateWeekday(final Context context, final int year, final int month, final int day) {
        Time time = new Time();
        setTimeFromDate(time, year, month, day);
        // Only the weekday flag is set, so year, month and day matter just for which weekday is
        // named.
        String result = DateUtils.formatDateTime(context, time.toMillis(false), DateUtils.FORMAT_SHOW_WEEKDAY);
        return Locale.getDefault().equals(java.util.Locale.CHINA) ? result.replaceAll(" ", "") : result;
    }

    public static String formatDateMonthDay(final Context context, final int year, final int month, final int day) {
        Time time = new Time();
        setTimeFromDate(time, year, month, day);
        // FORMAT_SHOW_DATE without FORMAT_SHOW_YEAR lets DateUtils leave out the year for dates in
        // the current year.
        String result = DateUtils.formatDateTime(context, time.toMillis(false), DateUtils.FORMAT_SHOW_DATE);
        return Locale.getDefault().equals(java.util.Locale.CHINA) ? result.replaceAll(" ", "") : result;
    }

    public static String formatYearMonth(final Context context, final int year, final int month, final int day) {
        Time time = new Time();
        setTimeFromDate(time, year, month, day);
        // FORMAT_NO_MONTH_DAY with FORMAT_SHOW_YEAR yields month and year only. The day can still
        // shift the month through normalize: day 31 in month 1 rolls into March.
        String result = DateUtils.formatDateTime(context, time.toMillis(false), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        return Locale.getDefault().equals(java.util.Locale.CHINA) ? result.replaceAll(" ", "") : result;
    }

    public static boolean isSimplifiedChinese() {
        // True only when the default locale equals Locale.SIMPLIFIED_CHINESE, so zh_TW or a bare
        // zh give false.
        return Locale.getDefault().equals(java.util.Locale.SIMPLIFIED_CHINESE);
    }

    public static boolean isEnterpriseTV(Context context) {
        boolean enterprise = false;

        // Reads the system setting system_launcher_mode. Only the value eetvLauncher yields true,
        // while patchwall, any other value or a missing setting yields false.
        String launcherMode = Settings.System.getString(context.getContentResolver(), "system_launcher_mode");
        if (launcherMode != null) {
            if (launcherMode.equals("patchwall")) {
                enterprise = false;
            } else if (launcherMode.equals("eetvLauncher")) {
                enterprise = true;
            }
        }

        Log.i("CAL-CalendarUtil", "beEnterpriseTV, be = " + enterprise + " (v = " + launcherMode + ")");

        return enterprise;
    }

    /**
     * A null or zero-length string is empty, while a string of only spaces counts as not empty.
     */
    public static boolean isNotEmpty(String str) {
        return !(str == null || str.equals(""));
    }
}
