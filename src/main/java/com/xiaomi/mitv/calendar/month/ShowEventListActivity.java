/*
 * Shows all events as plain text rows and opens one on click. onCreate wires up the list and its
 * click handler once. onResume reloads the events and rebuilds the rows every time the screen
 * returns, and the click handler reads the same events list by position.
 */
package com.xiaomi.mitv.calendar.month;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xiaomi.mitv.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists every event of the app's calendar by start time; a row opens EventDetailActivity with the
 * event and its day, as the day detail rows do. Started with no extras.
 */
public class ShowEventListActivity extends Activity {
    private ListView listView;
    /**
     * Row i of the adapter is built from events.get(i), so the two are always replaced together in
     * onResume.
     */
    private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        listView = (ListView) findViewById(R.id.event_list);
        listView.setEmptyView(findViewById(R.id.event_list_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CalendarEvent event = events.get(position);
            // The calendar passed on holds the event's start in the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(event.startMillis);
            Intent intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("calendar", calendar);
            intent.putExtra("selected_event", event);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so changes made meanwhile (e.g. by the sync) show.
        events = EventLoader.readEvents(getContentResolver(), 0, 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        ArrayList<String> rows = new ArrayList<String>();
        for (CalendarEvent event : events) {
            // Row text: the start date and time, a dash, the end as hour and minute only, two
            // spaces, then the title, or nothing when the title is null.
            rows.add(day.format(new Date(event.startMillis)) + "-" + time.format(new Date(event.endMillis))
                    + "  " + (event.title != null ? event.title : ""));
        }
        // A fresh adapter each time replaces the old rows wholesale.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
