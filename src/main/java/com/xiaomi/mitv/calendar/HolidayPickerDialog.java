/*
 * Full-screen dialog offering a grid of fixed holidays. A click turns the chosen holiday into its
 * next date on or after today, reports it through OnDateChangedListener, and dismisses the dialog.
 * The constructor inflates the grid and calls initHolidays, which fills holidayViews with encoded
 * month-and-day codes and wires each TextView in the grid to onClick. onClick maps the view id to
 * an index, and selectHoliday resolves that index into selectedDate. It does so by comparing
 * candidates with isBeforeToday against the today field captured when the dialog was built.
 */
package com.xiaomi.mitv.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.util.LunarUtils;

import java.util.Calendar;

public class HolidayPickerDialog extends AlertDialog implements View.OnClickListener {
    private final OnDateChangedListener listener;
    private final Calendar selectedDate;
    private final Calendar today;

    /**
     * code packs month*100+day. When lunar is false it is a solar month and day; when lunar is
     * true it is a lunar month and day passed to lunarToSolar.
     */
    private class HolidayItem {
        public int code;
        public boolean lunar;
    }

    ViewGroup contentView;
    /**
     * Indexed by selectHoliday; initHolidays fills all 14 entries.
     */
    HolidayItem[] holidayViews = new HolidayItem[14];

