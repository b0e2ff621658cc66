/*
 * Checks the lunar calendar helpers under a China default locale: festival and solar-term names,
 * solar and lunar conversions, day labels, Chinese month and stem-branch formatting, and the names
 * HolidayProvider returns. setUp sets the locale and gives LocalizedStrings the app resources
 * before every test. The last test swaps HolidayProvider's static resolver and restores it.
 */
package com.xiaomi.mitv.calendar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.resources.LocalizedStrings;
import com.xiaomi.mitv.calendar.resources.SpecialDayResolver;
import com.xiaomi.mitv.calendar.tracking.DateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LunarUtilsTest {
    private Context context;
    private Resources res;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.CHINA);
        context = RuntimeEnvironment.getApplication();
        res = context.getResources();
        LocalizedStrings.getInstance().setResources(res);
    }

    /**
     * Builds a local date at 10:00 with a zero-based month, so day(2026, 1, 17) falls in the
     * second month.
     */
    private static Calendar day(int y, int m0, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m0, d, 10, 0);
        return c;
    }

    @Test
    public void festivalsAndSolarTermsOf2026() {
        assertEquals("春节", LunarUtils.getLunarFestival(res, day(2026, 1, 17)));
        assertEquals("除夕", LunarUtils.getLunarFestival(res, day(2026, 1, 16)));
        assertEquals(res.getString(R.string.clear_and_bright), LunarUtils.getLunarFestival(res, day(2026, 3, 5)));
        assertEquals("中秋", LunarUtils.getLunarFestival(res, day(2026, 8, 25)));
        assertEquals("冬至", LunarUtils.getLunarFestival(res, day(2026, 11, 22)));
        // A day with no festival or term gives null, not an empty string.
        assertNull(LunarUtils.getLunarFestival(res, day(2026, 11, 15)));
    }

    @Test
    public void lunarToSolarDayZeroIsNewYearsEve() {
        // lunarToSolar returns a one-based month, so {2026, 2, 16} is the day that day(2026, 1,
        // 16) builds, the one getLunarFestival names as the eve. Lunar day 0 of the first month is
        // therefore the last day of the month before it.
        assertArrayEquals(new int[] {2026, 2, 16}, LunarUtils.lunarToSolar(2026, 1, 0));
        assertArrayEquals(new int[] {2026, 9, 25}, LunarUtils.lunarToSolar(2026, 8, 15));
        // Element 1 of the returned array is the lunar month, and element 6 must be 1 for this
        // day.
        long[] lunar = LunarUtils.solarToLunar(2025, 6, 30);
        assertEquals(6, lunar[1]);
        assertEquals(1, lunar[6]);
    }

    @Test
    public void dayLabelsAndQingming() {
        assertEquals("初一", LunarUtils.getDayLabel(res, 1));
        assertEquals("三十", LunarUtils.getDayLabel(res, 30));
        // A day past 30 has no lunar label and comes back as plain digits.
        assertEquals("31", LunarUtils.getDayLabel(res, 31));
        assertEquals(5, LunarUtils.getQingmingDay(2026));
        // Reads termData directly at index (2024 - 1901) * 12 + 4 - 1 = 1479. 15 minus that entry,
        // integer-divided by 16, must equal 4.
        assertEquals(4, 15 - LunarUtils.termData[(2024 - 1901) * 12 + 4 - 1] / 16);
    }

    @Test
    public void dateFormatterMonthAndStemsBranches() {
        assertEquals("正月初一", DateFormatter.formatChineseMonth(day(2026, 1, 17)));
        assertEquals("闰六月初六", DateFormatter.formatChineseMonth(day(2025, 6, 30)));
        assertEquals("丙午马年 庚寅月 壬戌日", DateFormatter.formatChineseDate(day(2026, 1, 17)));
    }

    @Test
    public void holidayNamesMatchTheScreensKeys() {
        // getFestival takes epoch millis and returns the same strings the screens load by resource
        // id.
        HolidayProvider provider = HolidayProvider.getInstance(context);
        assertEquals(context.getString(R.string.new_years_day), provider.getFestival(day(2026, 0, 1).getTimeInMillis()));
        assertEquals(context.getString(R.string.the_spring_festival), provider.getFestival(day(2026, 1, 17).getTimeInMillis()));
        assertEquals(context.getString(R.string.mother_day), provider.getFestival(day(2026, 4, 10).getTimeInMillis()));
    }

    @Test
    public void newYearsEveEndsATwentyNineDayTwelfthMonthOutsideChina() {
        HolidayProvider provider = HolidayProvider.getInstance(context);
        // specialDayResolver is a static field shared by later tests, so the original is saved
        // here and put back in finally. setUp resets the locale on its own.
        SpecialDayResolver resolver = HolidayProvider.specialDayResolver;
        // Outside CN, HK and TW the resolver names no lunar day; lunar 2025's twelfth month has 29 days.
        Locale.setDefault(Locale.US);
        HolidayProvider.specialDayResolver = new SpecialDayResolver(res);
        try {
            // The new resolver names no lunar day, yet the eve is still found on the 29th day of
            // the twelfth month.
            assertEquals("除夕", provider.getFestival(day(2026, 1, 16).getTimeInMillis()));
        } finally {
            HolidayProvider.specialDayResolver = resolver;
        }
    }
}
