/*
 * Shows one month as a seven-column grid of day cells from DayAdapter, where cell position p holds
 * day p - dayOfWeekStart + 2 and dayOfWeekStart is Calendar's weekday of the 1st (1 = Sunday).
 * setDate goes through setMonthParams, which recomputes the first weekday and month length, passes
 * them to the adapter and selects the day's cell. Focus loss stores the selection and focus gain
 * restores it. Selecting a cell reports a Calendar date to OnDaySelectedListener; clicking a cell
 * that indexes into the buckets from setEventDayList reports it and opens the day detail screen.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.xiaomi.mitv.calendar.CalendarActivity;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.ReportUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthView extends GridView implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * MM/dd/yyyy pattern read by parseDate for the min and max bounds.
	 */
	protected static final DateFormat dateFormat = new SimpleDateFormat(
			"MM/dd/yyyy", Locale.CHINA);

	private int maxCells = 32;
	private boolean selectionPending = false;
	/**
	 * -1 until init's setMonthParams sets today; 0 later means no cell is selected.
	 */
	private int selectedDay = -1;
	private int minDay = 1;
	private int daysPerWeek = 7;
	DayAdapter adapter;
	private int daysInMonth = daysPerWeek;
	private int year;
	private int month;
	/**
	 * Calendar.DAY_OF_WEEK of the 1st, 1 for Sunday to 7 for Saturday.
	 */
	private int dayOfWeekStart = 0;
	private final Calendar today = Calendar.getInstance();
	private final Calendar firstOfMonth = Calendar.getInstance();// 当前日历中的日月
	private Calendar selectedDate = Calendar.getInstance();
	private final Calendar minDate = Calendar.getInstance();// 日历显示的最早日期
	private final Calendar maxDate = Calendar.getInstance();// 日历显示的最晚日期
	private OnDayClickedListener dayClickedListener;
	private OnDaySelectedListener daySelectedListener;
	private int lastPosition; // 记住失去焦点时的选项，以便以后恢复位置

	/**
	 * One bucket per cell, indexed by grid position; its size decides which clicks are accepted.
	 */
	private ArrayList<ArrayList<CalendarEvent>> eventDays = new ArrayList<ArrayList<CalendarEvent>>();

	public MonthView(Context context) {
		this(context, null);
	}

	public MonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private static boolean isValidMonth(int month) {
		return (month >= 0 && month <= 11);
	}

	void init() {
		setClickable(true);
		setChoiceMode(CHOICE_MODE_SINGLE);

		// Set up adapter
		setNumColumns(7);
		// The adapter's flag comes from whether the cloud calendar is enabled.
		adapter = new DayAdapter(getContext(),
				AccountUtil.isCloudCalendarEnabled(getContext()));
		setAdapter(adapter);
		setOnItemSelectedListener(this);
		setOnItemClickListener(this);
		// Transparent selector, so GridView's default highlight is not drawn.
		setSelector(new ColorDrawable(0));

		parseDate("01/01/1900", minDate);
		parseDate("01/01/2100", maxDate);
		minDate.get(Calendar.MONTH);
		minDate.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int year = today.get(Calendar.YEAR);
		int day = today.get(Calendar.DAY_OF_MONTH);

		this.setMonthParams(day, month, year);
	}

	void setMonthParams(int selectedDay, int month, int year) {
		this.selectedDay = selectedDay;
		// A month outside 0–11 keeps the previous month; year is taken as given.
		if (isValidMonth(month)) {
			this.month = month;
		}
		this.year = year;

		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		selectionPending = false;

		firstOfMonth.set(Calendar.MONTH, this.month);
		firstOfMonth.set(Calendar.YEAR, this.year);
		firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);// 1日

		dayOfWeekStart = firstOfMonth.get(Calendar.DAY_OF_WEEK);// 1日星期几（1-7对应日-六）

		daysInMonth = CalendarUtil.getMonthDays(this.month, this.year);
		adapter.setMonthParams(this.month, this.year, this.selectedDay);

		Log.d("CAL-MonthView", "setMonthParams(), selectedDay:" + selectedDay
						+ ", mDayOfWeekStart:" + dayOfWeekStart
						+ ", mLastPosition:" + this.lastPosition);

		if (selectedDay != 0) {// 目前如果传入的参数为月份切换监听，那么今天是0，也就不需要选中任何选项
			// Cell of the day: a 1st on Wednesday (dayOfWeekStart 4) sits at 4 + 1 - 2 = 3, the
			// fourth column of the first row.
			lastPosition = dayOfWeekStart + selectedDay - 2;
			setSelection(dayOfWeekStart + selectedDay - 2);
			Log.d("CAL-MonthView",
					"setMonthParams(), set selection to:"
							+ (dayOfWeekStart + selectedDay - 2)
							+ ", new mLastPosition:" + this.lastPosition);
			requestFocus();
		} else {
			// With no selected day, regaining focus lands on the cell of the 1st.
			lastPosition = dayOfWeekStart + 1 - 2;
		}

	}

	public void setAdapterEventsVisible(boolean visible) {
		if (adapter != null) {
			adapter.setEventsVisible(visible);
		}
	}

	/**
	 * Returns false and leaves outDate unchanged when the text does not match the pattern.
	 */
	protected boolean parseDate(String date, Calendar outDate) {
		try {
			outDate.setTime(dateFormat.parse(date));
			return true;
		} catch (ParseException e) {
			Log.w("CAL-MonthView", "Date: " + date + " not in format: MM/dd/yyyy");
			return false;
		}
	}

	public void setDate(int year, int month, int day) {
		setMonthParams(day, month, year);
	}

	public int getDay() {
		return selectedDay;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (!gainFocus) { // 失去焦点时记下光标位置并清除选中
			lastPosition = getSelectedItemPosition();
			setSelection(-1);
			Log.d("CAL-MonthView",
					"onFocusChanged(), can not gain focus, set mLastPosition to:"
							+ lastPosition
							+ ", set selection to INVALID_POSITION:"
							+ INVALID_POSITION);
		} else {
			Log.d("CAL-MonthView",
					"onFocusChanged(), can gain focus, set selection to mLastPosition:"
							+ lastPosition);
			// Restores the cell stored on focus loss or by setMonthParams.
			setSelection(lastPosition);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int len = eventDays.size();
		Log.i("CAL-MonthView", "onItemClick, len = " + len
				+ ", position = " + position + ", id = " + position);
		// Only cells inside the loaded buckets count; before any load the list is empty, so every
		// click is rejected.
		if (len > 0 && (position >= 0 && position < len)) {
			if (dayClickedListener != null) {
				dayClickedListener.onDayClicked(position);
			}

			// When CalendarActivity.isEnterprise is set the detail screen is skipped, but the
			// click is still reported.
			if (!CalendarActivity.isEnterprise) {
				NewDayDetailActivity.start(today, selectedDate,
						eventDays.get(position), position, getContext());
			}
			ReportUtil.reportClickADayFromMain();
		} else {
			Log.i("CAL-MonthView", "onItemClick, invalid position!");
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("CAL-MonthView",
				"onItemSelected(), position: " + position + ", mDayOfWeekStart:"
						+ dayOfWeekStart);
		// Inverse of the cell formula: position 3 with dayOfWeekStart 4 gives day 1. Leading cells
		// before the 1st give 0 or less, which the lenient Calendar resolves into the previous
		// month.
		this.selectedDay = position - dayOfWeekStart + 2;
		Log.d("CAL-MonthView", "onItemSelected(), mYear:" + year + ", mMonth:"
				+ month + ", mDay:" + selectedDay);
		selectedDate.set(year, month, this.selectedDay);
		if (daySelectedListener != null) {
			daySelectedListener.onDaySelected(selectedDate, position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * @param eventDays
	 *            要显示的事件数组
	 */
	public void setEventDayList(ArrayList<ArrayList<CalendarEvent>> eventDays) {
		Log.d("CAL-MonthView", "setEventDayList()");
		// Keeps the caller's list itself, so the adapter and click lookups share the same buckets.
		this.eventDays = eventDays;
		adapter.setEventDays(this.eventDays);
	}

	public interface OnDayClickedListener {
		public void onDayClicked(int position);
	}

	public interface OnDaySelectedListener {
		public void onDaySelected(Calendar selectedDate, int position);
	}

	public void setOnDayClickedListener(OnDayClickedListener onDayClickedListener) {
		this.dayClickedListener = onDayClickedListener;
	}

	public void setOnDaySelectedListener(OnDaySelectedListener onDaySelectedListener) {
		this.daySelectedListener = onDaySelectedListener;
	}
}