    public HolidayPickerDialog(Context context, int themeResId, OnDateChangedListener listener) {
        super(context, themeResId);
        Log.i("CAL-HolidayPickerDlg", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // The mask covers both blur and dim but the value sets only blur, so on API 21 to 23
        // dimming is cleared and blurring is turned on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {//android 5.0 - android 6.0
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.listener = listener;
        this.selectedDate = Calendar.getInstance();
        // today is read once here, so a dialog kept open past midnight still compares against the
        // day it was created.
        this.today = Calendar.getInstance();

        Context themeContext = getContext();
        setIcon(0);
        LayoutInflater inflater =
                (LayoutInflater) themeContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (ViewGroup) inflater.inflate(R.layout.holidaypicker, null);
        setView(contentView);
        initHolidays();
    }

    /**
     * Only the year, month and day of selectedDate are set, and its time of day stays as captured
     * at construction. notifyDateChanged reads just those three fields.
     */
    private void selectHoliday(int viewId) {
        // For this index the day comes from LunarUtils.getQingmingDay, using this year or next
        // year if this year's April date has passed. The stored code 405 is not read.
        if (viewId == 6) {//清明，全阳历
            int theYear = today.get(Calendar.YEAR);
            int day = LunarUtils.getQingmingDay(theYear);

            if (isBeforeToday(theYear, Calendar.APRIL, day)) {
                selectedDate.set(theYear + 1, Calendar.APRIL, LunarUtils.getQingmingDay(theYear + 1));
            } else {
                selectedDate.set(theYear, Calendar.APRIL, day);
            }
            notifyDateChanged();
            return;
        }
        int theYear = today.get(Calendar.YEAR);
        if (!holidayViews[viewId].lunar) {//阳历
            // Example: code 1001 gives month index 1001/100-1 = 9 and day 1. With today in
            // November 2024 that date has passed, so 2025 is used.
            if (isBeforeToday(theYear, holidayViews[viewId].code / 100 - 1, holidayViews[viewId].code % 100)) {
                selectedDate.set(theYear + 1, holidayViews[viewId].code / 100 - 1, holidayViews[viewId].code % 100);
            } else {
                selectedDate.set(theYear, holidayViews[viewId].code / 100 - 1, holidayViews[viewId].code % 100);
            }


        } else {//农历
            if (holidayViews[viewId].code == 0) {
                int theDay = 15 - LunarUtils.termData[(theYear - 1901) * 12 + 4 - 1] / 16;
                if (isBeforeToday(theYear, Calendar.APRIL, theDay)) {
                    theYear += 1;
                    theDay = 15 - LunarUtils.termData[(theYear - 1901) * 12 + 4 - 1] / 16;
                }
                selectedDate.set(theYear, Calendar.APRIL, theDay);
            } else {
                // lunarToSolar returns {year, 1-based month, day}. A lunar year's last month falls
                // in January or February of the next solar year, so the search starts one lunar
                // year back and the checks use lunarDate[0].
                int lunarYear = theYear - 1;
                int[] lunarDate = LunarUtils.lunarToSolar(lunarYear, holidayViews[viewId].code / 100,
                        holidayViews[viewId].code % 100);
                // Advances one lunar year at a time until the converted date is today or later. A
                // holiday falling on today itself is kept, because isBeforeToday returns false for
                // equal dates.
                while (isBeforeToday(lunarDate[0], lunarDate[1] - 1, lunarDate[2])) {
                    lunarDate = LunarUtils.lunarToSolar(++lunarYear, holidayViews[viewId].code / 100,
                            holidayViews[viewId].code % 100);
                }
                // lunarDate[1] is 1-based, so 1 is subtracted to get Calendar's 0-based month.
                selectedDate.set(lunarDate[0], lunarDate[1] - 1, lunarDate[2]);
            }
        }
        notifyDateChanged();
    }

    /**
     * 是否在今天之前,也就是说，这一天已经过去了。
     */
    private boolean isBeforeToday(int year, int month, int day) {
        if (year < today.get(Calendar.YEAR)) {
            return true;
        } else if (year == today.get(Calendar.YEAR)) {
            if (month < today.get(Calendar.MONTH)) {
                return true;
            } else if (month == today.get(Calendar.MONTH)) {
                if (day < today.get(Calendar.DATE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void notifyDateChanged() {
        // A null listener is allowed, and the chosen date is then dropped.
        if (listener != null) {
            listener.onDateChanged(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DATE));
        }
    }

    /**
     * Must run after contentView is inflated, since it looks up the grid there.
     */
    protected void initHolidays() {
        for (int i = 0; i < holidayViews.length; i++) {
            holidayViews[i] = new HolidayItem();
        }
        holidayViews[0].code = 101;
        holidayViews[0].lunar = false;

        holidayViews[1].code = 1208;
        holidayViews[1].lunar = true;

        holidayViews[2].code = 214;
        holidayViews[2].lunar = false;

        holidayViews[3].code = 100;
        holidayViews[3].lunar = true;

        holidayViews[4].code = 101;
        holidayViews[4].lunar = true;

        holidayViews[5].code = 115;
        holidayViews[5].lunar = true;

        holidayViews[6].code = 405;
        holidayViews[6].lunar = false;

        holidayViews[7].code = 501;
        holidayViews[7].lunar = false;

        holidayViews[8].code = 505;
        holidayViews[8].lunar = true;

        holidayViews[9].code = 815;
        holidayViews[9].lunar = true;

        holidayViews[10].code = 1001;
        holidayViews[10].lunar = false;

        holidayViews[11].code = 909;
        holidayViews[11].lunar = true;

        holidayViews[12].code = 1031;
        holidayViews[12].lunar = false;

        holidayViews[13].code = 1225;
        holidayViews[13].lunar = false;

        GridLayout holidayPickerPane = (GridLayout) contentView.findViewById(R.id.grid);
        if (holidayPickerPane != null) {
            // Only TextView children get the click handler; onClick maps their ids to indices into
            // holidayViews.
            for (int i = 0; i < holidayPickerPane.getChildCount(); i++) {
                if (holidayPickerPane.getChildAt(i) instanceof TextView) {
                    holidayPickerPane.getChildAt(i).setOnClickListener(this);
                }
            }
        }

        if (holidayPickerPane != null) {
            // Gives the first cell focus so D-pad navigation starts inside the grid.
            holidayPickerPane.getChildAt(0).requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids holidayView00 to 06 map to even indices 0 to 12, and holidayView10 to 16 map to odd
        // indices 1 to 13. An unlisted id selects nothing, but the dialog is still dismissed.
        switch (view.getId()) {
            case R.id.holidayView00:
                selectHoliday(0);
                break;
            case R.id.holidayView01:
                selectHoliday(2);
                break;
            case R.id.holidayView02:
                selectHoliday(4);
                break;

            case R.id.holidayView03:
                selectHoliday(6);
                break;
            case R.id.holidayView04:
                selectHoliday(8);
                break;
            case R.id.holidayView05:
                selectHoliday(10);
                break;
            case R.id.holidayView06:
                selectHoliday(12);
                break;

            case R.id.holidayView10:
                selectHoliday(1);
                break;
            case R.id.holidayView11:
                selectHoliday(3);
                break;
            case R.id.holidayView12:
                selectHoliday(5);
                break;
            case R.id.holidayView13:
                selectHoliday(7);
                break;
            case R.id.holidayView14:
                selectHoliday(9);
                break;
            case R.id.holidayView15:
                selectHoliday(11);
                break;
            case R.id.holidayView16:
                selectHoliday(13);
                break;
        }
        this.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrow keys go straight to a focused NumberPicker, so it handles them before the dialog's
        // own focus movement.
        if (getCurrentFocus() instanceof NumberPicker && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return ((NumberPicker) getCurrentFocus()).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * month is 0-based, as taken from Calendar.MONTH.
     */
    public interface OnDateChangedListener {
        void onDateChanged(int year, int month, int day);
    }
}
