/*
 * Opens the day detail screen and fills it in two steps. onCreate builds the list rows at once
 * from the today, selected and events extras that start packs. loadAd then fires two GET requests,
 * and their answers fill the news and shop rows later through the adapter. The static activity
 * field points at the live instance from onCreate until its onDestroy, and onDestroy also cancels
 * any request still pending so that no callback reaches a finished screen.
 */
package com.xiaomi.mitv.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.xiaomi.mitv.calendar.BaseActivity;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.config.AuthorizeEvent;
import com.xiaomi.mitv.calendar.config.Event;
import com.xiaomi.mitv.calendar.volley.CalendarCustomRequest;
import com.xiaomi.mitv.calendar.volley.DayNewsResponse;
import com.xiaomi.mitv.calendar.volley.DayShop;
import com.xiaomi.mitv.calendar.volley.VolleyHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The day detail screen: the rows of NewDayItem.createItems for the selected day in a vertical
 * list, the ad row filled from the news/shop server named by the system property
 * "calendar.news.url". A cloud-open result seen here reaches the other screens through
 * BaseActivity's AuthorizeEvent.
 */
public class NewDayDetailActivity extends BaseActivity {
    private static final String TAG = "CAL-NewDayDetail";

    /** The live day detail screen, host of the dialogs its rows open; null when there is none. */
    public static Activity activity;

    private RecyclerView list;
    private NewDayAdapter adapter;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static void start(Calendar today, Calendar selected, ArrayList<CalendarEvent> events,
            int position, Context context) {
        Intent intent = new Intent(context, NewDayDetailActivity.class);
        intent.putExtra("today", today);
        intent.putExtra("selected", selected);
        intent.putExtra("events", events);
        // A non-activity context has no task to start into, so the new-task flag is required
        // there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the rows are built, so dialogs opened from them find a host from the start.
        activity = this;
        setContentView(R.layout.new_day_detail);
        Intent intent = getIntent();
        Calendar today = (Calendar) intent.getSerializableExtra("today");
        Calendar selected = (Calendar) intent.getSerializableExtra("selected");
        ArrayList<CalendarEvent> events = (ArrayList<CalendarEvent>) intent.getSerializableExtra("events");

        list = (RecyclerView) findViewById(R.id.new_day_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before loadAd runs, since both response listeners write into it.
        adapter = new NewDayAdapter(this, NewDayItem.createItems(today, selected, events));
        list.setAdapter(adapter);
        loadAd();
    }

    private void loadAd() {
        final Gson gson = new Gson();
        String base = System.getProperty("calendar.news.url");
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "loadAd, " + error);
            }
        };
        // The news and shop requests are independent: each fills its own row whenever it answers,
        // in either order. A failure of one is only logged and leaves the other row untouched.
        Request<JSONObject> newsRequest = new CalendarCustomRequest(this, Request.Method.GET,
                base + "/news", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the data member of the parsed DayNewsResponse reaches the adapter.
                adapter.setNews(gson.fromJson(response.toString(), DayNewsResponse.class).data);
            }
        }, errorListener);
        Request<JSONObject> shopRequest = new CalendarCustomRequest(this, Request.Method.GET,
                base + "/shop", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The shop reply is parsed straight into one DayShop, with no wrapper object
                // around it.
                adapter.setShop(gson.fromJson(response.toString(), DayShop.class));
            }
        }, errorListener);
        RequestQueue queue = VolleyHelper.getInstance().getRequestQueue();
        // Tagging both requests with this activity lets onDestroy cancel exactly these requests.
        queue.add(newsRequest.setTag(this));
        queue.add(shopRequest.setTag(this));
    }

    /** The cloud-open flow came back (BaseActivity posts the AuthorizeEvent): the events row reads it again. */
    @Override
    protected void handleEvent(Event event) {
        if (event instanceof AuthorizeEvent) {
            adapter.notifyEventsChanged(false);
        }
    }

    public void scrollToTop() {
        // Jumps to row 0 without a smooth scroll.
        list.scrollToPosition(0);
    }

    @Override
    protected void onDestroy() {
        // Cancelled first, so Volley delivers no response to the listeners once the screen is
        // gone.
        VolleyHelper.getInstance().getRequestQueue().cancelAll(this);
        // Cleared only if it still points here, so a newer screen that already registered itself
        // is not wiped.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
