/*
 * Turns a ChineseCalendar date into holiday names for display. The constructor fixes the country
 * table and whether lunar festivals apply. getHoliday and addHolidays then scan the solar table by
 * MMdd, evaluating the Easter rule for -1 entries, and afterwards the lunar table by lunar MMdd,
 * with a New Year's Eve test for its -1 entry. Easter keys are computed once per year into a
 * static cache that all instances share, so only the first lookup for a year pays for the lunar
 * walk.
 */
package com.xiaomi.mitv.calendar.resources;

import android.content.res.Resources;
import android.util.SparseIntArray;

import com.xiaomi.mitv.calendar.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Names the solar holidays for the device's country and, only in CN, HK and TW, the lunar
 * festivals of a ChineseCalendar date. Table keys are MMdd with a one-based month. A key of -1 can
 * never equal such a value, so it marks an entry found by a computed rule instead of a fixed date.
 */
public class SpecialDayResolver {
    // format: {MMdd, string}
    private final static int[][] lunarFestivals = {
            { -1, R.string.the_eve_of_the_spring_festival },
            {  101, R.string.the_spring_festival },
            {  102, R.string.the_second_day },
            {  103, R.string.the_third_day },
            {  104, R.string.the_forth_day },
            {  105, R.string.the_fifth_day },
            {  106, R.string.the_sixth_day },
            {  107, R.string.the_seventh_day },
            {  115, R.string.the_lantern_festival },
            {  505, R.string.the_dragon_boat_festival },
            {  707, R.string.the_night_of_sevens },
            {  715, R.string.the_spirit_festival },
            {  815, R.string.the_mid_autumn_festival },
            {  909, R.string.the_double_ninth_festival },
            { 1015, R.string.the_water_lantern_festival },
            { 1208, R.string.the_laba_festival },
    };

    /**
     * Keyed by upper-case country code, and the "" table serves any country not listed. Within a
     * table, order decides which name getHoliday returns when several entries match.
     */
    private final static HashMap<String, int[][]> holidaysByCountry = new HashMap<String, int[][]>();
    /**
     * The "" table serves any country code missing from the map, including the empty code of a
     * locale without a country. CN and TW contain every default entry plus their own. HK carries a
     * shorter list and the only -1 solar entry, so only HK dates ever trigger the Easter
     * computation.
     */
    static
    {
        // Default for countries without their own table
        holidaysByCountry.put("", new int[][] {
                //  0 1 1 New Years' Day
                {  101,  R.string.the_new_years_day },
                //  0 2 14 Valentine's Day
                {  214,  R.string.the_valentines_day },
                //  0 3 8 International Women's Day
                {  308,  R.string.the_international_womens_day },
                //  0 3 12 Arbor Day
                {  312,  R.string.the_arbor_day },
                //  0 4 1 All Fool's Day
                {  401,  R.string.the_fools_day },
                //  0 5 1 International Labour Day
                {  501,  R.string.the_labour_day },
                //  0 12 25 Christmas Day
                { 1225,  R.string.the_christmas_day },
        });

        holidaysByCountry.put("CN", new int[][] {
                //  0 1 1 New Years' Day
                {  101,  R.string.the_new_years_day },
                //  0 2 14 Valentine's Day
                {  214,  R.string.the_valentines_day },
                //  0 3 8 International Women's Day
                {  308,  R.string.the_international_womens_day },
                //  0 3 12 Arbor Day
                {  312,  R.string.the_arbor_day },
                //  0 4 1 All Fool's Day
                {  401,  R.string.the_fools_day },
                //  0 5 1 International Labour Day
                {  501,  R.string.the_labour_day },
                //  0 5 4 Chinese Youth Day
                {  504,  R.string.the_chinese_youth_day },
                //  0 6 1 International Childrens' Day
                {  601,  R.string.the_childrens_day },
                //  0 7 1 Communist Party's Day
                {  701,  R.string.the_partys_day },
                //  0 8 1 Chinese Army's Day
                {  801,  R.string.the_armys_day },
                //  0 9 10 Teachers' Day
                {  910,  R.string.the_teachers_day },
                // 10 1 National Day of the People's Republic of China
                { 1001,  R.string.the_national_day },
                // 12 25 Christmas Day
                { 1225,  R.string.the_christmas_day },
        });

        // TW and CN both map a day to the_national_day, on different dates, so the same string id
        // serves each country's own national day.
        holidaysByCountry.put("TW", new int[][] {
                //  0 1 1 New Years' Day
                {  101,  R.string.the_new_years_day },
                //  0 2 14 Valentine's Day
                {  214,  R.string.the_valentines_day },
                //  0 2 28 Peace Day
                {  228,  R.string.the_peace_day },
                //  0 3 8 International Women's Day
                {  308,  R.string.the_international_womens_day },
                //  0 3 12 Arbor Day
                {  312,  R.string.the_arbor_day },
                //  0 3 14 Anti Aggression Day
                {  314,  R.string.the_anti_aggression_day },
                //  0 3 29 TW Youth Day
                {  329,  R.string.the_tw_youth_day },
                //  0 4 1 All Fool's Day
                {  401,  R.string.the_fools_day },
                //  0 4 4 TW Childrens' Day
                {  404,  R.string.the_tw_childrens_day },
                //  0 5 1 International Labour Day
                {  501,  R.string.the_labour_day },
                //  0 7 15 Anniversary of lifting martial law
                {  715,  R.string.the_anniversary_of_lifting_martial_law },
                //  0 9 3 Armed Forces Day
                {  903,  R.string.the_armed_forces_day },
                //  0 9 28 Teachers' Day
                {  928,  R.string.the_teachers_day },
                // 10 10 National Day of the Republic of China (Taiwan)
                { 1010,  R.string.the_national_day },
                // 10 24 United Nations Day
                { 1024,  R.string.the_united_nations_day },
                // 10 25 Retrocession Day of Taiwan
                { 1025,  R.string.the_retrocession_day },
                // 11 12 National Father Day
                { 1112,  R.string.the_national_father_day },
                // 12 25 Christmas Day
                { 1225,  R.string.the_christmas_day },
        });

        // The Easter entry sits first, so on a day that is both Easter and a dated holiday,
        // getHoliday names Easter.
        holidaysByCountry.put("HK", new int[][] {
                // Easter Day
                {   -1, R.string.the_easter_day },

                //  0 1 1 New Years' Day
                {  101,  R.string.the_new_years_day },
                //  0 2 14 Valentine's Day
                {  214,  R.string.the_valentines_day },
                //  0 5 1 International Labour Day
                {  501,  R.string.the_labour_day },
                // 07 01 HKSAR Establishment Day
                {  701,  R.string.the_hksar_establishment_day },
                // 10 01 National Day of the People's Republic of China
                { 1001,  R.string.the_national_day },
                // 12 25 Christmas Day
                { 1225,  R.string.the_christmas_day },
        });
    }

