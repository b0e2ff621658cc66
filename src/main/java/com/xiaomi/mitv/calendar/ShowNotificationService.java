/*
 * Started service that posts at most one holiday notification per calendar day. On the
 * SHOW_NOTIFICATION action, onStartCommand builds today and tomorrow, looks up a holiday name for
 * each, and compares today with the date stored under the noticets preference. If the day has not
 * been served yet, it schedules one of three notifications 20 seconds later, chosen by which of
 * the two days has a name. Each notification writes the current time back to noticets, which
 * blocks repeats for the rest of that day. A second delayed post then stops the service; a start
 * with any other intent stops it at once.
 */
package com.xiaomi.mitv.calendar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.calendar.util.CalendarUtil;
import com.xiaomi.mitv.calendar.util.HolidayProvider;
import com.xiaomi.mitv.calendar.util.LunarUtils;

import java.util.Calendar;

import mitv.notification.MiTVNotificationManager;
import mitv.notification.NotificationItem;

public class ShowNotificationService extends Service {

    /**
     * Only intents with this action do any work; others just stop the service.
     */
    private static final String ACTION_SHOW_NOTIFICATION = "com.mitv.calendar.SHOW_NOTIFICATION";
    /**
     * Each of the three kinds of notification is posted under its own id.
     */
    private static final int NOTIFICATION_SHOW_TOMORROW_ID = 100111;
    private static final int NOTIFICATION_SHOW_TODAY_ID = 100112;
    private static final int NOTIFICATION_SHOW_TODAY_TOMORROW_ID = 100113;

    /**
     * Set anew on each matching start and read later by the delayed notification runnables.
     */
    private Calendar today;
    private Calendar tomorrow;

