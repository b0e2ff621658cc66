/*
 * Plays the voice host toward VoiceControlReceiver. Each test sends a JSON request naming a scene,
 * takes the single broadcast reply and checks its echoed callback data and client config. It then
 * applies the first RemoteViews to a real view tree to read texts and drawn pixels. Setup first
 * syncs the work/free table from a local WorkdayServer so the weekly strip can mark days, and it
 * fixes the locale so weekday, month and am/pm texts come out in Chinese.
 */
package com.xiaomi.mitv.calendar.voiceControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.EventSync;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import workday.WorkdayServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceControlReceiverTest {
    private final WorkdayServer server = new WorkdayServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The expected weekday, month and am/pm strings below hold only under the China locale.
        Locale.setDefault(Locale.CHINA);
        app = RuntimeEnvironment.getApplication();
        // The work/free table comes from the workday server (it holds the official 2023 schedule).
        System.setProperty(EventSync.SERVER_PROPERTY, server.start());
        // The sync runs before any query so the strip's work and free marks come from the server's
        // table.
        EventSync.startSync(app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(EventSync.SERVER_PROPERTY);
    }

    /**
     * Returns the millis for 10:00 local time on the date. The month is zero-based, so at(2023, 0,
     * 22) is 22 January 2023. clear() first drops the current seconds and milliseconds.
     */
    private static long at(int y, int m0, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m0, d, 10, 0);
        return c.getTimeInMillis();
    }

    /** Plays the voice host: sends the request to the receiver and applies the reply's views. */
    private View ask(String params) throws Exception {
        // The callback data is opaque to the receiver and must come back unchanged in the reply.
        Intent request = new Intent().putExtra(VoiceControlReceiver.VOICE_WIDGET_PARAMS, params)
                .putExtra(VoiceControlReceiver.VOICE_WIDGET_CONST_BACK_DATA, "req-1");
        new VoiceControlReceiver().onReceive(app, request);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one reply per request. The shadow keeps every broadcast sent during the test, so
        // a second ask within one test would fail here.
        assertEquals(1, sent.size());
        Intent reply = sent.get(0);
        assertEquals(VoiceControlReceiver.INTENT_ACTION_VOICE_CONTROL_SEND_WIDGET, reply.getAction());
        assertEquals("req-1", reply.getStringExtra(VoiceControlReceiver.VOICE_WIDGET_CONST_BACK_DATA));
        // The client config travels as a JSON string, and only its version field is checked.
        assertEquals("2.0", new JSONObject(reply.getStringExtra(VoiceControlReceiver.VOICE_WIDGET_CLIENT_CONFIG))
                .getString("version"));
        Parcelable[] views = reply.getParcelableArrayExtra(VoiceControlReceiver.VOICE_WIDGET_VIEWS);
        // Applying into a fresh FrameLayout inflates a real view tree, so findViewById works on
        // the result.
        return ((RemoteViews) views[0]).apply(app, new FrameLayout(app));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts of the given views, each followed by a comma, giving 22,23,24,25,26,27,28,
     * for the date query.
     */
    private static String strip(View v, int[] ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(text(v, id)).append(',');
        return sb.toString();
    }

    /**
     * The seven cells of the weekly strip, left to right: a day number and a work/free mark per
     * day.
     */
    private static final int[] DAYS = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
    private static final int[] WORKFREE = {R.id.workfree1, R.id.workfree2, R.id.workfree3, R.id.workfree4,
            R.id.workfree5, R.id.workfree6, R.id.workfree7};

    @Test
    public void dateQueryShowsTheDayItsFestivalAndAWeekOfWorkAndFreeDays() throws Exception {
        // 2023-01-22 was the Spring Festival: free through the 27th, the 28th a working Saturday.
        View v = ask("{\"scene\":\"acquire_date\",\"ts\":" + at(2023, 0, 22) + "}");
        assertEquals("22", text(v, R.id.day));
        assertEquals("1月.2023", text(v, R.id.year_month));
        assertEquals("星期日", text(v, R.id.weekday));
        assertEquals("春节\n农历 正月初一", text(v, R.id.lunardate));
        assertEquals("星期日", text(v, R.id.weekday1));
        assertEquals("星期一", text(v, R.id.weekday2));
        // The strip starts on the queried day and runs seven days, here 22 to 28 January.
        assertEquals("22,23,24,25,26,27,28,", strip(v, DAYS));
        // 休 marks a free day and 班 a work day, as read from the synced table.
        assertEquals("休,休,休,休,休,休,班,", strip(v, WORKFREE));
    }

    @Test
    public void vacationQueryShowsTheHolidayAndAStripFromTheStartDay() throws Exception {
        // The big date shows the holiday while the strip starts from start_ts, so the two parts
        // show different days.
        long now = System.currentTimeMillis();
        View v = ask("{\"scene\":\"acquire_vacation\",\"holiday_ts\":" + at(2023, 0, 22)
                + ",\"start_ts\":" + now + "}");
        assertEquals("22", text(v, R.id.day));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        assertEquals(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), text(v, R.id.day1));
        // The strip's first cell is the current day, labelled 今天 in place of a weekday.
        assertEquals("今天", text(v, R.id.weekday1));
    }

    /**
     * Native graphics make the clock bitmap hold real drawn pixels that getPixel can sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void timeQueryDrawsTheClockForTheZone() throws Exception {
        // 2026-12-15 05:30 UTC is 13:30 in Hong Kong: the hour hand points between 1 and 2, the minute hand to 6.
        View v = ask("{\"scene\":\"acquire_time\",\"tz\":\"Asia/Hong_Kong\",\"loc\":\"香港\",\"ts\":1797312600000}");
        assertEquals("香港", text(v, R.id.location));
        assertEquals("01:30", text(v, R.id.time));
        assertEquals("下午", text(v, R.id.am_pm));
        assertTrue(text(v, R.id.date).endsWith("12月15日"));
        Bitmap clock = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.clock)).getDrawable()).getBitmap();
        // A quarter of the width at half height lies left of the centre, where no hand points at
        // 13:30, so it gives the panel colour.
        int panel = clock.getPixel(clock.getWidth() / 4, clock.getHeight() / 2); // 9 o'clock: no hand
        // The minute hand is drawn below the centre (half past), the 12 o'clock spot stays panel colour.
        assertNotEquals(panel, clock.getPixel(clock.getWidth() / 2, clock.getHeight() * 3 / 4));
        assertEquals(panel, clock.getPixel(clock.getWidth() / 2, clock.getHeight() / 4));
    }

    @Test
    public void emptyParamsGiveNoReply() {
        // An empty params string and a missing params extra are both ignored without a reply.
        new VoiceControlReceiver().onReceive(app, new Intent().putExtra(VoiceControlReceiver.VOICE_WIDGET_PARAMS, ""));
        new VoiceControlReceiver().onReceive(app, new Intent());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
