/*
 * Shows the date, time range, location and description of one calendar event passed in the
 * launching intent. onCreate binds the four text views and onResume fills them, so the views exist
 * before the extras are read.
 */
package com.xiaomi.mitv.calendar.month;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.BaseActivity;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventDetailActivity extends BaseActivity {
    
    private TextView dateView;
    private TextView timeView;
    private TextView locationView;
    private TextView descriptionView;
    
    private CalendarEvent event;
    
    private Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        
        dateView = (TextView)findViewById(R.id.date);
        timeView = (TextView)findViewById(R.id.time);
        locationView = (TextView)findViewById(R.id.location);
        descriptionView = (TextView)findViewById(R.id.description);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    

    @Override
    protected void onResume() {
        super.onResume();

        
        Intent intent = getIntent();
        
        // Both extras are needed: the event under "selected_event" and a Calendar under
        // "calendar". Both are read again on every resume.
        event = (CalendarEvent)intent.getSerializableExtra("selected_event");
        calendar = (Calendar)intent.getSerializableExtra("calendar");
        // The month is passed as the Calendar field value, which counts from zero.
        dateView.setText(CalendarUtil.formatDateWithYear(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)));
        
        // A start or end time of zero or less falls back to the event's default time.
        long startTime = event.startTime > 0 ? event.startTime : event.defaultStartTime;
        long endTime = event.endTime > 0 ? event.endTime : event.defaultEndTime;
        Date startDate = new Date(startTime);
        Date endDate = new Date(endTime);
        // Times appear as 24-hour HH:mm in the default time zone, for example 09:00 and 10:30
        // joined by the R.string.to text.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        
        String startString = sdf.format(startDate);
        String endString = sdf.format(endDate);
        timeView.setText(startString + getString(R.string.to) + endString);
        
        locationView.setText(event.location);
        descriptionView.setText(event.description);
    }
}