    /**
     * Shared by all instances and keyed by year value. A stored 0 means not yet computed, and no
     * real result can be 0 because the month part is always at least 100.
     */
    private final static SparseIntArray easterCache = new SparseIntArray();

    /**
     * The upper-case code used as the map key; it is set only by setCountry.
     */
    private String country;
    /**
     * The cached result of the country test, read by both lookups.
     */
    private boolean inChinaRegion;
    /**
     * Used only to turn string ids into names.
     */
    private Resources resources;

    public SpecialDayResolver(Resources resources) {
        // The country is read once from the default locale, so a later locale change does not
        // reach this instance.
        this(Locale.getDefault().getCountry(), resources);
    }

    private SpecialDayResolver(String countryCode, Resources resources) {
        this.resources = resources;
        // setCountry must run before any lookup, since both lookups read country and
        // inChinaRegion.
        setCountry(countryCode);
    }

    private void setCountry(String countryCode) {
        // Upper-casing lets a lower-case code such as cn match the CN key.
        country = countryCode.toUpperCase();
        // Only these three codes get the lunar festivals.
        inChinaRegion = "CN".equals(country) || "HK".equals(country) || "TW".equals(country);
    }

    /**
     * Returns the MMdd key, with a one-based month, of the day the Easter rule lands on for this
     * year, and caches it. It starts from the solar day held in the low byte of the term days of
     * month index 2.
     */
    protected final int getEasterMonthDay(int year) {
        // if cached
        int monthDay = easterCache.get(year, 0);
        if (monthDay != 0)
            return monthDay;

        // The & 0xff drops the first term's day from bits 8-15, leaving the second term day of
        // month index 2. Example trace: if that solar day falls on lunar day 10, the first step
        // adds 5 days to reach lunar day 15. If that day is then a Wednesday (4), the switch adds
        // 4 more days, and the key is built from the result.
        int mar21SolarDay = ChineseCalendar.getTermDays(year, 2) & 0xff;
        // If the lunar day is below 15, the step to day 15 is 15 minus that day. Otherwise the
        // step adds this lunar month's length, using the leap-month length when in a leap month.
        // For example, day 20 of a 30-day month gives 30 + (15 - 20) = 25.
        ChineseCalendar date = new ChineseCalendar().setDate(year, 2, mar21SolarDay, 0, 0, 0, 0);
        // move on to the 15th of the lunar month
        date.add(9, (date.get(10) < 15) ?
                (15 - date.get(10)) :
                ((date.isLeapMonth() ? ChineseCalendar.getLeapMonthDays(year) : ChineseCalendar.getMonthDays(year, date.get(6))) +
                        (15 - date.get(10))));
        // then step forward by the day of the week
        switch (date.get(14)) {
            // The step is 8 minus the weekday value, so 1 moves 7 days and 7 moves 1. A start
            // already on the target weekday still moves a full week. Any value outside 1 to 7
            // leaves the date unchanged.
            case 1:
                // The result is always the next Sunday strictly after the lunar day 15, since
                // weekday d plus 8 - d days lands on weekday 1.
                date.add(9, 7);
                break;
            case 2:
                date.add(9, 6);
                break;
            case 3:
                date.add(9, 5);
                break;
            case 4:
                date.add(9, 4);
                break;
            case 5:
                date.add(9, 3);
                break;
            case 6:
                date.add(9, 2);
                break;
            case 7:
                date.add(9, 1);
                break;
        }

        // The key has the same shape as the tables. For example, zero-based month 3 and day 4 give
        // 404.
        monthDay = (date.get(5) + 1) * 100 + date.get(9);
        // Stored under the year passed in, which getHoliday and addHolidays take from the solar
        // year of the date.
        easterCache.put(year, monthDay);

        return monthDay;
    }

