/*
 * Builds a CalendarEvent by hand and passes it, with its day as a Calendar, to EventDetailActivity
 * as intent extras. It then checks the date, time range, location and description that the
 * activity shows.
 */
package com.xiaomi.mitv.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {
    @Test
    public void showsTheDateTimeRangeLocationAndDescriptionOfTheEvent() {
        CalendarEvent event = new CalendarEvent();
        event.title = "meeting";
        event.location = "Room 5";
        event.description = "Plans for the new year";
        // Month 11 is December, because the months are zero-based. EventLoaderTest.millis converts
        // the value in local time.
        event.startTime = EventLoaderTest.millis(2026, 11, 15, 9, 0);
        event.endTime = EventLoaderTest.millis(2026, 11, 15, 10, 30);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(event.startTime);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("selected_event", event).putExtra("calendar", day);

        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        String date = ((TextView) activity.findViewById(R.id.date)).getText().toString();
        // The date is checked only for the year and day numbers, leaving the rest of its format
        // open.
        assertTrue(date, date.contains("2026") && date.contains("15"));
        // The start and end times are shown as hours and minutes, joined by the R.string.to text.
        assertEquals("09:00" + activity.getString(R.string.to) + "10:30",
                ((TextView) activity.findViewById(R.id.time)).getText().toString());
        assertEquals("Room 5", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals("Plans for the new year", ((TextView) activity.findViewById(R.id.description)).getText().toString());
    }
}
