/*
 * Resolves the festival or holiday names that fall on a given timestamp. A lazily created
 * singleton builds lookup tables keyed by solar month and day, by lunar month and day, and by full
 * date, and it starts a background parse of a raw JSON resource. getFestival returns a single
 * name: it asks SpecialDayResolver first, then checks the floating Sundays and Thanksgiving, then
 * the solar, lunar and dated tables in that order. collectFestivals adds every match from the same
 * sources to the caller's set. Both public methods reset a shared static calendar before calling
 * the resolver, so getInstance must have run first.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nlf.calendar.LunarMonth;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.resources.ChineseCalendar;
import com.xiaomi.mitv.calendar.resources.SpecialDayResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class HolidayProvider {

    /**
     * The loader thread replaces this map whole once parsing finishes; until then it is the empty
     * map.
     */
    private static HashMap<String, String> holidayConfig = new HashMap<String, String>();
    /**
     * Keyed by one-based month times 100 plus day, so 1001 is the first day of the tenth month. It
     * is filled once, in the constructor.
     */
    private static HashMap<Integer, String> solarFestivals = new HashMap<Integer, String>();
    private static HashMap<Integer, String> lunarFestivals = new HashMap<Integer, String>();
    /**
     * Keyed by an eight-digit string: a four-digit year followed by the four-digit month and day
     * code, so an entry matches only in its own year.
     */
    private static HashMap<String, String> commemorativeDays = new HashMap<String, String>();

    /**
     * Created together with the singleton. getFestival lets its result take priority over every
     * built-in table.
     */
    static SpecialDayResolver specialDayResolver;
    // Calendar fields: 1 = year, 5 = zero-based month, 9 = day of month, 14 = day of week (Sunday = 1)
    static ChineseCalendar calendar;

    private static HolidayProvider instance;
    private Context appContext;

    /**
     * Synchronized so that only one instance and one resolver and calendar pair are ever created.
     * Later calls ignore their context argument and reuse the first one.
     */
    public static synchronized HolidayProvider getInstance(Context context) {
        if (instance == null) {
            instance = new HolidayProvider(context);
            // Assigned only after the constructor returns, so nothing in the constructor can use
            // the resolver or the shared calendar.
            specialDayResolver = new SpecialDayResolver(
                    context.getResources());
            calendar = new ChineseCalendar();
        }
        return instance;
    }

    private HolidayProvider(Context context) {
        appContext = context;
        // Returns at once, because the JSON parse runs on its own thread.
        loadHolidayConfig(context);
        initCommemorativeDays(context);
        // Solar keys use the same (month + 1) * 100 + day code that getHolidayName builds, so 214
        // is day 14 of the second month.
        solarFestivals.put(101, context.getString(R.string.new_years_day));
        solarFestivals.put(202, context.getString(R.string.wetland_day));
        solarFestivals.put(210, context.getString(R.string.weather_festival));
        solarFestivals.put(214, context.getString(R.string.valentines_day));
        solarFestivals.put(305, "学雷锋日");
        solarFestivals.put(308, context.getString(R.string.international_womens_day));
        solarFestivals.put(322, context.getString(R.string.world_water_day));
        solarFestivals.put(312, context.getString(R.string.arbor_day));
        solarFestivals.put(315, "消费者权益日");
        solarFestivals.put(401, context.getString(R.string.fools_day));
        solarFestivals.put(407, context.getString(R.string.world_health_day));
        solarFestivals.put(422, context.getString(R.string.earth_day));
        solarFestivals.put(501, context.getString(R.string.labour_day));
        solarFestivals.put(504, "青年节");
        solarFestivals.put(601, context.getString(R.string.childrens_day));
        solarFestivals.put(606, "全国爱眼日");
        solarFestivals.put(701, "香港回归");
        solarFestivals.put(711, context.getString(R.string.world_population_day));
        solarFestivals.put(801, context.getString(R.string.the_armys_day));
        solarFestivals.put(910, context.getString(R.string.teachers_day));
        solarFestivals.put(918, "九一八事变");
        solarFestivals.put(1001, context.getString(R.string.national_day));
        solarFestivals.put(1031, context.getString(R.string.halloween));
        solarFestivals.put(1111, "光棍节");
        solarFestivals.put(1201, context.getString(R.string.world_aids_day));
        solarFestivals.put(1203, context.getString(R.string.world_disabled_day));
        solarFestivals.put(1220, "澳门回归");
        solarFestivals.put(1224, context.getString(R.string.christmas_eve));
        solarFestivals.put(1225, context.getString(R.string.christmas_day));

        // Lunar keys use the same form from the lunar month and day, so 1208 is day 8 of lunar
        // month 12. 1230 stands for the last day of month 12, which has 29 or 30 days.
        lunarFestivals.put(101, "春节");
        lunarFestivals.put(115, "元宵");
        lunarFestivals.put(202, "龙抬头");
        lunarFestivals.put(624, "火把");
        lunarFestivals.put(505, "端午");
        lunarFestivals.put(707, "七夕");
        lunarFestivals.put(815, "中秋");
        lunarFestivals.put(909, "重阳");
        lunarFestivals.put(1208, "腊八");
        lunarFestivals.put(1223, "小年");
        lunarFestivals.put(1230, "除夕");

    }

    /**
     * Pads both parts to four digits, so year 5 with date 101 gives "00050101". Returns null when
     * there is no entry for that key.
     */
    private String getCommemorativeDay(int year, int date) {
        String mm = String.format("%04d", year) + String.format("%04d", date);
        return commemorativeDays.get(mm);
    }

    private String readRawResource(Context context, int res) {
        String result = "";
        InputStream is = context.getResources().openRawResource(res);
        try {
            // Sizes the buffer from available() and decodes it with the platform default charset.
            // On an IOException the method returns the empty string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            result = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the stream is closed on both the success path and the
                // failure path.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Fourth Thursday of November (zero-based month 10)
    private boolean isThanksgiving(ChineseCalendar calendar) {
        int month = calendar.get(5);
        int dayOfWeek = calendar.get(14);
        // Thursday is 5 when Sunday is 1. The fourth Thursday always falls on days 22 to 28, so
        // other days are rejected before a second calendar is built.
        if (month == 10 && dayOfWeek == 5) {
            int dayOfMonth = calendar.get(9);
            if (dayOfMonth >= 22 && dayOfMonth <= 28) {
                ChineseCalendar firstOfMonth = new ChineseCalendar();
                firstOfMonth.setTimeInMillis(calendar.getTimeInMillis());
                firstOfMonth.set(9, 1);
                int dow = firstOfMonth.get(14);
                // Finds the fourth Thursday from the weekday of the 1st. If the 1st is a Friday
                // (6), the first Thursday is the 7th, giving 2 + 14 + 5 + 7 = 28. If the 1st is a
                // Thursday (5), the formula gives 3 + 14 + 5 = 22.
                if (dow > 5)
                    return dayOfMonth == (8 - dow) + 14 + 5 + 7;
                return dayOfMonth == (8 - dow) + 14 + 5;
            }
            return false;
        }
        return false;
    }

    // month is zero-based
    private boolean isNthSundayOfMonth(ChineseCalendar calendar, int month, int nth) {
        int cal_month = calendar.get(5);
        int dayOfWeek = calendar.get(14);
        if (cal_month == month && dayOfWeek == 1) {
            int dayOfMonth = calendar.get(9);
            // The nth Sunday falls on days (nth - 1) * 7 + 1 through nth * 7, for example days 8
            // to 14 for the second Sunday.
            if (dayOfMonth >= (nth - 1) * 7 + 1 && dayOfMonth <= nth * 7) {
                ChineseCalendar firstOfMonth = new ChineseCalendar();
                firstOfMonth.setTimeInMillis(calendar.getTimeInMillis());
                firstOfMonth.set(9, 1);
                int dow = firstOfMonth.get(14);
                // (8 - dow) % 7 is how many days the first Sunday lies after the 1st. If the 1st
                // is a Wednesday (4), that offset is 4, so the second Sunday is 1 + 7 + 4 = 12.
                return dayOfMonth == 1 + (nth - 1) * 7 + (8 - dow) % 7;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns only the first match, or null when nothing matches. The order is Mother's Day
     * (second Sunday of May), Father's Day (third Sunday of June), Thanksgiving, then the solar
     * table, the lunar table and the dated table.
     */
    private String getHolidayName(long timestamp) {
        // Uses a local calendar rather than the shared static one.
        ChineseCalendar calendar = new ChineseCalendar();
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(1);
        int month = calendar.get(5);
        int day = calendar.get(9);
        if (isNthSundayOfMonth(calendar, 4, 2)) {
            return appContext.getString(R.string.mother_day);
        } else if (isNthSundayOfMonth(calendar, 5, 3)) {
            return appContext.getString(R.string.father_day);
        } else if (isThanksgiving(calendar)) {
            return appContext.getString(R.string.thanksgiving);
        }

        int sc = (month + 1) * 100 + day;
        String solarName = solarFestivals.get(sc);
        if (solarName != null) {
            return solarName;
        } else {
            long[] lunar = LunarUtils.solarToLunar(year, month, day);
            // When element 6 of the lunar result is 1, the method returns null at once and skips
            // both the lunar table and the dated table.
            if (lunar[6] == 1) {
                return null;
            }
            int mm = (int) lunar[1];
            int dd = (int) lunar[2];
            // Maps the last day of lunar month 12 to 30, so key 1230 still matches when that month
            // has only 29 days. Day 29 of a 29-day month becomes code 1230.
            if (mm == 12 && dd == LunarMonth.fromYm((int) lunar[0], 12).getDayCount()) dd = 30;
            int lunarCode = mm * 100 + dd;
            String lunarFestival = lunarFestivals.get(lunarCode);
            if (lunarFestival != null) {
                return lunarFestival;
            }
        }
        // sc is the month and day part of the key; getCommemorativeDay pads it and prefixes the
        // year.
        return getCommemorativeDay(year, sc);
    }

    private void loadHolidayConfig(final Context context) {
        // The parsed map is assigned to the static field from this thread, so other threads may
        // still read the old empty map until the parse finishes.
        new Thread() {
            @Override
            public void run() {
                super.run();
                String json = readRawResource(context, R.raw.holiday_config);
                Gson gson = new Gson();
                holidayConfig = gson.fromJson(json, HashMap.class);
            }
        }.start();
    }

    private void initCommemorativeDays(final Context context) {
        // The key follows the eight-digit form that getCommemorativeDay builds.
        commemorativeDays.put("20150903", "抗日战争胜利纪念日");
    }

    public String getFestival(long timestamp) {
        // Overwrites the shared static calendar on every call before the resolver reads it. A
        // non-empty resolver result wins over everything else.
        calendar.setTimeInMillis(timestamp);
        String special = specialDayResolver.getHoliday(calendar);
        if (!TextUtils.isEmpty(special)) {
            return special;
        }
        return getHolidayName(timestamp);
    }

    /**
     * Unlike getFestival, this method adds every match instead of stopping at the first, so one
     * day can yield a resolver name, a floating holiday, a solar name, a lunar name and a dated
     * name. The set removes duplicates.
     */
    public void collectFestivals(long timestamp, Set<String> target) {
        calendar.setTimeInMillis(timestamp);
        specialDayResolver.addHolidays(calendar, target);

        // This local calendar shadows the static field that was used two lines above.
        ChineseCalendar calendar = new ChineseCalendar();
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(1);
        int month = calendar.get(5);
        int day = calendar.get(9);
        if (isNthSundayOfMonth(calendar, 4, 2)) {
            target.add(appContext.getString(R.string.mother_day));
        } else if (isNthSundayOfMonth(calendar, 5, 3)) {
            target.add(appContext.getString(R.string.father_day));
        } else if (isThanksgiving(calendar)) {
            target.add(appContext.getString(R.string.thanksgiving));
        }

        int sc = (month + 1) * 100 + day;
        String solarName = solarFestivals.get(sc);
        if (solarName != null) {
            target.add(solarName);
        }

        long[] lunar = LunarUtils.solarToLunar(year, month, day);
        // Here, element 6 equal to 1 skips only the lunar lookup; the dated lookup below still
        // runs.
        if (lunar[6] != 1) {
            int mm = (int) lunar[1];
            int dd = (int) lunar[2];
            if (mm == 12 && dd == LunarMonth.fromYm((int) lunar[0], 12).getDayCount()) dd = 30;
            int lunarCode = mm * 100 + dd;
            String lunarFestival = lunarFestivals.get(lunarCode);
            if (lunarFestival != null) {
                target.add(lunarFestival);
            }
        }

        // Uses the same yyyy plus month and day key as getHolidayName.
        String cname = getCommemorativeDay(year, sc);
        if (cname != null)
            target.add(cname);
    }

}
