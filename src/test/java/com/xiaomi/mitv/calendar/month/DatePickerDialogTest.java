/*
 * Opens the date picker on a TV-like setup and records what OK passes to the listener. Touch mode
 * is switched off through ShadowTvResources and the instrumentation, so D-pad keys move focus and
 * confirm.
 */
package com.xiaomi.mitv.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.ShadowTvResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTvResources.class)
public class DatePickerDialogTest {

    @Test
    public void okTakesTheWheelsWithDayZeroAsTheFirstAndLongDaysCut() {
        // Leaving touch mode lets the dialog's views hold focus for the D-pad keys sent below.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> picked = new ArrayList<String>();
        DatePickerDialog.OnDateSetListener listener = (y, m, d) -> picked.add(y + "-" + m + "-" + d);

        // Day 0, as given here, is taken as the first of the month, so (2026, 4, 0) reports
        // 2026-4-1. The month is passed back as given.
        DatePickerDialog fromNavigation = new DatePickerDialog(activity, R.style.CustomizedAlertDialog, listener, 2026, 4, 0);
        fromNavigation.show();
        fromNavigation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The centre key confirms and closes the dialog.
        assertFalse(fromNavigation.isShowing());

        DatePickerDialog onThe31st = new DatePickerDialog(activity, R.style.CustomizedAlertDialog, listener, 2024, 0, 31);
        onThe31st.show();
        onThe31st.applyTheme();
        // One step down from 31 January 2024 moves the focused wheel to February. Day 31 is cut to
        // 29, the last day of that leap-year February, and the listener reports 2024-1-29 with a
        // zero-based month.
        onThe31st.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        onThe31st.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("[2026-4-1, 2024-1-29]", picked.toString());
    }
}
