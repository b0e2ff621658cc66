/*
 * Drives CalendarActivity on a TV-shaped screen with no touch mode, as a remote would. launch
 * builds the activity with an optional time_stamp date, and start also closes the first-run
 * authorize prompt. press sends a down and an up key to the dialog in front, or else to the
 * activity, and idles the main looper after each. Assertions read the side panel's day and lunar
 * text, the month label and the month grid. Every test starts with the account app installed and
 * no account.
 */
package com.xiaomi.mitv.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.xiaomi.account.ShadowXiaomiAccountManager;
import com.xiaomi.mitv.calendar.month.CalendarEvent;
import com.xiaomi.horoscope.CardServer;
import com.xiaomi.mitv.calendar.horoscope.account.AccountInfo;
import com.xiaomi.mitv.calendar.horoscope.account.AccountUtils;
import com.xiaomi.mitv.calendar.horoscope.util.HoroscopeUrls;
import com.xiaomi.mitv.calendar.horoscope.util.DeviceIdUtils;
import com.xiaomi.mitv.calendar.month.NewDayDetailActivity;
import com.xiaomi.mitv.calendar.tracking.DateFormatter;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.tweather.WeatherProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = ShadowTvResources.class)
public class CalendarActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // No account by default; a test that needs one installs it itself.
        ShadowXiaomiAccountManager.install(app, null);
    }

    /** Starts the screen and, as the user would, closes the first-run authorize prompt with BACK. */
    private CalendarActivity start(Calendar date) {
        CalendarActivity activity = launch(date);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt appears only on first run, so BACK is pressed only when one is up.
        if (prompt != null && prompt.isShowing()) press(activity, KeyEvent.KEYCODE_BACK);
        return activity;
    }

    private CalendarActivity launch(Calendar date) {
        Intent intent = new Intent(app, CalendarActivity.class);
        if (date != null) intent.putExtra("time_stamp", date.getTimeInMillis());
        // Gives the window focus as the TV would after the screen first shows, then drains pending
        // tasks.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(CalendarActivity activity, int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The target is chosen once, before the down event, so both halves of the key reach the
        // same window even if the down event opens or closes a dialog.
        boolean onDialog = dialog != null && dialog.isShowing();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, keyCode);
            if (onDialog) dialog.dispatchKeyEvent(event); else activity.dispatchKeyEvent(event);
            idle(0);
        }
    }

    private static Calendar date(int year, int month0, int day) {
        Calendar date = Calendar.getInstance();
        // clear resets every field, including milliseconds, so two calls for the same day give
        // equal times; month0 is zero-based, so 1 means February.
        date.clear();
        date.set(year, month0, day, 12, 0);
        return date;
    }

    private static String text(CalendarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPanelShows(CalendarActivity activity, Calendar day) {
        // The panel's day number must equal the day of month, and its lunar line must end with
        // that day's lunar month text.
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), text(activity, R.id.day));
        assertTrue(text(activity, R.id.lunardate).endsWith(DateFormatter.formatChineseMonth(day)));
    }

    @Test
    public void comesUpOnTheGivenDateWithItsFestivalAndTodayTagged() {
        // 2026-02-17 is the Spring Festival (lunar 1/1).
        CalendarActivity activity = start(date(2026, 1, 17));
        GridView grid = (GridView) activity.findViewById(R.id.monthView);
        // The grid always has 42 cells, six weeks of seven days, and all of them are laid out as
        // children.
        assertEquals(42, grid.getAdapter().getCount());
        assertEquals(42, grid.getChildCount());
        assertPanelShows(activity, date(2026, 1, 17));
        // On a festival, its name leads the lunar line.
        assertTrue(text(activity, R.id.lunardate).startsWith(app.getString(R.string.the_spring_festival)));
        idle(800); // the panel's delayed first showing keeps the given date
        assertPanelShows(activity, date(2026, 1, 17));

        CalendarActivity now = start(null);
        View screen = now.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Today's cell is found by the fixed tag the grid gives it after a full draw, and it must
        // also be selected.
        View today = now.findViewById(R.id.monthView).findViewWithTag("THIS VIEW IS TODAY");
        assertNotNull(today);
        assertTrue(today.isSelected());
    }

    @Test
    public void dpadCrossesMonthsAndUpdatesThePanel() {
        CalendarActivity activity = start(date(2026, 0, 31));
        // From the month's last day, RIGHT crosses into the next month and the label follows; LEFT
        // comes back, and UP moves one row, seven days earlier.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("2026年2月", text(activity, R.id.monthselect));
        assertPanelShows(activity, date(2026, 1, 1));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPanelShows(activity, date(2026, 0, 31));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertPanelShows(activity, date(2026, 0, 24));
    }

    @Test
    public void todayButtonReturnsToToday() {
        CalendarActivity activity = start(date(2020, 5, 10));
        // The grid is given focus after the click, as in the picker test, before the panel is
        // checked against the current date.
        activity.findViewById(R.id.todayButton).performClick();
        idle(0);
        activity.findViewById(R.id.monthView).requestFocus();
        idle(0);
        assertPanelShows(activity, Calendar.getInstance());
    }

    @Test
    public void okOnTheMonthLabelOpensThePickerAndShowsThePickedMonth() {
        CalendarActivity activity = start(date(2026, 4, 10));
        String may = text(activity, R.id.monthselect);
        activity.findViewById(R.id.monthselect).requestFocus();
        // OK on the focused month label opens the picker as a dialog, so press sends the next keys
        // to it.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN); // month wheel: June
        // DOWN on the month wheel moved it one month on; OK closes the picker, and the day of
        // month is kept once the grid takes focus.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(picker.isShowing());
        assertFalse(may.equals(text(activity, R.id.monthselect)));
        activity.findViewById(R.id.monthView).requestFocus();
        idle(0);
        assertPanelShows(activity, date(2026, 5, 10));
    }

    @Test
    public void authorizeDialogAppearsOnceAndNeverOnEnterprise() {
        // launch rather than start, so the prompt stays up to be checked.
        launch(null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.dialog_positive));
        prompt.dismiss();
        // Resetting the recorded dialog lets the next assertion tell that the second launch showed
        // no prompt at all.
        ShadowDialog.reset();
        CalendarActivity second = launch(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, second.findViewById(R.id.eventsButton).getVisibility());

        Settings.System.putString(app.getContentResolver(), "system_launcher_mode", "eetvLauncher");
        // Clearing the default preferences makes the prompt due again, yet in enterprise mode it
        // still stays away and the events button is hidden.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        CalendarActivity enterprise = launch(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, enterprise.findViewById(R.id.eventsButton).getVisibility());
    }

    @Test
    public void menuShowsAndBackClosesIt() {
        ShadowXiaomiAccountManager.install(app, "tv@example.com");
        CalendarActivity activity = start(null);
        // With an account installed, MENU opens a menu with a title view; BACK must close it
        // without finishing the activity, whether the menu is removed or only hidden.
        press(activity, KeyEvent.KEYCODE_MENU);
        assertNotNull(activity.findViewById(R.id.menu_title));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        View menu = activity.findViewById(R.id.menu_title);
        assertTrue(menu == null || !menu.isShown());
    }

    @Test
    public void cloudOpenResultOnAnotherScreenRefreshesTheMainScreen() throws Exception {
        Account account = ShadowXiaomiAccountManager.install(app, "tv@example.com");
        CalendarActivity main = start(date(2026, 1, 17));
        // Signed in but not authorized, so the no-events line asks for authorization.
        assertEquals(app.getString(R.string.no_events_authorize), text(main, R.id.noevents));

        Intent open = new Intent(app, NewDayDetailActivity.class).putExtra("today", Calendar.getInstance())
                .putExtra("selected", Calendar.getInstance()).putExtra("events", new ArrayList<CalendarEvent>());
        Activity detail = Robolectric.buildActivity(NewDayDetailActivity.class, open).setup().get();
        AccountUtil.startCloudOpen(detail);
        Intent cloudOpen = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The cloud switch is turned on while the detail screen's cloud-open request is pending,
        // and its OK result must make the main screen refresh.
        AccountManager.get(app).setUserData(account, AccountUtil.KEY_CLOUD_CALENDAR, "true");
        shadowOf(detail).receiveResult(cloudOpen, Activity.RESULT_OK, null);
        // The new text is waited for rather than expected at once: up to 200 rounds of a 10 ms
        // sleep and a looper idle, about two seconds.
        for (int i = 0; i < 200 && !text(main, R.id.noevents).equals(app.getString(R.string.no_events)); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(app.getString(R.string.no_events), text(main, R.id.noevents));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1000 rounds of a 10 ms sleep and a main-looper drain, about ten seconds,
        // and returns quietly on time-out, leaving the assertions that follow to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /**
     * Today's panel on Dec 25 (DateFragment's clock is set; the card server's day too): the sign's
     * card from the server, with the hid cookie and, once signed in, the account's cookies, and the
     * weather app's current weather. DateFragment keeps the card URL from its first load, so this
     * test alone runs in its sandbox.
     */
    @Test
    @Config(instrumentedPackages = "com.xiaomi.mitv.calendar.month.DateFragment")
    public void todaysPanelShowsItsSignsCardAndTheWeather() throws Exception {
        CardServer server = CardServer.start();
        // The card URL is pointed at the local server before the activity starts.
        HoroscopeUrls.cardUrl = server.url();
        server.date = LocalDate.of(2026, 12, 25);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Settings.System.putString(app.getContentResolver(), "mitv_location", "{\"city\":\"北京\",\"district\":\"海淀\"}");
        Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
        ContentValues weather = new ContentValues();
        weather.put("city", "北京");
        weather.put("district", "海淀");
        weather.put("temperature", "3");
        weather.put("weather_sign_id", "0");
        app.getContentResolver().insert(WeatherProvider.CURRENT_WEATHER, weather);
        // The clock is set to the same day as the card server, so the panel treats that day as
        // today.
        SystemClock.setCurrentTimeMillis(date(2026, 11, 25).getTimeInMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            CalendarActivity activity = start(date(2026, 11, 25));
            RatingBar rating = (RatingBar) activity.findViewById(R.id.rating_comprehensive);
            // Both loads store their results in default preferences, so these keys show when the
            // card and the weather have arrived.
            await(() -> prefs.contains("horoscopejsonstring") && prefs.contains("weatherResId"));
            String hid = "hid=" + DeviceIdUtils.getHashedDeviceId(app);
            // The first card request, made while signed out, carries the hid cookie and no service
            // token.
            assertTrue(server.cookies.get(0).contains(hid));
            assertFalse(server.cookies.get(0).contains("serviceToken"));
            assertEquals("摩羯座", text(activity, R.id.constellation));
            // The rating bar must show exactly what CardServer.rating gives for the server's date
            // with 11 and 0.
            assertEquals(CardServer.rating(server.date, 11, 0), rating.getRating(), 0);
            assertEquals(app.getString(R.string.degree, "3"), text(activity, R.id.temperature));
            // The location line joins city and district with one space.
            assertEquals("北京 海淀", text(activity, R.id.location));

            // Signed in, a later card (the server's next day) on coming back to today.
            ShadowXiaomiAccountManager.install(app, "tv@example.com");
            AccountInfo account = AccountUtils.getAccountInfo(app);
            server.date = LocalDate.of(2026, 12, 26);
            // The first card's JSON is kept so the wait below can tell when a new card has been
            // stored.
            String first = prefs.getString("horoscopejsonstring", null);
            // Moving away from today and back makes the panel load today's card again.
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            await(() -> !first.equals(prefs.getString("horoscopejsonstring", null)));
            // The second request sends hid, then the account's service token, then its encrypted
            // user id, in that order, separated by "; ".
            assertTrue(server.cookies.get(1).contains(hid + "; serviceToken=" + account.serviceToken
                    + "; cUserId=" + account.encryptedUserId));
            assertEquals(CardServer.rating(server.date, 11, 0), rating.getRating(), 0);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