    /**
     * Returns the first matching name, checking solar before lunar, or "" when nothing matches.
     */
    public String getHoliday(ChineseCalendar cdate) {
        // solar
        int[][] holidays = holidaysByCountry.get(country);
        if (holidays == null) {
            holidays = holidaysByCountry.get("");
        }

        // Adding one to the month field makes it match the table keys. For example, month 11 and
        // day 25 give 1225.
        int monthDay = (cdate.get(5) + 1) * 100 + cdate.get(9);
        // Entries are tried in table order and the first match returns. Easter is computed only
        // when a -1 entry is reached, so only HK dates pay for it.
        for (int[] holidayRaw : holidays) {
            if (holidayRaw[0] == -1) {
                // The Easter key is compared with the solar MMdd, since getEasterMonthDay builds
                // it from a solar month and day.
                if (monthDay == getEasterMonthDay(cdate.get(1)))
                    return resources.getString(holidayRaw[1]);
            } else if (holidayRaw[0] == monthDay)
                return resources.getString(holidayRaw[1]);
        }

        // lunar
        if (inChinaRegion && !cdate.isLunar()) {
            // Lunar names are checked only in CN, HK and TW, and only when the date is not in
            // lunar mode. Dated entries skip leap months, but the -1 entry is tested even in a
            // leap month.
            int lunarMonthDay = (cdate.get(6) + 1) * 100 + cdate.get(10);

            // lunarMonthDay uses the one-based lunar month, so a leap month gives the same key as
            // the ordinary month of that number; that is why the dated entries must skip leap
            // months.
            for (int[] holidayRaw : lunarFestivals) {
                if (holidayRaw[0] == -1) {
                    // Comparing the day count of the year with the day of the year, instead of a
                    // fixed MMdd, covers a last month of either 29 or 30 days, which no single
                    // table key could.
                    if (ChineseCalendar.getYearDays(cdate.get(2)) == cdate.get(13))
                        return resources.getString(holidayRaw[1]);
                } else if (!cdate.isLeapMonth() && lunarMonthDay == holidayRaw[0])
                    return resources.getString(holidayRaw[1]);
            }
        }

        return "";
    }

    /**
     * Adds every matching name, where getHoliday stops at the first. The set drops repeats, such
     * as one name matched by two entries.
     */
    public void addHolidays(ChineseCalendar cdate, Set<String> holidays) {
        // solar
        int[][] holidayArrays = holidaysByCountry.get(country);
        if (holidayArrays == null) {
            holidayArrays = holidaysByCountry.get("");
        }

        // Built exactly as in getHoliday, so both methods agree on which days match.
        int monthDay = (cdate.get(5) + 1) * 100 + cdate.get(9);
        // Unlike getHoliday, every entry is tested, so an HK date computes Easter even after a
        // dated entry has matched.
        for (int[] holidayRaw : holidayArrays) {
            if (holidayRaw[0] == -1) {
                if (monthDay == getEasterMonthDay(cdate.get(1)))
                    holidays.add(resources.getString(holidayRaw[1]));
            } else if (holidayRaw[0] == monthDay)
                holidays.add(resources.getString(holidayRaw[1]));
        }

        // lunar
        if (inChinaRegion && !cdate.isLunar()) {
            // Same lunar key as in getHoliday; for example, day 5 of a leap fifth month also
            // yields 505 and is skipped below.
            int lunarMonthDay = (cdate.get(6) + 1) * 100 + cdate.get(10);

            for (int[] holidayRaw : lunarFestivals) {
                if (holidayRaw[0] == -1) {
                    if (ChineseCalendar.getYearDays(cdate.get(2)) == cdate.get(13))
                        holidays.add(resources.getString(holidayRaw[1]));
                } else if (!cdate.isLeapMonth() && lunarMonthDay == holidayRaw[0])
                    holidays.add(resources.getString(holidayRaw[1]));
            }
        }
    }
}
