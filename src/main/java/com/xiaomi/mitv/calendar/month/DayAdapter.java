/*
 * Supplies MonthView with a fixed 42-cell grid. It turns each position into a Calendar day from
 * the stored year and month, then fills a DayView with the solar and lunar numbers, festival name,
 * work/free state and event marker. setMonthParams, setEventDays and setEventsVisible each change
 * the shared state and call notifyDataSetChanged so the grid rebinds. Event lists are matched to
 * cells only by index, so they must follow the same order getItem uses.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.HolidayProvider;
import com.xiaomi.mitv.calendar.util.LunarUtils;
import com.xiaomi.mitv.calendar.util.WorkdayProvider;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The 42 cells of MonthView: six weeks from the Sunday on or before the 1st of the shown month,
 * so position = day-of-week of the 1st + day - 2, as MonthView counts.
 */
public class DayAdapter extends BaseAdapter {
    /**
     * Always six rows of seven, even for a month that fits in five.
     */
    private static final int CELLS = 42;
    private final Context context;
    private boolean eventsVisible;
    private int month;
    private int year;
    /**
     * Starts empty so cells can bind before any events arrive.
     */
    private ArrayList<ArrayList<CalendarEvent>> eventDays = new ArrayList<ArrayList<CalendarEvent>>();

    public DayAdapter(Context context, boolean eventsVisible) {
        this.context = context;
        this.eventsVisible = eventsVisible;
    }

    /**
     * The selected day is MonthView's to show; the cells only depend on the month.
     */
    public void setMonthParams(int month, int year, int selectedDay) {
        this.month = month;
        this.year = year;
        notifyDataSetChanged();
    }

    public void setEventsVisible(boolean visible) {
        eventsVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * One list per cell, index = grid position.
     */
    public void setEventDays(ArrayList<ArrayList<CalendarEvent>> eventDays) {
        this.eventDays = eventDays;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return CELLS;
    }

    @Override
    public Calendar getItem(int position) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(year, month, 1);
        // DAY_OF_WEEK is 1 for Sunday, so the grid starts that many days minus one before the 1st.
        // When the 1st is a Wednesday (4), position 0 is three days earlier and position 3 is the
        // 1st.
        day.add(Calendar.DAY_OF_MONTH, position - (day.get(Calendar.DAY_OF_WEEK) - 1));
        return day;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DayView cell;
        // Reuses a recycled DayView; a view of any other type is replaced, not rebound.
        if (convertView instanceof DayView) {
            cell = (DayView) convertView;
        } else {
            cell = new DayView(context);
            // Only new cells get layout params; their height comes from day_cell_height.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.day_cell_height)));
        }
        Calendar day = getItem(position);
        int y = day.get(Calendar.YEAR);
        int m = day.get(Calendar.MONTH);
        int d = day.get(Calendar.DAY_OF_MONTH);
        int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
        Calendar today = Calendar.getInstance();

        cell.setSolarNumber(d);
        // Element 2 of solarToLunar's result goes to setLunarNumber, cast to int; m stays
        // zero-based, as Calendar returns it.
        cell.setLunarNumber((int) LunarUtils.solarToLunar(y, m, d)[2]);
        cell.setCurrentMonth(m == month);
        // Compared by year and day of year, so the time of day plays no part.
        cell.setToday(y == today.get(Calendar.YEAR) && dayOfYear == today.get(Calendar.DAY_OF_YEAR));
        String festival = getFestival(day);
        cell.setIsHoliday(festival != null);
        cell.setHoliday(festival);
        WorkdayProvider workdays = WorkdayProvider.getInstance(context);
        // State 1 when WorkdayProvider lists a work day, else 2 for a free day, else 0; the
        // work-day check wins if both match.
        cell.setState(workdays.isWorkDay(y, dayOfYear) ? 1 : workdays.isFreeDay(y, dayOfYear) ? 2 : 0);
        // A shorter list, or a null entry, leaves those cells without a marker instead of failing.
        cell.setHasEvent(position < eventDays.size() && eventDays.get(position) != null
                && !eventDays.get(position).isEmpty());
        cell.setAuthorize(eventsVisible);
        cell.invalidate();
        return cell;
    }

    /**
     * The name the day panel shows for the day (DateFragment.getFestivalName): a holiday of at
     * most three characters, else the lunar festival or solar term, else null.
     */
    private String getFestival(Calendar day) {
        String name = HolidayProvider.getInstance(context).getFestival(day.getTimeInMillis());
        // A holiday name longer than three characters falls through to the lunar festival. When
        // that is empty as well, the cell shows no festival.
        if (name != null && name.length() <= 3) {
            return name;
        }
        String lunar = LunarUtils.getLunarFestival(context.getResources(), day);
        return TextUtils.isEmpty(lunar) ? null : lunar;
    }
}
