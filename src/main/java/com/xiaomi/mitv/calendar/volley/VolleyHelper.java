/*
 * A lazy process-wide singleton. The helper and its request queue are each created on the first
 * call under a lock, and later calls return the same queue, which runs over HurlStack.
 */
package com.xiaomi.mitv.calendar.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.xiaomi.mitv.calendar.CalendarApplication;

/**
 * Holds the process-wide Volley request queue, created on first use with the application context
 * (over HttpURLConnection).
 */
public class VolleyHelper {
    private static VolleyHelper instance;
    private RequestQueue requestQueue;

    public static synchronized VolleyHelper getInstance() {
        if (instance == null) {
            instance = new VolleyHelper();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built with the application context from CalendarApplication, so the queue is not
            // tied to any activity; Volley.newRequestQueue also starts the queue.
            requestQueue = Volley.newRequestQueue(CalendarApplication.getContext(), new HurlStack());
        }
        return requestQueue;
    }
}
