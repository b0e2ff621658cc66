/*
 * Reads the workday server's base address from a Java system property and fetches server +
 * "/workdays". The body goes to WorkdayProvider.store only when the server answers 200 and the
 * body parses as a JSON object. Every failure is logged and swallowed, so the stored table stays
 * as it was. The call blocks on the network, so it must not run on Android's main thread.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Fetches the work/free-day table from the workday server into WorkdayProvider. The server's
 * base address is the system property calendar.workday.server; without it nothing is fetched.
 */
public class EventSync {
    private static final String TAG = "CAL-EventSync";
    public static final String SERVER_PROPERTY = "calendar.workday.server";

    public static void startSync(Context context) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            Log.w(TAG, "no workday server set");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + "/workdays").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "workday server answered " + connection.getResponseCode());
                return;
            }
            String table = read(connection.getInputStream());
            // Parsed only as a check: a JSONException here skips the store, so a malformed answer
            // never replaces the kept table.
            new JSONObject(table);
            // Passing the current time also records today as the sync day that needsSync compares
            // against.
            WorkdayProvider.getInstance(context).store(context, table, Calendar.getInstance());
        } catch (Exception e) {
            Log.w(TAG, "workday sync failed", e);
        } finally {
            // Runs on every path, including the early return for a code other than 200.
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream. The bytes are decoded only at
            // the end, so a multi-byte UTF-8 character split across two buffers stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
