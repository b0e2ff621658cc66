/*
 * Drives the calendar app as a TV would, for a manual look at a screen. run sets up the host,
 * starts CalendarActivity with an optional source and date taken from system properties, and
 * replays a comma-separated list of remote keys. It then prints the view tree and writes a PNG of
 * the last screen, with any open dialog drawn over it. Keys go to whichever window is in front, a
 * dialog when one is showing, and a key that starts another activity of this package moves the run
 * onto that activity. settle advances the main looper between steps, so delayed posts run much as
 * they would on a device.
 */
package com.xiaomi.mitv.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.account.AccountApp;
import com.xiaomi.account.ShadowXiaomiAccountManager;
import com.xiaomi.horoscope.CardServer;
import com.xiaomi.mitv.calendar.util.EventSync;
import com.xiaomi.tweather.WeatherProvider;

import daynews.DayNewsServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;

import workday.WorkdayServer;

/**
 * The start: plays the TV host around CalendarActivity. Not a test (surefire's includes don't match
 * it); run it with `mvn -q test -Dtest=AppRunner` and the app.* properties the README lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = ShadowTvResources.class)
public class AppRunner {
    /**
     * Maps the four arrow keys to the direction focus moves in when no view consumes the key; any
     * other key maps to 0, meaning no move.
     */
    private static final Map<Integer, Integer> FOCUS = Map.of(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a TV has no touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        setUpHost(app);

        Intent intent = new Intent(app, CalendarActivity.class);
        // app.from is passed as extra_from only when set, so an unset property leaves the extra
        // absent rather than empty.
        if (!System.getProperty("app.from", "").isEmpty()) {
            intent.putExtra("extra_from", System.getProperty("app.from"));
        }
        String date = System.getProperty("app.date", "");
        if (!date.isEmpty()) {
            // app.date is parsed as yyyy-MM-dd in the default time zone and passed in time_stamp
            // as the epoch milliseconds of that day's midnight.
            intent.putExtra("time_stamp", new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
        }
        Activity activity = show(intent);
        View screen = activity.getWindow().getDecorView();

        for (String key : System.getProperty("app.keys", "").split(",")) {
            // Blank entries, such as the one after a trailing comma, are skipped.
            if (key.trim().isEmpty()) continue;
            String name = key.trim().toUpperCase();
            // Names are upper-cased and prefixed with KEYCODE_, and OK stands for DPAD_CENTER, so
            // "dpad_left" gives KEYCODE_DPAD_LEFT and "ok" gives KEYCODE_DPAD_CENTER; a bare
            // "left" would look for KEYCODE_LEFT.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (name.equals("OK") ? "DPAD_CENTER" : name));
            // An unrecognised name stops the run instead of sending KEYCODE_UNKNOWN.
            if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + key);
            System.out.println("> key " + name);
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0);
                // The dialog is looked up again for each event, so a dialog that the down event
                // opened or closed decides where the up event goes.
                Dialog dialog = ShadowDialog.getLatestDialog();
                boolean onDialog = dialog != null && dialog.isShowing();
                View window = onDialog ? dialog.getWindow().getDecorView() : screen;
                boolean handled = onDialog ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
                // what the window does with an arrow nobody took: move the focus that way
                int direction = FOCUS.getOrDefault(code, 0);
                View focus = window.findFocus();
                // Focus moves only on the down event of an unhandled arrow and only when something
                // has focus; with no view in that direction, focus stays where it is.
                if (!handled && action == KeyEvent.ACTION_DOWN && direction != 0 && focus != null) {
                    View next = focus.focusSearch(direction);
                    if (next != null) next.requestFocus(direction);
                }
                // Runs whatever the event posted before the next event is sent.
                settle(0);
            }
            // A further 300 ms after each key, so short delayed posts finish before the next key
            // and before the check for a started activity.
            settle(300);
            // a screen the key opened comes to the front, and the next keys go to it
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only intents aimed at this package are opened. An intent to another app is still
            // taken off the started queue and then ignored.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("> screen " + started.getComponent().getShortClassName());
                activity = show(started);
                screen = activity.getWindow().getDecorView();
            }
        }

        // The bitmap takes the size of the last activity's decor view, and the tree is printed
        // before anything is drawn.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        print(screen, "");
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog on top");
            View top = dialog.getWindow().getDecorView();
            print(top, "");
            // The dialog window is centred over the screen by moving the canvas half the size
            // difference: a 600-pixel-wide dialog on a 1920-pixel-wide screen is drawn from x =
            // 660.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // app.shot overrides the output path, and missing parent folders are created first.
        File file = new File(System.getProperty("app.shot", "target/screenshots/CalendarActivity.png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * The TV around the app: the account app with a Xiaomi account or none and its cloud calendar
     * switch, the launcher mode, the TV's location and the weather app, the workday and horoscope
     * servers.
     */
    private static void setUpHost(Application app) throws Exception {
        // An empty app.account installs the account app with no account; a name installs an
        // account under that name.
        String name = System.getProperty("app.account", "");
        Account account = ShadowXiaomiAccountManager.install(app, name.isEmpty() ? null : name);
        // The cloud calendar switch is set only when an account exists and app.authorized is true.
        if (account != null && Boolean.getBoolean("app.authorized")) {
            AccountManager.get(app).setUserData(account, AccountApp.KEY_CLOUD_CALENDAR, "true");
        }
        if (Boolean.getBoolean("app.enterprise")) {
            // This is the launcher mode under which the activity tests expect no authorize prompt
            // and a hidden events button.
            Settings.System.putString(app.getContentResolver(), "system_launcher_mode", "eetvLauncher");
        }
        // The TV's location is kept as a JSON string in system settings under mitv_location.
        Settings.System.putString(app.getContentResolver(), "mitv_location",
                "{\"province\":\"北京\",\"city\":\"北京\",\"district\":\"海淀\",\"cityid\":\"101010200\",\"latitude\":39.96,\"longitude\":116.30}");
        // The weather provider is registered first so the insert below has somewhere to go.
        Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
        ContentValues weather = new ContentValues();
        weather.put("city", "北京");
        weather.put("district", "海淀");
        weather.put("temperature", "3");
        weather.put("weather_description", "晴");
        weather.put("weather_sign_id", "0");
        weather.put("aqi_conclusion", "良");
        app.getContentResolver().insert(WeatherProvider.CURRENT_WEATHER, weather);
        // The workday server's address goes into the property EventSync reads its server from.
        System.setProperty(EventSync.SERVER_PROPERTY, new WorkdayServer().start());
        CardServer.start();
        DayNewsServer news = DayNewsServer.start();
        // Five news entries and one shop entry, each with the same view intent, so every item has
        // a target.
        for (int i = 1; i <= 5; i++) {
            news.addNews("group" + i, "新闻 " + i, "intent:#Intent;action=android.intent.action.VIEW;end");
        }
        news.setShop("电视商城", "今日推荐", "intent:#Intent;action=android.intent.action.VIEW;end");
    }

    /** Starts the activity the intent names; the TV shows its first frame, then its window takes focus. */
    private static Activity show(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so the intent must name a
        // component; setup then brings the activity up to resumed and visible.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(0);
        View screen = controller.get().getWindow().getDecorView();
        // One draw into a throwaway bitmap, as the first frame on screen, before the window is
        // given focus.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        controller.windowFocusChanged(true);
        // A full second for delayed work the screen posts when it first shows.
        settle(1000);
        return controller.get();
    }

    private static void settle(long millis) {
        // Advances the main looper's clock by the given time, running everything that falls due,
        // then runs whatever is due now; settle(0) only drains pending tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        // GONE views and their whole subtrees are left out, while INVISIBLE ones are printed and
        // tagged.
        if (view.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Positive ids are printed by resource entry name, or as the bare number when there is no
        // resource name.
        if (view.getId() > 0) {
            String id;
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = String.valueOf(view.getId());
            }
            line.append(" #").append(id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // A DayView line gets its field values appended, and other views get nothing extra.
        String cell = dayCell(view);
        if (cell != null) line.append(' ').append(cell);
        if (view.isFocused()) line.append(" [focused]");
        if (view.isSelected()) line.append(" [selected]");
        if (view.getVisibility() == View.INVISIBLE) line.append(" [invisible]");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** A DayView cell draws its texts: read them back for the printout. */
    private static String dayCell(View view) {
        // Matched by simple class name, so no DayView class has to be referenced here.
        if (!view.getClass().getSimpleName().equals("DayView")) return null;
        StringBuilder text = new StringBuilder();
        for (String name : new String[] {"solarNumber", "holidayName", "lunarText", "today", "state", "hasEvent"}) {
            try {
                Field field = view.getClass().getDeclaredField(name);
                field.setAccessible(true);
                text.append(name).append('=').append(field.get(view)).append(' ');
            } catch (ReflectiveOperationException e) {
                // If any one of the fields is missing, the cell prints nothing rather than a
                // partial list.
                return null;
            }
        }
        return text.toString().trim();
    }
}
