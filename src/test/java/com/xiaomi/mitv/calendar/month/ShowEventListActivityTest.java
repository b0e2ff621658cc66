/*
 * Opens the event list screen twice against the calendar provider. The first open has no events;
 * the second comes after two inserts, and checks the row text format, the sort order and the
 * intent a row click starts. A fresh activity is built for the second open because a screen
 * already set up would not show the new rows.
 */
package com.xiaomi.mitv.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.xiaomi.mitv.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShowEventListActivityTest {
    @Test
    public void listsTheEventsAndARowOpensItsDetail() {
        ShowEventListActivity activity = Robolectric.buildActivity(ShowEventListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.event_list);
        assertEquals(0, list.getCount());

        // The later event is inserted first, so the list's order comes from start time, not
        // insertion order. millis takes a zero-based month, so 11 appears as 12 in the row text.
        EventLoaderTest.insertEvent(activity.getContentResolver(), "later",
                EventLoaderTest.millis(2027, 0, 5, 14, 0), EventLoaderTest.millis(2027, 0, 5, 15, 0), 0);
        EventLoaderTest.insertEvent(activity.getContentResolver(), "meeting",
                EventLoaderTest.millis(2026, 11, 15, 9, 0), EventLoaderTest.millis(2026, 11, 15, 10, 30), 0);
        activity = Robolectric.buildActivity(ShowEventListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.event_list);
        assertEquals(2, list.getCount());
        assertEquals("2026-12-15 09:00-10:30  meeting", list.getItemAtPosition(0));

        // Position 1 is the later event. Its intent carries that event and a Calendar set to its
        // day.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xiaomi.mitv.calendar.month.EventDetailActivity", intent.getComponent().getClassName());
        assertEquals("later", ((CalendarEvent) intent.getSerializableExtra("selected_event")).title);
        assertEquals(5, ((Calendar) intent.getSerializableExtra("calendar")).get(Calendar.DAY_OF_MONTH));
    }
}
