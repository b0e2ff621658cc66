/*
 * Holds one row of a day's detail list: a type constant that picks its holder, plus the data that
 * row needs. createItems builds the list for one day. Events come first, then at most one weather
 * item and only when the day is today, then the constellation item, and last an ad item whose news
 * arrives later.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.xiaomi.mitv.calendar.CalendarApplication;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;
import com.xiaomi.mitv.calendar.volley.DayNews;
import com.xiaomi.mitv.calendar.volley.DayShop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewDayItem {
    public static final int TYPE_EVENTS = 1;
    public static final int TYPE_WEATHER_TODAY = 2;
    public static final int TYPE_CONSTELLATION = 3;
    public static final int TYPE_AD = 4;
    public static final int TYPE_WEATHER = 5;

    public List<CalendarEvent> events;
    public DayShop shop;
    public Calendar date;
    public List<DayNews> news;

    /**
     * Stays -1 until a factory sets it; an item made with the default constructor keeps -1, which
     * matches no TYPE_ constant.
     */
    private int type = -1;

    private static NewDayItem createEventsItem(Calendar date, List<CalendarEvent> events) {
        NewDayItem item = new NewDayItem();
        item.type = TYPE_EVENTS;
        item.date = date;
        item.events = events;
        return item;
    }

    private static NewDayItem createWeatherItem(boolean today) {
        NewDayItem item = new NewDayItem();
        item.type = today ? TYPE_WEATHER_TODAY : TYPE_WEATHER;
        return item;
    }

    /**
     * News may be null; NewDayAdHolder treats that like an empty list and hides its block.
     */
    public static NewDayItem createNewsItem(List<DayNews> news) {
        NewDayItem item = new NewDayItem();
        item.type = TYPE_AD;
        item.news = news;
        return item;
    }

    public int getType() {
        return type;
    }

    private static NewDayItem createConstellationItem() {
        NewDayItem item = new NewDayItem();
        item.type = TYPE_CONSTELLATION;
        return item;
    }

    public static List<NewDayItem> createItems(Calendar todayCalendar, Calendar dateCalendar,
            List<CalendarEvent> events) {
        List<NewDayItem> items = new ArrayList<>();
        items.add(createEventsItem(dateCalendar, events));

        // Today is matched by year, month and day of month only, so the time of day in either
        // Calendar does not matter.
        boolean weatherItemAdded = false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(CalendarApplication.getContext());
        boolean weatherLoaded = prefs.getBoolean("isWeatherLoaded", false);
        // Once the isWeatherLoaded flag is set, today gets the TYPE_WEATHER_TODAY item.
        if (weatherLoaded
                && dateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                && dateCalendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH)
                && dateCalendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH)) {
            weatherItemAdded = true;
            items.add(createWeatherItem(true));
        }

        Log.i("CAL-NewDayItem", "create, PREINSTALL, check weather, "
                + "weatherItemAdded = " + weatherItemAdded);
        // Otherwise, today gets the plain TYPE_WEATHER item only when PreinstallUtils reports the
        // plugin for argument 0 as not installed; if it is installed, no weather item is added.
        // The list therefore holds three or four items for today, and three for any other day.
        if (!weatherItemAdded
                && dateCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                && dateCalendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH)
                && dateCalendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH)) {
            if (!PreinstallUtils.isPluginInstalled(CalendarApplication.getContext(), 0)) {
                weatherItemAdded = true;
                items.add(createWeatherItem(false));
            }
        }
        Log.i("CAL-NewDayItem", "create, PREINSTALL, final weatherItemAdded = "
                + weatherItemAdded);

        items.add(createConstellationItem());
        // The ad item goes last with no news, so NewDayAdHolder hides it until
        // NewDayAdapter.setNews fills it.
        items.add(createNewsItem(null));
        return items;
    }
}
