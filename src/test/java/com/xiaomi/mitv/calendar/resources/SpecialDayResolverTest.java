/*
 * Resolves holiday names with SpecialDayResolver for a noon ChineseCalendar date under a chosen
 * Chinese-language region. Which names appear depends on the default locale's country.
 */
package com.xiaomi.mitv.calendar.resources;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpecialDayResolverTest {
    /**
     * Sets the default locale before building the resolver, so each call gets that region's rules.
     * m0 is zero-based: 2 is the third month.
     */
    private static String holiday(String country, int y, int m0, int d) {
        Locale.setDefault(new Locale("zh", country));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return new SpecialDayResolver(res).getHoliday(new ChineseCalendar().setDate(y, m0, d, 12, 0, 0, 0));
    }

    @Test
    public void easterInHongKong() {
        assertEquals("复活节", holiday("HK", 2024, 2, 31));
        assertEquals("复活节", holiday("HK", 2026, 3, 5));
        // A day with no special name gives an empty string, not null.
        assertEquals("", holiday("HK", 2026, 2, 5));
    }

    @Test
    public void lunarNamesOnlyInChineseRegions() {
        assertEquals("除夕", holiday("CN", 2026, 1, 16));
        assertEquals("初二", holiday("TW", 2026, 1, 18));
        // Under a US locale the same kind of day gets no name at all.
        assertEquals("", holiday("US", 2026, 1, 17));
    }
}
