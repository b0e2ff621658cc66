package com.xiaomi.mitv.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mitv.calendar.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The day detail screen that OK on a grid cell opens. Only its start is here so far, the one call
 * the month grid makes; its rows are the day-detail part's.
 */
public class NewDayDetailActivity extends BaseActivity {

    public static void start(Calendar today, Calendar selected, ArrayList<CalendarEvent> events,
            int position, Context context) {
        Intent intent = new Intent(context, NewDayDetailActivity.class);
        intent.putExtra("today", today);
        intent.putExtra("selected", selected);
        intent.putExtra("events", events);
        intent.putExtra("position", position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
