/*
 * Builds an AlertDialog whose view holds two NumberPickers, preset from the constructor's year and
 * zero-based month. dispatchKeyEvent does all key handling. UP and DOWN move the focused wheel by
 * one. CENTER or ENTER reports the year, the zero-based month and the stored day, clamped to that
 * month, to the listener and then dismisses. applyTheme sizes the window and moves focus to the
 * month wheel.
 */
package com.xiaomi.mitv.calendar.month;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.xiaomi.mitv.calendar.R;

import java.util.Calendar;

/**
 * The month screen's year/month wheels. OK sets the date shown on the wheels and dismisses; BACK
 * only dismisses. The years are those the month label can reach, 1970 through 2037.
 */
public class DatePickerDialog extends AlertDialog {
    private final OnDateSetListener listener;
    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final int day;

    public DatePickerDialog(Context context, int theme, OnDateSetListener listener,
            int year, int month, int day) {
        super(context, theme);
        this.listener = listener;
        // Day 0 (no day selected, after month navigation) shows the month from its 1st.
        this.day = day > 0 ? day : 1;
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.month_picker, null);
        yearPicker = (NumberPicker) contentView.findViewById(R.id.year_picker);
        yearPicker.setMinValue(1970);
        yearPicker.setMaxValue(2037);
        yearPicker.setValue(year);
        monthPicker = (NumberPicker) contentView.findViewById(R.id.month_picker);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // The wheel shows 1–12, while the month argument and the listener both use 0–11, as
        // Calendar does.
        monthPicker.setValue(month + 1);
        // Blocking descendants keeps focus on the picker itself rather than its inner text field,
        // so getCurrentFocus below returns the NumberPicker.
        yearPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setView(contentView);
    }

    /**
     * Fills the window, like the other full-screen pickers of the app, and puts focus on the
     * month wheel.
     */
    public void applyTheme() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        monthPicker.requestFocus();
    }

    /**
     * The wheels step by one on UP/DOWN and OK takes them, before the views see the keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events take the default path; a held key repeats as ACTION_DOWN, so the wheel
        // keeps stepping.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        View focus = getCurrentFocus();
        if (focus instanceof NumberPicker && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            NumberPicker picker = (NumberPicker) focus;
            // UP lowers the value: on the month wheel, UP from 5 shows 4.
            int step = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            int value = picker.getValue() + step;
            // At a bound the step is dropped, not wrapped.
            if (value >= picker.getMinValue() && value <= picker.getMaxValue()) {
                picker.setValue(value);
            }
            // The key is consumed even at a bound, so focus never moves off the wheel on UP or
            // DOWN.
            return true;
        }
        // Confirms from whichever view has focus, consuming the key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            int year = yearPicker.getValue();
            int month = monthPicker.getValue() - 1;
            // A day past the picked month's end (the 31st into April) becomes its last day.
            Calendar first = Calendar.getInstance();
            // clear() zeroes the time fields, so only the chosen year and month decide the
            // maximum. The stored day 31 with April gives days 30 and reports the 30th; day 29
            // with February 2023 gives 28.
            first.clear();
            first.set(year, month, 1);
            int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            listener.onDateSet(year, month, Math.min(day, days));
            // The listener runs before the dialog is dismissed.
            dismiss();
            return true;
        }
        // Every other key, BACK included, follows AlertDialog's default handling.
        return super.dispatchKeyEvent(event);
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }
}
