/*
 * Drives a month grid for a TV remote: it holds the displayed year, 0-based month and selected
 * day, turns D-pad keys on the month label and on the grid into month or day moves, and pushes
 * each change through setDate to the MonthView and the label. After a month change loadEvents asks
 * the EventLoader for a window of getCellCount Julian days; its callback swaps in the new event
 * list, and applyEvents buckets the events per cell and hands the buckets to the grid and to the
 * DateFragment found by id. onCreateView must run first, since initView binds the views and starts
 * the loader; onPause stops the loader and onResume starts it again before reloading.
 */
package com.xiaomi.mitv.calendar.month;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.CalendarActivity;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.EventSync;
import com.xiaomi.mitv.calendar.util.FontHelper;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;
import com.xiaomi.mitv.calendar.util.ReportUtil;
import com.xiaomi.mitv.calendar.util.WorkdayProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthFragment extends Fragment implements MonthView.OnDayClickedListener,
		MonthView.OnDaySelectedListener {
	/**
	 * Root inflated in onCreateView; every findViewById in initView searches it.
	 */
	ViewGroup container;
	TextView monthLabel;
	View leftButton;
	View rightButton;
	MonthView monthView;
	DatePickerDialog datePicker;
	/**
	 * Displayed date, with month 0-based as in Calendar; day is set to 0 by the label's arrow
	 * moves, which makes MonthView select no cell.
	 */
	int year;
	int month;
	int day;

	/**
	 * Takes a 1-based month, unlike the field: for February (field 1) callers pass 2, and in a
	 * year divisible by 4 day 30 is beyond it while 29 is not.
	 */
	private boolean isDayBeyondMonth(int month, int day) {
		if (day > getDaysInMonth(month))
			return true;

		return false;
	}

	/**
	 * The dialog is built once, with the year, month and day held at the first call; picking a
	 * date sets it here and reloads events.
	 */
	private DatePickerDialog getDatePicker() {
		if (datePicker == null) {
			// Lollipop and later get the 21 dialog style, older releases the base one.
			int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.Customized21AlertDialog
					: R.style.CustomizedAlertDialog;
			datePicker = new DatePickerDialog(getActivity(), theme,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(int year,
								int month, int day) {
							MonthFragment.this.setDate(year,
									month, day);
							MonthFragment.this.loadEvents();
						}
					}, year, month, day);
		}
		return datePicker;
	}

	/**
	 * 上方对话框月份设置部分（选择月份、前一个月、后一个月）, 以及主界面下方有关外部联动的部分
	 * （由getFragmentManager().findFragmentById()来联动的类）
	 */
	private void initView(long timestamp) {
		WorkdayProvider workdayProvider = WorkdayProvider
				.getInstance(getActivity());
		Calendar calendar = Calendar.getInstance();
		// When the workday provider reports a sync is due for the current date, EventSync runs on
		// its own thread so view setup goes on without it.
		if (workdayProvider.needsSync(getActivity(), calendar)) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					EventSync.startSync(getActivity());
				}
			};
			thread.start();
		}
		WorkdayProvider.getInstance(getActivity()).refresh(getActivity());
		// The loader must be running before any loadEvents call.
		eventLoader.start();
		monthView = (MonthView) container.findViewById(R.id.monthView);

		monthView.setOnDaySelectedListener(this);
		monthView.setOnDayClickedListener(this);
		monthLabel = (TextView) container.findViewById(R.id.monthselect);
		// Custom typeface only for the China locale; any exception leaves the default font.
		try {
			if (Locale.getDefault().equals(Locale.CHINA)) {
				Typeface typeface = FontHelper
						.getTypeface(getActivity());
				monthLabel.setTypeface(typeface);
			}
		} catch (Exception e) {
		}
		leftButton = container.findViewById(R.id.left_btn);
		rightButton = container.findViewById(R.id.right_btn);
		Log.i("CAL-MonthFragment", "initView, Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		monthLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MonthFragment.this.getDatePicker().show();
				// Dialog background by API level: P and later take the preinstall resource plus
				// applyTheme, Lollipop up to below P a translucent black color, older ones a
				// drawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						MonthFragment.this.getDatePicker().getWindow()
								.getDecorView()
								.setBackgroundResource(PreinstallUtils.getBackgroundResource());
						MonthFragment.this.getDatePicker().applyTheme();
					} else {
						MonthFragment.this.getDatePicker().getWindow()
								.getDecorView()
								.setBackgroundColor(0x30000000);
					}
				} else {
					MonthFragment.this.getDatePicker().getWindow()
							.getDecorView()
							.setBackgroundResource(R.drawable.back);
				}
				// 上报：点击进入更换月份的窗口
				ReportUtil.reportClickHorizontalYMWheel();
			}
		});

		// Navigation
		monthLabel.setOnKeyListener(new View.OnKeyListener() {

			// Left/right on the label move a whole month within January 1970 to December 2037; at
			// an end the matching button is disabled and the key is still consumed. A move sets
			// day 0, tells the DateFragment the 1st of the new month and reloads events.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Calendar date = Calendar.getInstance();
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (year == 1970 && month == 0) {
							leftButton.setEnabled(false);
						} else {
							// Leaving December 2037 re-enables the right button that was disabled
							// at that bound.
							if (year == 2037 && month == 11) {
								rightButton.setEnabled(true);
							}

							// January wraps back to December of the prior year.
							if (month == 0) {
								year--;
								month = 11;
							} else {
								month--;
							}
							MonthFragment.this.setDate(year, month, 0);
							DateFragment dateFragment = (DateFragment) getFragmentManager()
									.findFragmentById(R.id.datefrag);
							if (dateFragment != null) {
								// day becomes 1 only when the DateFragment exists; otherwise it
								// stays 0.
								day = 1;
								date.set(year, month, day);
								dateFragment.onTimeSelected(date
										.getTimeInMillis());
							}

							// Shows the arrow as pressed; the next key that reaches the bottom of
							// this listener clears it.
							leftButton.setPressed(true);
							MonthFragment.this.loadEvents();
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (year == 2037 && month == 11) {
							rightButton.setEnabled(false);
						} else {
							if (year == 1970 && month == 0) {
								leftButton.setEnabled(true);
							}
							if (month == 11) {
								year++;
								month = 0;
							} else {
								month++;
							}
							MonthFragment.this.setDate(year, month, 0);
							DateFragment dateFragment = (DateFragment) getFragmentManager()
									.findFragmentById(R.id.datefrag);
							if (dateFragment != null) {
								day = 1;
								date.set(year, month, day);
								dateFragment.onTimeSelected(date
										.getTimeInMillis());
							}
							rightButton.setPressed(true);
							MonthFragment.this.loadEvents();
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					}
				}

				leftButton.setPressed(false);// 若有其他键按下则代表现在没按住左键
				rightButton.setPressed(false);

				return false;
			}
		});

		// Grid keys: left/right step one day and cross into the adjacent month at its edges;
		// up/down step a week, with up before the 1st moving to the last day of the previous month
		// and down past month end sending focus to today. Returning false hands the key to
		// GridView's own navigation.
		monthView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i("CAL-MonthFragment", "===> mMonthView.onKey, event = " + event);
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Calendar date = Calendar.getInstance();
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						// Stepping left from the 1st (day - 1 = 0) shows the previous month's last
						// day: from 1 March 2024 month becomes 1, getDaysInMonth(2) gives 29, so
						// 29 February.
						if (isBeforeMonthStart(day - 1)) {
							if (year == 1970 && month == 0 && day == -3) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								return true;
							}

							if (month == 0) {
								year--;
								month = 11;
							} else {
								month--;
							}

							MonthFragment.this.setDate(year, month,
									getDaysInMonth(month + 1));
							MonthFragment.this.loadEvents();
						} else {
							// Cell and day move together, keeping position equal to dayOfWeekStart
							// + day - 2 as MonthView computes it.
							monthView.setSelection(monthView
									.getSelectedItemPosition() - 1);
							day -= 1;
							MonthFragment.this.setDate(year, month, day);
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						// The month is passed 1-based: on 30 April, month is 3 and day + 1 = 31
						// exceeds 30, so the view moves to 1 May.
						if (isDayBeyondMonth(month + 1, day + 1)) {
							if (year == 2037 && month == 11 && day == 40) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								return true;
							}

							if (month == 11) {
								year++;
								month = 0;
							} else {
								month++;
							}
							MonthFragment.this.setDate(year, month, 1);
							MonthFragment.this.loadEvents();
						} else {
							monthView.setSelection(monthView
									.getSelectedItemPosition() + 1);
							day += 1;
							MonthFragment.this.setDate(year, month, day);
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						// Positions 0–6 are the top row; from a lower row day drops by 7 first.
						// Day 5 becomes -2, before the month start, so the previous month's last
						// day is shown; day 10 becomes 3, and the key falls through to GridView,
						// which moves up one row to match.
						if (monthView.getSelectedItemPosition() > 6) {
							day -= 7;
						}

						if (isBeforeMonthStart(day)) {
							if (year == 1970 && month == 0 && day == -3) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								return true;
							}

							if (month == 0) {
								year--;
								month = 11;
							} else {
								month--;
							}

							MonthFragment.this.setDate(year, month,
									getDaysInMonth(month + 1));
							MonthFragment.this.loadEvents();
						} else {
							return false;
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						// Positions 35–41 are the last of six rows; from any higher row day is
						// raised by 7 before the check.
						if (monthView.getSelectedItemPosition() < 35) {
							day += 7;
						}

						// Past month end the week step is undone and the activity focuses today;
						// otherwise GridView moves down one row and day already matches.
						if (isDayBeyondMonth(month + 1, day)) {
							day -= 7;
							((CalendarActivity) getActivity()).focusToday();
						} else {
							return false;
						}

						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_PAGE_UP
							|| keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});

		// The initial date comes from the timestamp; this setDate also selects its cell.
		Calendar initialDate = Calendar.getInstance();
		initialDate.setTimeInMillis(timestamp);
		setDate(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH),
				initialDate.get(Calendar.DAY_OF_MONTH));
	}

	private boolean isBeforeMonthStart(int day) {
		return day <= 0;
	}

	/**
	 * Start of the event window: the Julian day of the current day, or of the 1st when day lies
	 * outside 1–31, such as the 0 set by label moves. setEventsForMonth indexes cell i as this day
	 * plus i.
	 */
	private int getJulianDay() {
		Time time = new Time();
		time.set((day > 0 && day <= 31) ? day : 1, month, year);

		return DateUtil.getJulianDay(time, 0, 0);
	}

	/**
	 * Month is 1-based (1 = January); callers pass the field plus 1. February gets 29 days when
	 * year is divisible by 4, and values outside 1–12 fall to 31.
	 */
	private int getDaysInMonth(int month) {
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			if (year % 4 == 0)
				return 29;
			else
				return 28;
		default:
			return 31;

		}
	}

	/**
	 * Six rows of seven give 42 cells, the length of the event window and of eventDays.
	 */
	private int getCellCount() {
		return getRowCount() * 7;
	}

	private int getRowCount() {
		return 6;
	}

	private void applyEvents() {
		// A missing or finishing activity ends this early, since it runs from the loader callback.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		int julianDay = getJulianDay();
		int cellCount = getCellCount();
		setEventsForMonth(julianDay, cellCount, events);

		// The same bucket list goes to the grid and to DateFragment, so both see each cell's
		// events.
		monthView.setEventDayList(eventDays);

		if (getFragmentManager() != null) {
			DateFragment dateFragment = (DateFragment) getFragmentManager()
					.findFragmentById(R.id.datefrag);
			if (dateFragment != null) {
				dateFragment.setEventsByDay(eventDays);
			}
		}
	}

	// These are the Calendar events affecting the current displayed month
	private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

	// This is a list of event days in the month. Each selected day that has an
	// event
	// will have an ArrayList<CalendarEvent> associated with that day.
	private ArrayList<ArrayList<CalendarEvent>> eventDays = new ArrayList<ArrayList<CalendarEvent>>();

	private Time today = new Time();
	private EventLoader eventLoader;
	/**
	 * Timestamp from the activity at creation; 0 means start on the current time.
	 */
	private long selectedMillis = 0;

	private final Runnable noOpTask = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Does nothing until onCreateView has built the loader. Loads getCellCount days from
	 * getJulianDay into a fresh list; the first callback clears the old list, replaces it and
	 * applies the buckets.
	 */
	public void loadEvents() {
		if (eventLoader == null) {
			return;
		}

		final ArrayList<CalendarEvent> newEvents = new ArrayList<CalendarEvent>();

		eventLoader.load(getCellCount(), newEvents, getJulianDay(),

		new Runnable() {
			@Override
			public void run() {
				MonthFragment.this.events.clear();
				MonthFragment.this.events = newEvents;
				applyEvents();
			}
		}, noOpTask, EventLoader.LoadMode.DEFAULT);
	}

	@Override
	public void onDayClicked(int position) {
	}

	/*
	 * Sets year, month, and day for a screen-displayed calendar. Argument:
	 * year-Year for the view, month-Month for the view (0-based)
	 */
	public void setDate(int year, int month, int day) {
		// Fields, grid and label are updated together; the label always formats the 1st, so day
		// only affects the grid selection.
		this.year = year;
		this.month = month;
		this.day = day;
		this.monthView.setDate(year, month, day);
		this.monthLabel.setText(CalendarUtil.formatYearMonth(getActivity(),
				year, month, 1));
	}

	// This sets which events are shown on the monthly view
	// The eventDays has size equal to the number of days displayed in this
	// month
	// view. For each day that has an event, there's an associated
	// ArrayList<CalendarEvent> that has all that days events. This cached value
	// is used by the dayfragment to quickly display the events for the day.
    public void setEventsForMonth(int julianDay, int cellCount, ArrayList<CalendarEvent> events) {
		// Cell i holds events that cover Julian day julianDay + i. With julianDay 100 and an event
		// on days 98–101: startIndex -2 clamps to 0 and endIndex is 2, so cells 0 and 1 get it.
		eventDays.clear();

		// The new list is filled in full and then assigned, replacing eventDays in one step.
		ArrayList<ArrayList<CalendarEvent>> newEventDays = new ArrayList<ArrayList<CalendarEvent>>();

		for (int i = 0; i < cellCount; i++) {
			newEventDays.add(new ArrayList<CalendarEvent>());
		}

		// With no events, each of the cellCount buckets stays empty.
		if (events == null || events.size() == 0) {
			eventDays = newEventDays;
			return;
		}

		for (CalendarEvent event : events) {
			int startIndex = event.startDay - julianDay;
			int endIndex = event.endDay - julianDay + 1;

			if ((startIndex < cellCount) || (endIndex >= 0)) {
				startIndex = startIndex < 0 ? 0 : startIndex;

				if (startIndex <= cellCount && endIndex >= 0) {
					endIndex = endIndex > cellCount ? cellCount : endIndex;

					for (int i = startIndex; i < endIndex; i++) {
						newEventDays.get(i).add(event);
					}
				}
			}
		}

		eventDays = newEventDays;
	}

	// An alternate way to set the date using a timestamp in milliseconds.
	public void setDateMillis(long timeMillis) {
		// Zero or negative timestamps are ignored.
		if (timeMillis > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeMillis);
			this.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public void onDaySelected(Calendar selectCalendar, int position) {
        // Forwards a grid selection: DateFragment gets the cell index and the time, and the
        // activity gets the date.
        DateFragment dateFragment = (DateFragment) getFragmentManager().findFragmentById(R.id.datefrag);
        if (dateFragment != null) {
            dateFragment.setSelectedIndex(position);
            dateFragment.onTimeSelected(selectCalendar.getTimeInMillis());
        }

        ((CalendarActivity) getActivity()).setSelectedDate(selectCalendar);
	}

	/**
	 * Toggles event markers in the day adapter; no-op before the view exists.
	 */
	public void setMonthViewEnabled(boolean enable) {
		if (monthView != null) {
			monthView.setAdapterEventsVisible(enable);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle savedInstanceState) {
		// Inflated without a parent and returned as the fragment's view.
		container = (ViewGroup) inflater.inflate(R.layout.month_layout, null);
		today.set(System.currentTimeMillis());
		today.normalize(true/* ignore dst */);
		eventLoader = new EventLoader(getActivity());

		selectedMillis = ((CalendarActivity) getActivity()).getTimeStamp();
		this.initView(selectedMillis != 0 ? selectedMillis
				: Calendar.getInstance().getTimeInMillis());
		return container;
	}

	@Override
	public void onPause() {
		super.onPause();
		eventLoader.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume restarts the loader and reloads the current window.
		eventLoader.start();
		loadEvents();
	}
}
