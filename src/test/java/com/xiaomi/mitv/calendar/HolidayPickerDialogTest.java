/*
 * Checks that each of the 14 holiday cells in the picker reports the next date of its holiday,
 * counting from a fixed "today". pickAll builds the dialog on a bare activity and overwrites its
 * private today calendar through reflection. It then clicks every grid cell in child order and
 * collects what the listener reports. The tests compare those lists as strings.
 */
package com.xiaomi.mitv.calendar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HolidayPickerDialogTest {

    /** Picks each of the 14 cells, in grid order, from the given "today". */
    private static List<String> pickAll(int year, int month0, int day) throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> picked = new ArrayList<>();
        HolidayPickerDialog dialog = new HolidayPickerDialog(activity, R.style.CustomizedAlertDialog,
                (y, m, d) -> picked.add(String.format("%d-%02d-%02d", y, m + 1, d)));
        Field today = HolidayPickerDialog.class.getDeclaredField("today");
        today.setAccessible(true);
        ((Calendar) today.get(dialog)).set(year, month0, day);
        ViewGroup grid = dialog.contentView.findViewById(R.id.grid);
        assertEquals(14, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            dialog.onClick(grid.getChildAt(i));
        }
        return picked;
    }

    @Test
    public void eachCellGivesTheNextOccurrenceOfItsHoliday() throws Exception {
        // row 0: New Year, Valentine, Spring Festival, Qingming, Dragon Boat, National Day, Halloween
        // row 1: Laba, New Year's Eve, Lantern, Labour Day, Mid-Autumn, Double Ninth, Christmas
        assertEquals("[2027-01-01, 2026-02-14, 2026-02-17, 2026-04-05, 2026-06-19, 2026-10-01, 2026-10-31,"
                + " 2026-01-26, 2026-02-16, 2026-03-03, 2026-05-01, 2026-09-25, 2026-10-18, 2026-12-25]",
                pickAll(2026, Calendar.JANUARY, 10).toString());
        // From mid-December most holidays have already passed, so they roll into the next year.
        // Christmas is still ahead, so it stays in 2026, and New Year gives 2027-01-01 in both
        // runs.
        assertEquals("[2027-01-01, 2027-02-14, 2027-02-06, 2027-04-05, 2027-06-09, 2027-10-01, 2027-10-31,"
                + " 2027-01-15, 2027-02-05, 2027-02-20, 2027-05-01, 2027-09-15, 2027-10-08, 2026-12-25]",
                pickAll(2026, Calendar.DECEMBER, 15).toString());
    }

    @Test
    public void aHolidayFallingTodayIsPickedToday() throws Exception {
        // Index 2 is the Spring Festival cell. With today set to its date, the pick is today and
        // not next year's date.
        assertEquals("2026-02-17", pickAll(2026, Calendar.FEBRUARY, 17).get(2));
    }
}
