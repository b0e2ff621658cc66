/*
 * Checks that BackgroundManager reacts to a chosen date. On the spring festival it shows its
 * picture behind the container and spells the year into four digit views, another festival swaps
 * in its own picture without digits, and a plain day hides the container and clears the picture.
 * setUp builds the container by hand with the four digit TextViews under the ids the manager looks
 * up, and the container starts GONE.
 */
package com.xiaomi.mitv.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundManagerTest {
    private FrameLayout container;
    private BackgroundManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        for (int id : new int[] {R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4}) {
            TextView digit = new TextView(activity);
            digit.setId(id);
            container.addView(digit);
        }
        container.setVisibility(View.GONE);
        activity.setContentView(container);
        manager = new BackgroundManager(activity, container);
    }

    private void select(int year, int month0, int day) {
        Calendar date = Calendar.getInstance();
        // The month is zero-based as in Calendar, and the time is fixed at noon.
        date.set(year, month0, day, 12, 0, 0);
        manager.setBackgroundByDate(date);
    }

    private Bitmap shownBitmap() {
        return ((BitmapDrawable) container.getBackground()).getBitmap();
    }

    @Test
    public void showsTheFestivalsBackgroundAndHidesItOnAPlainDay() {
        select(2026, Calendar.FEBRUARY, 17);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(R.drawable.sp_jr_spring_festival_bg, shadowOf(shownBitmap()).getCreatedFromResId());
        assertEquals(View.VISIBLE, container.findViewById(R.id.number_1).getVisibility());
        // The year's four digits land one per view, in order.
        assertEquals("2026", "" + ((TextView) container.findViewById(R.id.number_1)).getText()
                + ((TextView) container.findViewById(R.id.number_2)).getText()
                + ((TextView) container.findViewById(R.id.number_3)).getText()
                + ((TextView) container.findViewById(R.id.number_4)).getText());

        select(2026, Calendar.JANUARY, 26); // Laba, a lunar festival
        Bitmap laba = shownBitmap();
        assertEquals(R.drawable.sp_jr_laba_festival_bg, shadowOf(laba).getCreatedFromResId());
        // Another festival's picture hides the digits again.
        assertEquals(View.GONE, container.findViewById(R.id.number_1).getVisibility());

        select(2026, Calendar.MARCH, 10);
        // Hiding happens after a delay, so the looper is advanced 500 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, container.getVisibility());
        assertNull(container.getBackground());
        // The bitmap that was replaced is recycled once nothing shows it.
        assertTrue(laba.isRecycled());
    }
}
