/*
 * Pairs a java.util.Calendar holding the solar date with a lunar date from the lunar library. The
 * lunar date is computed on demand from the solar year, month and day and cached until the next
 * setter. Solar fields are read straight from the Calendar, lunar ones through lunar(). format
 * renders lunar names with LocalizedStrings, and the static helpers answer lunar-year lengths and
 * solar-term days without an instance.
 */
package com.xiaomi.mitv.calendar.resources;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.xiaomi.mitv.calendar.util.LunarUtils;

import java.util.Calendar;

/**
 * A solar date with its lunar date, by field number: 1 solar year, 2 lunar year, 5 zero-based
 * solar month, 6 zero-based lunar month, 9 day of month, 10 lunar day, 13 day of the lunar year
 * (1-based), 14 day of week (Sunday = 1). Texts come from LocalizedStrings.
 */
public class ChineseCalendar {
    private final Calendar solar = Calendar.getInstance();
    /**
     * Null means stale; every method that changes solar resets it, so lunar() recomputes from the
     * new date.
     */
    private Lunar lunar;

    public int get(int field) {
        switch (field) {
            case 1: return solar.get(Calendar.YEAR);
            case 5: return solar.get(Calendar.MONTH);
            case 9: return solar.get(Calendar.DAY_OF_MONTH);
            case 14: return solar.get(Calendar.DAY_OF_WEEK);
            case 2: return lunar().getYear();
            // The library gives a leap month as a negative number; abs keeps the ordinary month
            // number, so -4 and 4 both give 3.
            case 6: return Math.abs(lunar().getMonth()) - 1;
            case 10: return lunar().getDay();
            case 13: {
                Lunar l = lunar();
                // Example: on lunar New Year's Day the difference to the first day of lunar month
                // 1 is 0, so the result is 1.
                Solar first = Solar.fromJulianDay(LunarMonth.fromYm(l.getYear(), 1).getFirstJulianDay());
                return l.getSolar().subtract(first) + 1;
            }
        }
        // Fields not listed above throw rather than return a guess.
        throw new IllegalArgumentException("field " + field);
    }

    /** Sets a solar field (1, 5 or 9); the others follow. */
    public void set(int field, int value) {
        solar.set(solarField(field), value);
        lunar = null;
    }

    /** Moves a solar field (1, 5 or 9) by amount, carrying into the others. */
    public void add(int field, int amount) {
        solar.add(solarField(field), amount);
        lunar = null;
    }

    /**
     * Maps to Calendar constants; lunar fields cannot be set or moved, so they throw.
     */
    private static int solarField(int field) {
        switch (field) {
            case 1: return Calendar.YEAR;
            case 5: return Calendar.MONTH;
            case 9: return Calendar.DAY_OF_MONTH;
        }
        throw new IllegalArgumentException("field " + field);
    }

    public void setTimeInMillis(long millis) {
        solar.setTimeInMillis(millis);
        lunar = null;
    }

    public long getTimeInMillis() {
        return solar.getTimeInMillis();
    }

    /** month is zero-based. */
    public ChineseCalendar setDate(int year, int month, int day, int hour, int minute, int second, int millis) {
        // The six-argument set leaves milliseconds alone, so they are set separately.
        solar.set(year, month, day, hour, minute, second);
        solar.set(Calendar.MILLISECOND, millis);
        lunar = null;
        return this;
    }

    public boolean isLeapMonth() {
        return lunar().getMonth() < 0;
    }

    /** Always false: a date here is only ever set by its solar fields. */
    public boolean isLunar() {
        return false;
    }

    private Lunar lunar() {
        if (lunar == null) {
            // Calendar months are zero-based and the library's are one-based, hence the +1; hour
            // and minute play no part.
            lunar = Solar.fromYmd(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1,
                    solar.get(Calendar.DAY_OF_MONTH)).getLunar();
        }
        return lunar;
    }

    /**
     * Letters: N lunar month name, NN month in stems and branches, e lunar day name, ee day in stems
     * and branches, Y (any count) year in stems and branches, A zodiac animal. Other characters
     * are copied.
     */
    public String format(String pattern) {
        LocalizedStrings s = LocalizedStrings.getInstance();
        Lunar l = lunar();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); ) {
            char c = pattern.charAt(i);
            // n counts the run of identical letters starting at i, so NN is read as one token of
            // length 2 and the loop jumps past the whole run.
            int n = 1;
            while (i + n < pattern.length() && pattern.charAt(i + n) == c) n++;
            i += n;
            switch (c) {
                case 'N':
                    if (n >= 2) {
                        out.append(ganZhi(s, l.getMonthGanIndex(), l.getMonthZhiIndex()));
                    } else {
                        int m = Math.abs(l.getMonth()) - 1;
                        // Leap months take their names from a separate array, indexed by the same
                        // zero-based month.
                        out.append(l.getMonth() < 0 ? s.getChineseLeapMonths()[m] : s.getChineseMonths()[m]);
                    }
                    break;
                // Lunar days run from 1, so day 1 reads index 0 of the day names.
                case 'e':
                    out.append(n >= 2 ? ganZhi(s, l.getDayGanIndex(), l.getDayZhiIndex())
                            : s.getChineseDays()[l.getDay() - 1]);
                    break;
                case 'Y':
                    out.append(ganZhi(s, l.getYearGanIndex(), l.getYearZhiIndex()));
                    break;
                case 'A':
                    // The zodiac animal is indexed by the year's branch.
                    out.append(s.getChineseSymbolAnimals()[l.getYearZhiIndex()]);
                    break;
                // An unknown run is copied whole, so -- stays --.
                default:
                    for (int k = 0; k < n; k++) out.append(c);
            }
        }
        return out.toString();
    }

    private static String ganZhi(LocalizedStrings s, int gan, int zhi) {
        return s.getHeavenlyStems()[gan] + s.getEarthlyBranches()[zhi];
    }

    /**
     * Solar-term days of a solar month (zero-based monthIndex): the first term's day in bits 8-15,
     * the second's in the low byte.
     */
    public static int getTermDays(int year, int monthIndex) {
        // Example: term days 6 and 21 give 6 << 8 | 21 = 1557; & 0xff recovers 21, and >> 8
        // recovers 6.
        return LunarUtils.getTermDay(year, monthIndex * 2) << 8 | LunarUtils.getTermDay(year, monthIndex * 2 + 1);
    }

    /** Length of the leap month of a lunar year, 0 when it has none. */
    public static int getLeapMonthDays(int lunarYear) {
        int leap = LunarYear.fromYear(lunarYear).getLeapMonth();
        // The library addresses a leap month by its negated number, matching the negative months
        // that get handles.
        return leap == 0 ? 0 : LunarMonth.fromYm(lunarYear, -leap).getDayCount();
    }

    /** Length of a lunar month, month zero-based. */
    public static int getMonthDays(int lunarYear, int month) {
        // The +1 converts to the library's one-based month.
        return LunarMonth.fromYm(lunarYear, month + 1).getDayCount();
    }

    /** Number of days of a lunar year: field 13 reaches it on the year's last day, New Year's Eve. */
    public static int getYearDays(int lunarYear) {
        return LunarYear.fromYear(lunarYear).getDayCount();
    }
}
