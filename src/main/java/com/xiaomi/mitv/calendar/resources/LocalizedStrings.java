/*
 * Process-wide holder of a Resources object that exposes named string arrays. setResources must be
 * called before any getter, because each getter dereferences the stored Resources directly. Every
 * getter call looks its array up again. If setResources is later given a different Resources,
 * later calls return that object's arrays.
 */
package com.xiaomi.mitv.calendar.resources;

import android.content.res.Resources;

import com.xiaomi.mitv.calendar.R;

import java.util.Locale;

public class LocalizedStrings {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static final LocalizedStrings instance = new LocalizedStrings();

    public static LocalizedStrings getInstance() { return instance; }

    /**
     * Stays null until setResources is called, and until then every array getter throws.
     */
    private Resources resources;

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Does not consult resources. It returns the JVM default locale, which need not match the
     * locale the Resources were loaded for.
     */
    public Locale getLocale() { return Locale.getDefault(); }

    /**
     * Each getter returns the array for one resource id, with whatever order and length that
     * resource defines.
     */
    public String[] getSolarTerms() { return resources.getStringArray(R.array.solar_terms); }
    public String[] getChineseDays() { return resources.getStringArray(R.array.chinese_days); }
    public String[] getDetailedAmPms() { return resources.getStringArray(R.array.detailed_am_pms); }
    public String[] getAmPms() { return resources.getStringArray(R.array.am_pms); }
    public String[] getChineseDigits() { return resources.getStringArray(R.array.chinese_digits); }
    public String[] getChineseLeapMonths() { return resources.getStringArray(R.array.chinese_leap_months); }
    public String[] getChineseMonths() { return resources.getStringArray(R.array.chinese_months); }
    public String[] getEarthlyBranches() { return resources.getStringArray(R.array.earthly_branches); }
    public String[] getMonthsShort() { return resources.getStringArray(R.array.months_short); }
    public String[] getMonthsShortest() { return resources.getStringArray(R.array.months_shortest); }
    public String[] getMonths() { return resources.getStringArray(R.array.months); }
    public String[] getHeavenlyStems() { return resources.getStringArray(R.array.heavenly_stems); }
    public String[] getChineseSymbolAnimals() { return resources.getStringArray(R.array.chinese_symbol_animals); }
    public String[] getEras() { return resources.getStringArray(R.array.eras); }
    public String[] getWeekDaysShort() { return resources.getStringArray(R.array.week_days_short); }
    public String[] getWeekDaysShortest() { return resources.getStringArray(R.array.week_days_shortest); }
    public String[] getWeekDays() { return resources.getStringArray(R.array.week_days); }
}
