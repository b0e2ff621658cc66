/*
 * Drives the day detail screen the way a viewer reaches it. A bare host activity holds a month
 * grid, and today's cell is given the supplied events. OK, sent as a DPAD_CENTER down and up,
 * makes the grid start an intent, and that intent builds the real detail activity. Each test then
 * reads one row of the detail's RecyclerView by adapter position: 0 for events, 1 for weather, 2
 * for horoscope and 3 for the ad. The default shared preferences are written just before a screen
 * opens, so each open sees those values. A news server is started before every test and stopped
 * after it.
 */
package com.xiaomi.mitv.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.xiaomi.account.ShadowXiaomiAccountManager;
import com.xiaomi.mitv.calendar.CalendarApplication;
import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.resources.LocalizedStrings;
import com.xiaomi.onetrack.OneTrack;

import daynews.DayNewsServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The day detail screen as OK on a grid cell opens it, with the news stand-in behind its ad row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalendarApplication.class, qualifiers = "w1920dp-h1080dp")
public class NewDayDetailActivityTest {
    /**
     * Fresh for each test. The ad test adds news and shop entries to it and counts how many
     * requests it has answered.
     */
    private DayNewsServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, because the ad row fetches its content from this server
        // once the detail is set up.
        server = DayNewsServer.start();
        context = CalendarApplication.getContext();
        // As CalendarActivity, the screen the grid lives on, does at its start.
        LocalizedStrings.getInstance().setResources(context.getResources());
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones too, so the next setUp can start its own server.
        server.stop();
    }

    /**
     * Polls the condition up to 500 times, idling the main looper before each 10 ms sleep so that
     * posted results get delivered. It gives up after about five seconds without failing and
     * leaves the caller's assertions to report the miss.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This last idle runs whatever arrived during the final sleep, and it also runs when the
        // condition was already true on the first check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on today's cell of the month grid, whose cell holds these events; the detail it opens. */
    private NewDayDetailActivity openToday(ArrayList<CalendarEvent> events) {
        // A plain Activity hosts the grid so that the intent started by OK can be read back from
        // its shadow.
        Activity host = Robolectric.setupActivity(Activity.class);
        MonthView grid = new MonthView(host);
        host.setContentView(grid);
        Calendar today = Calendar.getInstance();
        // setDate selects today. The idle drains what it posted before getSelectedItemPosition is
        // read below.
        grid.setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<ArrayList<CalendarEvent>> days = new ArrayList<>();
        // One list per grid position, 42 in all. Only the selected position, today's cell, gets
        // the caller's events; every other position gets an empty list.
        for (int i = 0; i < 42; i++) {
            days.add(i == grid.getSelectedItemPosition() ? events : new ArrayList<CalendarEvent>());
        }
        grid.setEventDayList(days);
        // Focus comes first, as on screen. OK is then sent as both a down and an up event, a full
        // press.
        grid.requestFocus();
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The grid started the detail from its host. That intent, with whatever extras the grid
        // put in it, builds the detail activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(NewDayDetailActivity.class, intent).setup().get();
    }

    /**
     * Returns the bound item view at that adapter position. It throws a NullPointerException when
     * no holder is bound there, for example when the row is not laid out.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.new_day_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Line 0 (title) or 1 (text) of a card of the ad row. */
    private static String cardLine(View ad, int card, int line) {
        // Each ad card is a ViewGroup whose child 0 is the title and child 1 the text.
        return ((TextView) ((ViewGroup) ad.findViewById(card)).getChildAt(line)).getText().toString();
    }

    /**
     * Builds an event today at the given hour, exactly on the hour, lasting 30 minutes. Seconds
     * and milliseconds keep their current values, which the HH:mm range hides; for hour 9 the row
     * reads 09:00-09:30.
     */
    private static CalendarEvent event(String title, int hour) {
        CalendarEvent event = new CalendarEvent();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        event.title = title;
        event.startMillis = c.getTimeInMillis();
        event.endMillis = event.startMillis + 30 * 60 * 1000;
        return event;
    }

    @Test
    public void okOnACellOpensThatDayWithItsEventsOrTheAccountRow() throws Exception {
        // Two events, at 9 and 14, so their order and time format can be checked later.
        ArrayList<CalendarEvent> events = new ArrayList<>();
        events.add(event("standup", 9));
        events.add(event("review", 14));

        // With no signed-in account, the events row holds a single entry, the login prompt,
        // instead of the two events.
        ShadowXiaomiAccountManager.install(context, null);
        NewDayDetailActivity detail = openToday(events);
        View eventsRow = row(detail, 0);
        // Row 0 also shows today's day of month as plain digits.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(eventsRow, R.id.day));
        ViewGroup list = (ViewGroup) eventsRow.findViewById(R.id.eventslist);
        assertEquals(1, list.getChildCount());
        assertEquals(context.getString(R.string.events_login), text(list.getChildAt(0), R.id.issue_left));

        // Signed in, but the account has no cloud-calendar flag yet. The single entry becomes the
        // authorize prompt, and clicking it starts the cloud-open action for a result.
        Account account = ShadowXiaomiAccountManager.install(context, "user@example.com");
        detail = openToday(events);
        list = (ViewGroup) row(detail, 0).findViewById(R.id.eventslist);
        assertEquals(context.getString(R.string.authorize), text(list.getChildAt(0), R.id.issue_left));
        list.getChildAt(0).performClick();
        Intent cloudOpen = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("com.xiaomi.account.action.CLOUD_OPEN", cloudOpen.getAction());

        // The account app switched the cloud calendar on: its result refreshes the events row.
        AccountManager.get(context).setUserData(account, "account_cloud_calendar", "true");
        // Delivering the result makes the detail reload the row. The reload is not immediate, so
        // the list is polled until both events appear.
        shadowOf(detail).receiveResult(cloudOpen, Activity.RESULT_OK, null);
        // Declared final so the lambda can capture it. The row's view is looked up again on each
        // poll because a refresh may rebind it.
        final RecyclerView rows = (RecyclerView) detail.findViewById(R.id.new_day_list);
        waitFor(() -> ((ViewGroup) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.eventslist)).getChildCount() == 2);
        list = (ViewGroup) row(detail, 0).findViewById(R.id.eventslist);
        assertEquals(2, list.getChildCount());
        // The first event spans 09:00 to 09:30 as event() built it. The second keeps its title.
        assertEquals("09:00-09:30", text(list.getChildAt(0), R.id.event_timeRange));
        assertEquals("review", text(list.getChildAt(1), R.id.event_eventsTitle));
    }

    @Test
    public void weatherRowShowsTheCachedWeatherOrTheInstallPrompt() {
        // With isWeatherLoaded true, the row shows the cached values. The other keys fill its
        // temperature, location and description text.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isWeatherLoaded", true)
                .putString("loc", "北京").putString("currenttemp", "3").putString("currentWeatherDiscription", "晴")
                .putString("currentAqiConclusion", "优").putString("todayWind", "北风")
                .putString("todaywindSpeed", "2级").putInt("weatherSignId", 0).commit();
        View weather = row(openToday(new ArrayList<CalendarEvent>()), 1);
        assertEquals("3", text(weather, R.id.weather_temperature));
        assertEquals("北京", text(weather, R.id.weather_location));
        // Description, air quality and wind are separated by four spaces. Wind direction and wind
        // speed are run together.
        assertEquals("晴    优    北风2级", text(weather, R.id.weather_airwind));

        // With the preferences cleared, the row has no temperature view. Its weather view instead
        // opens the dialog tagged CAL-PreDialogFragment.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        NewDayDetailActivity detail = openToday(new ArrayList<CalendarEvent>());
        weather = row(detail, 1);
        assertEquals(null, weather.findViewById(R.id.weather_temperature));
        weather.findViewById(R.id.weather).performClick();
        // The dialog is added through a pending transaction, so the looper is idled before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(detail.getFragmentManager().findFragmentByTag("CAL-PreDialogFragment"));
    }

    @Test
    public void focusingASignShowsItsCard() {
        // The twelve signs in the order the horizontal list shows them, so adapter position 2 is
        // aries.
        String[] signs = {"aquarius", "pisces", "aries", "taurus", "gemini", "cancer", "leo", "virgo",
                "libra", "scorpio", "sagittarius", "capricorn"};
        StringBuilder json = new StringBuilder("{\"itemList\":[");
        // The items are written in reverse, and the last one written, index 0, closes the array.
        // The cards still appear in signs order, so they are matched by referId, not by array
        // position. ComprehensiveIndex is i % 5 + 1: aries at index 2 gets 3, and every sign has
        // WorkingIndex 4.
        for (int i = signs.length - 1; i >= 0; i--) {
            json.append("{\"title\":\"").append(signs[i]).append(" title\",\"description\":\"")
                    .append(signs[i]).append(" text\",\"extra\":{\"referId\":\"").append(signs[i])
                    .append("\",\"ComprehensiveIndex\":\"").append(i % 5 + 1).append("\",\"LoveIndex\":\"2\","
                    + "\"FinancialIndex\":\"3\",\"WorkingIndex\":\"4\"}}").append(i > 0 ? "," : "]}");
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("horoscopejsonstring", json.toString()).commit();
        View row = row(openToday(new ArrayList<CalendarEvent>()), 2);
        RecyclerView signList = (RecyclerView) row.findViewById(R.id.horoscope_horizontal_list);
        // Focus alone, with no click, fills the row's detail fields from the focused card.
        signList.findViewHolderForAdapterPosition(2).itemView.requestFocus();
        assertEquals("aries title", text(row, R.id.horoscope_name));
        // The date range does not come from the JSON; the app supplies it for the sign.
        assertEquals("3月21日—4月19日", text(row, R.id.time_range));
        assertEquals("aries text", text(row, R.id.description));
        // Ratings are compared exactly: ComprehensiveIndex 3 gives 3 stars and WorkingIndex 4
        // gives 4.
        assertEquals(3f, ((RatingBar) row.findViewById(R.id.comprehensive_rating)).getRating(), 0f);
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.working_rating)).getRating(), 0f);
    }

    @Test
    public void aCardThatFailsToParseLeavesTheOthersAndClicksStoreMissingIndexesAsZero() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The first item has no referId and its LoveIndex is an object rather than a string. The
        // second item has only a WorkingIndex.
        prefs.edit().putString("horoscopejsonstring", "{\"itemList\":[{\"title\":\"bad\",\"extra\":{\"LoveIndex\":{}}},"
                + "{\"title\":\"aries title\",\"extra\":{\"referId\":\"aries\",\"WorkingIndex\":\"4\"}}]}").commit();
        View row = row(openToday(new ArrayList<CalendarEvent>()), 2);
        // Position 2 is still aries even though its item is second in the array, so the card that
        // failed to parse does not shift the others.
        View aries = ((RecyclerView) row.findViewById(R.id.horoscope_horizontal_list)).findViewHolderForAdapterPosition(2).itemView;
        aries.requestFocus();
        assertEquals("aries title", text(row, R.id.horoscope_name));
        // A click stores the card's indexes as floats. LoveIndex, absent from the aries item, is
        // stored as 0; the -1 default shows that the key was actually written.
        aries.performClick();
        assertEquals(4f, prefs.getFloat("workingindex", -1), 0f);
        assertEquals(0f, prefs.getFloat("loveindex", -1), 0f);

        // a card with no items: a click keeps the stored pick
        prefs.edit().putString("horoscopejsonstring", "{\"itemList\":[]}").commit();
        // A fresh screen whose only horoscope JSON has no items. Position 0's click must leave
        // constellationtitle, written by the aries click above, unchanged.
        row = row(openToday(new ArrayList<CalendarEvent>()), 2);
        ((RecyclerView) row.findViewById(R.id.horoscope_horizontal_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("aries title", prefs.getString("constellationtitle", null));
    }

    @Test
    public void adRowShowsTheServedNewsAndShopOrStaysHidden() throws Exception {
        // With nothing added to the server, the screen still makes two requests. The ad content
        // stays hidden while its focus target remains focusable.
        NewDayDetailActivity detail = openToday(new ArrayList<CalendarEvent>());
        waitFor(() -> server.served() == 2);
        View ad = row(detail, 3);
        assertEquals(View.GONE, ad.findViewById(R.id.root).getVisibility());
        assertTrue(ad.findViewById(R.id.today_focus).isFocusable());

        // One news item per group. Each link is an intent URI whose string extra news names its
        // group, and that extra is read back after the click.
        String[] groups = {"热门视频", "整点新闻", "热点", "明星", "猎奇"};
        for (String group : groups) {
            server.addNews(group, group + " 1", "intent:#Intent;action=android.intent.action.VIEW;S.news=" + group + ";end");
        }
        server.setShop("电视商城", "今日特价", "intent:#Intent;action=com.xiaomi.mitv.shop.SHOW;end");
        // Opened again so that the new screen fetches the items now on the server. Declared final
        // for the lambda.
        final NewDayDetailActivity shown = openToday(new ArrayList<CalendarEvent>());
        // Waits on the shop title. The news cards are read after it with no wait of their own.
        waitFor(() -> "电视商城".equals(cardLine(row(shown, 3), R.id.ad_shop, 0)));
        ad = row(shown, 3);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.root).getVisibility());
        // The hotspot card's title line is the group name. The star card's text line is its item's
        // title.
        assertEquals("热门视频", cardLine(ad, R.id.ad_hotspot, 0));
        assertEquals("明星 1", cardLine(ad, R.id.ad_star, 1));
        assertEquals("今日特价", cardLine(ad, R.id.ad_shop, 1));
        View star = ad.findViewById(R.id.ad_star);
        star.performClick();
        // The click starts the parsed intent, so the S.news extra arrives as the string extra
        // news.
        assertEquals("明星", shadowOf(shown).getNextStartedActivity().getStringExtra("news"));
        ad.findViewById(R.id.ad_shop).performClick();
        assertEquals("com.xiaomi.mitv.shop.SHOW", shadowOf(shown).getNextStartedActivity().getAction());
        // Each click records one tracking event, news then shop, so those two are the last entries
        // in the list.
        int n = OneTrack.EVENTS.size();
        assertEquals("news_click", OneTrack.EVENTS.get(n - 2).name);
        assertEquals("shop_click", OneTrack.EVENTS.get(n - 1).name);
    }
}
