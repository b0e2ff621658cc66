/*
 * Drives the start-up notification path end to end. A start-up broadcast starts
 * ShowNotificationService, and after a delay that service starts the system UI service with a
 * post. The system UI service records what was shown in its static POSTED and COMMANDS lists.
 * startUpAt sets the clock on every call, so one test can replay several boots. setUp clears the
 * shared lists and fixes a Chinese locale, so the titles come out in the expected language.
 */
package com.xiaomi.mitv.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.xiaomi.mitv.systemui.MiTVSystemUIService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import mitv.notification.NotificationItem;

@RunWith(RobolectricTestRunner.class)
// The service reads the day from System.currentTimeMillis(); instrumenting the app's package lets
// SystemClock.setCurrentTimeMillis choose it.
@Config(instrumentedPackages = "com.xiaomi.mitv.calendar")
public class ShowNotificationServiceTest {
    private Application app;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.CHINA);
        app = RuntimeEnvironment.getApplication();
        // POSTED and COMMANDS are static, so entries from an earlier test would carry over unless
        // they are cleared here.
        MiTVSystemUIService.POSTED.clear();
        MiTVSystemUIService.COMMANDS.clear();
    }

    /**
     * Builds a local time with the minutes and smaller fields zeroed. m0 is zero-based, so
     * at(2026, 8, 24, 9) is 24 September at 09:00.
     */
    private static long at(int y, int m0, int d, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m0, d, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * Plays the TV at the given time: the start-up broadcast, the service it starts, the service's
     * delay, then the system UI service the post goes to. Returns the item it shows, or null.
     */
    private NotificationItem startUpAt(long now) {
        // The clock must be set before the broadcast, because the service takes the day from the
        // current time.
        SystemClock.setCurrentTimeMillis(now);
        app.sendBroadcast(new Intent("mitv.intent.action.STARTAPPS_PRIORITY_NORMAL"));
        // Idling the main looper runs the broadcast receiver, which is what starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ShowNotificationService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ShowNotificationService.class, start).create().startCommand(0, 1);
        // There must be no post after 19999 ms but there must be one after 1 ms more, which pins
        // the service's delay to exactly 20000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19999));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent post = shadowOf(app).getNextStartedService();
        // A null post means the service chose not to notify, for example on a day with no holiday
        // or on a second boot the same day.
        if (post == null) return null;
        assertEquals("com.xiaomi.mitv.systemui", post.getComponent().getPackageName());
        assertNull(shadowOf(app).getNextStartedService());
        // before indexes the entry this boot adds, because earlier boots in the same test leave
        // their entries in the lists.
        int before = MiTVSystemUIService.POSTED.size();
        Robolectric.buildService(MiTVSystemUIService.class, post).create().startCommand(0, 1);
        assertEquals(before + 1, MiTVSystemUIService.POSTED.size());
        assertEquals(14, (int) MiTVSystemUIService.COMMANDS.get(before));
        return MiTVSystemUIService.POSTED.get(before);
    }

    /**
     * Unwraps the intent saved in the item's pending intent. It checks that the intent opens the
     * calendar activity and is tagged as coming from the status bar.
     */
    private Intent opens(NotificationItem item) {
        Intent open = shadowOf(item.contentIntent).getSavedIntent();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notifystatusbar", open.getStringExtra("extra_from"));
        return open;
    }

    @Test
    public void dayBeforeAHolidayPostsTomorrowsNotificationOnceADay() {
        // 2026-09-25 is the Mid-Autumn Festival.
        long now = at(2026, 8, 24, 9);
        NotificationItem item = startUpAt(now);
        assertEquals("明天2026年9月25日是中秋", item.title.toString());
        assertEquals(app.getString(R.string.notification_holiday_coming_desc), item.description.toString());
        assertEquals(0, item.priority);
        // The notification id depends on the case. It is 100111 for tomorrow only, 100112 for
        // today only and 100113 for both days, as these tests show.
        assertEquals("{pkg:" + app.getPackageName() + "}{id:100111}", item.getKey());
        // Tomorrow's notice opens the calendar one day ahead: 86400000 ms is 24 hours after now.
        assertEquals(now + 86400000L, opens(item).getLongExtra("time_stamp", 0));

        // A second boot the same evening posts nothing, so the day keeps a single post.
        assertNull(startUpAt(at(2026, 8, 24, 21)));
        assertEquals(1, MiTVSystemUIService.POSTED.size());
    }

    @Test
    public void holidayTodayAndHolidaysOnBothDays() {
        // New Year's Eve 2026-02-16, then the Spring Festival: both days in one post.
        long eve = at(2026, 1, 16, 9);
        NotificationItem both = startUpAt(eve);
        assertEquals("今天2026年2月16日是除夕，明天2026年2月17日是春节", both.title.toString());
        assertEquals("{pkg:" + app.getPackageName() + "}{id:100113}", both.getKey());
        // When today is itself a holiday, the opened time is now.
        assertEquals(eve, opens(both).getLongExtra("time_stamp", 0));

        long midAutumn = at(2026, 8, 25, 9);
        NotificationItem today = startUpAt(midAutumn);
        assertEquals("今天2026年9月25日是中秋", today.title.toString());
        assertEquals("{pkg:" + app.getPackageName() + "}{id:100112}", today.getKey());
        assertEquals(midAutumn, opens(today).getLongExtra("time_stamp", 0));

        // Neither this day nor the next is a holiday, so the boot gives no post.
        assertNull(startUpAt(at(2026, 10, 15, 9)));
    }
}