    public ShowNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d("CAL-ShowNotificationSrv", "onStartCommand, Calendar ACTION_SHOW_NOTIFICATION received.");
        // 比较当天与最后一次显示通知的日期
        if (intent != null && ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            // tomorrow keeps the same time of day, one calendar day later, because add moves only
            // the DATE field.
            tomorrow = Calendar.getInstance();
            tomorrow.setTimeInMillis(System.currentTimeMillis());
            tomorrow.add(Calendar.DATE, 1);

            final String tomorrowHolidayName = getTomorrowHolidayName();
            final String todayHolidayName = getTodayHolidayName();
            boolean willShow = false;
            // Created on the thread running onStartCommand, which for a Service is the main
            // thread, so the delayed runnables run there too.
            final Handler handler = new Handler();
            // A missing preference gives 0, the epoch, a date around 1970 that does not match
            // today, so the first run shows a notification.
            long preShowTime = PreferenceManager.getDefaultSharedPreferences(ShowNotificationService.this).getLong("noticets", 0);
            Log.d("CAL-ShowNotificationSrv", "onStartCommand, preShowTime:" + preShowTime);
            Calendar preShowedDate = Calendar.getInstance();
            preShowedDate.setTimeInMillis(preShowTime);
            Log.d("CAL-ShowNotificationSrv", "onStartCommand, preShowedDate.get(Calendar.YEAR):" + preShowedDate.get(Calendar.YEAR) + ", preShowedDate.get(Calendar.MONTH):"
                    + preShowedDate.get(Calendar.MONTH) + ", preShowedDate.get(Calendar.DATE):" + preShowedDate.get(Calendar.DATE));
            // Only the calendar date counts. A notice shown at 23:59 blocks nothing after
            // midnight, while one shown at 00:01 blocks the rest of that day.
            if (preShowedDate.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                    || preShowedDate.get(Calendar.MONTH) != today.get(Calendar.MONTH)
                    || preShowedDate.get(Calendar.DATE) != today.get(Calendar.DATE)) {
                willShow = true;
            }

            Log.d("CAL-ShowNotificationSrv", "onStartCommand, willShow:" + willShow);
            // The three branches cover each case where at least one name is non-empty. When both
            // names are empty nothing is posted, yet the service still waits for the stop runnable
            // below.
            if (!TextUtils.isEmpty(tomorrowHolidayName) && !TextUtils.isEmpty(todayHolidayName)) {
                if (willShow) {
                    Log.d("CAL-ShowNotificationSrv", "onStartCommand, today is a holiday, tomorrow is a holiday, show notification.");
                    // If the process dies during the 20-second delay, START_NOT_STICKY means the
                    // service is not restarted and the notice is not shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTodayTomorrowNotification(todayHolidayName, tomorrowHolidayName);
                        }
                    }, 20000);
                }
            } else if (!TextUtils.isEmpty(todayHolidayName) && TextUtils.isEmpty(tomorrowHolidayName) ) {
                if (willShow) {
                    Log.d("CAL-ShowNotificationSrv", "onStartCommand, today is a holiday, show notification.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTodayNotification(todayHolidayName);
                        }
                    }, 20000);
                }
            } else if (TextUtils.isEmpty(todayHolidayName) && !TextUtils.isEmpty(tomorrowHolidayName)) {
                if (willShow) {
                    Log.d("CAL-ShowNotificationSrv", "onStartCommand, tomorrow is a holiday, show notification.");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTomorrowNotification(tomorrowHolidayName);
                        }
                    }, 20000);
                }
            }
            // Runs after any post above, so the service stops once its work is done.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stopSelf(startId) stops the service only if startId is the latest start, so
                    // a newer start received within the delay keeps the service running.
                    stopSelf(startId);
                }
            }, 20000);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void showTodayTomorrowNotification(String todayHolidayName, String tomorrowHolidayName) {
        Log.d("CAL-ShowNotificationSrv", "show Calendar Notification for Today holiday");

        // Opens CalendarActivity, with time_stamp carrying today's time of posting.
        Intent intent = new Intent(ShowNotificationService.this, CalendarActivity.class);
        intent.putExtra("extra_from", "notifystatusbar");
        intent.putExtra("time_stamp", today.getTimeInMillis());
        // All three notifications share request code 0 and the same target, so FLAG_UPDATE_CURRENT
        // rewrites the extras of any earlier matching PendingIntent with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(ShowNotificationService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The title format receives four arguments in order: today's formatted date, today's name,
        // tomorrow's formatted date, tomorrow's name.
        NotificationItem.Builder builder = new NotificationItem.Builder(this,
                getResources().getString(R.string.notification_today_tomorrow_holiday_coming_title,
                        CalendarUtil.formatDateWithYear(getApplicationContext(), today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                today.get(Calendar.DATE)), todayHolidayName,
                        CalendarUtil.formatDateWithYear(getApplicationContext(), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                                tomorrow.get(Calendar.DATE)), tomorrowHolidayName),
                getResources().getString(R.string.notification_holiday_coming_desc),
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
                pendingIntent);
        builder.setPriority(0);

        MiTVNotificationManager mn = new MiTVNotificationManager(ShowNotificationService.this);
        mn.postNotification(NOTIFICATION_SHOW_TODAY_TOMORROW_ID, builder.build());

        // The time is recorded only after posting, so a start that finds no holiday never marks
        // the day as served.
        PreferenceManager.getDefaultSharedPreferences(ShowNotificationService.this).edit().
                            putLong("noticets", System.currentTimeMillis()).apply();
        Log.d("CAL-ShowNotificationSrv", "showTodayTomorrowNotification(), notice_ts:" +
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("noticets",
                        0));
    }

    /**
     * Same flow as showTodayTomorrowNotification, but with only today's date and name and its own
     * notification id.
     */
    private void showTodayNotification(String todayHolidayName) {
        Log.d("CAL-ShowNotificationSrv", "show Calendar Notification for Today holiday");

        Intent intent = new Intent(ShowNotificationService.this, CalendarActivity.class);
        intent.putExtra("extra_from", "notifystatusbar");
        intent.putExtra("time_stamp", today.getTimeInMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(ShowNotificationService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationItem.Builder builder = new NotificationItem.Builder(this,
                getResources().getString(R.string.notification_today_holiday_coming_title,
                        CalendarUtil.formatDateWithYear(getApplicationContext(), today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                today.get(Calendar.DATE)), todayHolidayName),
                getResources().getString(R.string.notification_holiday_coming_desc),
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
                pendingIntent);
        builder.setPriority(0);

        MiTVNotificationManager mn = new MiTVNotificationManager(ShowNotificationService.this);
        mn.postNotification(NOTIFICATION_SHOW_TODAY_ID, builder.build());

        PreferenceManager.getDefaultSharedPreferences(ShowNotificationService.this).edit().
                putLong("noticets", System.currentTimeMillis()).apply();
        Log.d("CAL-ShowNotificationSrv", "showTodayNotification(), noticets:" +
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("noticets",
                        0));
    }

    private void showTomorrowNotification(String tomorrowHolidayName) {
        Log.d("CAL-ShowNotificationSrv", "show Calendar Notification for Tomorrow holiday");

        Intent intent = new Intent(ShowNotificationService.this, CalendarActivity.class);
        intent.putExtra("extra_from", "notifystatusbar");
        // Here time_stamp is tomorrow's time, one calendar day after today's.
        intent.putExtra("time_stamp", tomorrow.getTimeInMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(ShowNotificationService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationItem.Builder builder = new NotificationItem.Builder(this,
                getResources().getString(R.string.notification_tomorrow_holiday_coming_title,
                        CalendarUtil.formatDateWithYear(getApplicationContext(), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                                tomorrow.get(Calendar.DATE)), tomorrowHolidayName),
                getResources().getString(R.string.notification_holiday_coming_desc),
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
                pendingIntent);
        builder.setPriority(0);

        MiTVNotificationManager mn = new MiTVNotificationManager(ShowNotificationService.this);
        mn.postNotification(NOTIFICATION_SHOW_TOMORROW_ID, builder.build());

        PreferenceManager.getDefaultSharedPreferences(ShowNotificationService.this).edit()
                .putLong("noticets", System.currentTimeMillis()).apply();
        Log.d("CAL-ShowNotificationSrv", "showTomorrowNotification(), noticets:" +
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("noticets",
                        0));
    }

    //Tomorrow holiday name or Lunar holiday name
    private String getTomorrowHolidayName() {
        // Prefers the provider name when it has at most three characters, otherwise the lunar
        // festival name, and returns null when neither applies. Unlike
        // BackgroundManager.setBackgroundByDate, it does no day-name substitution.
        String holidayName = null;
        String providerName = HolidayProvider.getInstance(getApplicationContext()).getFestival(tomorrow.getTimeInMillis());
        String lunarName = LunarUtils.getLunarFestival(getApplicationContext().getResources(), tomorrow);
		if (providerName != null && providerName.length() <= 3) {
			holidayName = providerName;
		} else {
			if (!TextUtils.isEmpty(lunarName)) {
				holidayName = lunarName;
			}
		}
        return holidayName;
    }

    //today holiday name or Lunar holiday name
    private String getTodayHolidayName() {
        // Same rule as getTomorrowHolidayName, applied to today.
        String holidayName = null;
        String providerName = HolidayProvider.getInstance(getApplicationContext()).getFestival(today.getTimeInMillis());
        String lunarName = LunarUtils.getLunarFestival(getApplicationContext().getResources(), today);
		if (providerName != null && providerName.length() <= 3) {
			holidayName = providerName;
		} else {
			if (!TextUtils.isEmpty(lunarName)) {
				holidayName = lunarName;
			}
		}
        return holidayName;
    }
}
