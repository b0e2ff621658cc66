/*
 * Wraps the lunar calendar library to convert between solar and lunar dates, find the day of each
 * solar term, and name a day's lunar festival or term. The static initializer fills termData for
 * the years 1901 to 2100 when the class loads, making 4800 getTermDay calls. getLunarFestival
 * checks the festival table first, then New Year's Eve, then the two terms of the solar month.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.res.Resources;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.xiaomi.mitv.calendar.R;

import java.util.Calendar;
import java.util.List;

/**
 * Lunar dates, lunar festivals and the 24 solar terms (China time). Solar terms are numbered 0-23
 * from Minor Cold in January, so month m (zero-based) holds terms 2m and 2m + 1.
 */
public class LunarUtils {
    private static final int FIRST_YEAR = 1901;
    private static final int YEARS = 200;

    /**
     * Twelve entries a year from 1901, one per solar month: (15 - day of the first term) * 16 +
     * (day of the second term - 15).
     */
    public static final int[] termData = new int[YEARS * 12];

    static {
        for (int y = 0; y < YEARS; y++) {
            for (int m = 0; m < 12; m++) {
                // The index is (year - 1901) * 12 + the zero-based month. Multiplication binds
                // first, so the sum is (15 - first) * 16 + second - 15.
                termData[y * 12 + m] = (15 - getTermDay(FIRST_YEAR + y, 2 * m)) * 16
                        + getTermDay(FIRST_YEAR + y, 2 * m + 1) - 15;
            }
        }
    }

    // Lunar festivals keyed by month * 100 + day; New Year's Eve is found by rule.
    private static final int[][] lunarFestivals = {
            {101, R.string.the_spring_festival},
            {115, R.string.the_lantern_festival},
            {505, R.string.the_dragon_boat_festival},
            {707, R.string.the_night_of_sevens},
            {815, R.string.the_mid_autumn_festival},
            {909, R.string.the_double_ninth_festival},
            {1208, R.string.the_laba_festival},
    };

    /** Day of month of solar term 0-23 in the given solar year. */
    public static int getTermDay(int year, int term) {
        // The lunar year's list starts with the previous December's Major Snow and Winter Solstice.
        List<Double> days = LunarYear.fromYear(year).getJieQiJulianDays();
        // term + 2 skips the two December terms, so term 0 reads index 2. The Julian day becomes a
        // solar date, and only its day of month is kept.
        return Solar.fromJulianDay(days.get(term + 2)).getDay();
    }

    public static int getQingmingDay(int year) {
        // Qingming is term 6, the first term of April: month index 3 holds terms 6 and 7.
        return getTermDay(year, 6);
    }

    /**
     * {lunar year, lunar month (1-based), lunar day, 0, 0, 0, 1 when in a leap month}; month is
     * zero-based.
     */
    public static long[] solarToLunar(int year, int month, int day) {
        Lunar l = Solar.fromYmd(year, month + 1, day).getLunar();
        // The library gives a leap month as a negative number, so abs gives the month and the sign
        // sets the last entry. A leap fourth month, reported as -4, gives month 4 and flag 1.
        // Entries 3 to 5 are always 0.
        return new long[] {l.getYear(), Math.abs(l.getMonth()), l.getDay(), 0, 0, 0, l.getMonth() < 0 ? 1 : 0};
    }

    /**
     * {year, month (1-based), day} of a lunar date. Day 0 is the last day of the previous lunar
     * month, so month 1 day 0 is New Year's Eve.
     */
    public static int[] lunarToSolar(int lunarYear, int lunarMonth, int lunarDay) {
        // next(lunarDay - 1) moves that many solar days from the first day of the lunar month. Day
        // 0 therefore steps back to the previous month's last day, and day 30 of a 29-day month
        // runs into the next month.
        Solar s = Lunar.fromYmd(lunarYear, lunarMonth, 1).getSolar().next(lunarDay - 1);
        return new int[] {s.getYear(), s.getMonth(), s.getDay()};
    }

    /** The lunar festival or the solar term of a day, else null. */
    public static String getLunarFestival(Resources res, Calendar date) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        Lunar l = Solar.fromYmd(year, month + 1, day).getLunar();
        // A leap month is negative, so its days never match a festival or New Year's Eve, but the
        // solar terms below are still checked.
        if (l.getMonth() > 0) {
            int code = l.getMonth() * 100 + l.getDay();
            for (int[] f : lunarFestivals) {
                if (f[0] == code) return res.getString(f[1]);
            }
            // The last day of the twelfth month is the one whose next day begins month 1, whether
            // the month has 29 or 30 days.
            if (l.getMonth() == 12 && l.next(1).getMonth() == 1) {
                return res.getString(R.string.the_eve_of_the_spring_festival);
            }
        }
        // month is zero-based here, so March (2) checks terms 4 and 5; each check computes
        // getTermDay again rather than reading termData.
        for (int term = 2 * month; term <= 2 * month + 1; term++) {
            if (getTermDay(year, term) == day) return res.getStringArray(R.array.solar_terms)[term];
        }
        return null;
    }

    /** Chinese name of a day number (1 to 30), the number itself otherwise. */
    public static String getDayLabel(Resources res, int day) {
        String[] days = res.getStringArray(R.array.chinese_days);
        // Day 1 gives the array's first entry. Day 0, or a day past the array's length, gives its
        // digits, such as "31".
        return day >= 1 && day <= days.length ? days[day - 1] : String.valueOf(day);
    }
}
