/*
 * Sends calendar usage events to the OneTrack analytics library through one shared static
 * instance. initializeStats must run first: it reads the privacy consent once through
 * checkPrivacyAgreed, builds a configuration that uses a custom privacy policy, creates the
 * instance and passes the consent to it. Each report method logs its call, then returns early
 * unless isStatsReady sees the instance and reportEnabled. Otherwise it tracks one event name with
 * a parameter map, which is often empty. Calls made before initializeStats has assigned the
 * instance are therefore only logged.
 */
package com.xiaomi.mitv.calendar.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.HashMap;
import java.util.Map;

public class ReportUtil {
    /**
     * Shared tracker; it stays null until initializeStats gets as far as createInstance.
     */
    private static OneTrack oneTrack;
    /**
     * Cached consent: -1 means not read yet, 1 agreed, 0 not agreed.
     */
    private static int privacyState = -1;
    /**
     * Second gate checked by isStatsReady next to the instance; it starts true.
     */
    private static boolean reportEnabled = true;

    private static boolean isStatsReady() {
        return oneTrack != null && reportEnabled;
    }

    public static void reportAccountStatusNotLogin() {
        Log.i("CAL-ReportUtil", "===> reportAccountStatusNotLogin");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("status", "not_login");
        oneTrack.track("account_info", params);
    }

    /**
     * The caller's string is sent unchanged as the "from" parameter of the "launch" event.
     */
    public static void reportLaunchMainActivity(String launchFromWhich) {
        Log.i("CAL-ReportUtil", "===> reportLaunchMainActivity");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("from", launchFromWhich);
        oneTrack.track("launch", params);
    }

    /**
     * Returns false when any step throws; the exception is printed and not rethrown, so the app
     * carries on without stats.
     */
    public static boolean initializeStats(Context context) {
        boolean result = true;
        try {
            // If the device has the individual privacy feature, the Global Settings value
            // "individual_privacy_enabled" decides whether the user agreed to the privacy policy;
            // otherwise the policy is always treated as agreed.
            boolean agreePrivacy = checkPrivacyAgreed(context);
            // With the custom privacy policy switched on, consent is supplied by the
            // setCustomPrivacyPolicyAccepted call below instead of being asked for by the library.
            Configuration config = new Configuration.Builder()
                    .setAppId("YOUR_ONETRACK_APP_ID")
                    .setChannel("xiaomi")
                    .setMode(OneTrack.Mode.APP)
                    .setExceptionCatcherEnable(true)
                    .setUseCustomPrivacyPolicy(true)
                    .build();
            oneTrack = OneTrack.createInstance(context, config);
            // Consent is read once by checkPrivacyAgreed; a later change to the setting does not
            // reach the tracker unless something calls this again.
            oneTrack.setCustomPrivacyPolicyAccepted(agreePrivacy);
            Log.i("CAL-ReportUtil", "initializeStats, useCustomPrivacyPolicy/agreePrivacy&Agreement = "
                    + agreePrivacy + "/" + agreePrivacy);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        Log.i("CAL-ReportUtil", "initializeStats, completed. realInitialized = " + result);
        return result;
    }

    private static boolean checkPrivacyAgreed(Context context) {
        // Only the first call reads the device setting; later calls reuse the cached 0 or 1 for
        // the life of the process.
        if (privacyState == -1) {
            privacyState = isIndividualPrivacyEnabled(context) ? 1 : 0;
        }
        return privacyState == 1 ? true : false;
    }

    public static void reportAccountStatusNotAuthorize() {
        Log.i("CAL-ReportUtil", "===> reportAccountStatusNotAuthorize");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("status", "not_authorize");
        oneTrack.track("account_info", params);
    }

    public static void reportAccountStatusDoneAuthorize() {
        Log.i("CAL-ReportUtil", "===> reportAccountStatusDoneAuthorize");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("status", "done_authorize");
        oneTrack.track("account_info", params);
    }

    /**
     * Devices running an SDK below JELLY_BEAN_MR1 (API 17) are also treated as agreed, because
     * Settings.Global only exists from that level on.
     */
    private static boolean isIndividualPrivacyEnabled(Context context) {
        if (!context.getPackageManager().hasSystemFeature("mitv.software.privacy")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // If don't have the feature "FEATURE_INDIVIDUAL_PRIVACY", return instantly.
            return true;
        }
        // Start to check the actual setting in Global Settings
        int priva_enabled = Settings.Global.getInt(
                context.getContentResolver(), "individual_privacy_enabled", 0);
        // Only the exact value 1 counts as agreed, so a missing key (default 0) or a value such as
        // 2 both give false.
        if (priva_enabled == 1) {
            return true;
        }
        return false;
    }

    /**
     * Events such as this one send an empty parameter map, so only the event name is recorded.
     */
    public static void reportMenuDisplay() {
        Log.i("CAL-ReportUtil", "===> reportMenuDisplay");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("menu_display", params);
    }

    /**
     * The "menu_item_click" event carries an "item" parameter naming which menu entry was chosen.
     */
    public static void reportMenuItemClickDoOrUnAuthorize() {
        Log.i("CAL-ReportUtil", "===> reportMenuItemClickDoOrUnAuthorize");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("item", "do_un_authorize");
        oneTrack.track("menu_item_click", params);
    }

    /**
     * Sent under the same "menu_item_click" event as the authorize entry; only the "item" value
     * tells them apart.
     */
    public static void reportMenuItemClickWechatQrCode() {
        Log.i("CAL-ReportUtil", "===> reportMenuItemClickWechatQrCode");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("item", "wechat_qrcode");
        oneTrack.track("menu_item_click", params);
    }

    public static void reportGotoLogin() {
        Log.i("CAL-ReportUtil", "===> reportGotoLogin");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("goto_login", params);
    }

    public static void reportGotoApplyAuthorization() {
        Log.i("CAL-ReportUtil", "===> reportGotoApplyAuthorization");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("goto_apply_authorization", params);
    }

    public static void reportClickHorizontalYMWheel() {
        Log.i("CAL-ReportUtil", "===> reportClickHorizontalYMWheel");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("ym_wheel_click", params);
    }

    public static void reportClickADayFromMain() {
        Log.i("CAL-ReportUtil", "===> reportClickADayFromMain");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("aday_from_main_click", params);
    }

    public static void reportClickToday() {
        Log.i("CAL-ReportUtil", "===> reportClickToday");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("today_click", params);
    }

    public static void reportClickHoliday() {
        Log.i("CAL-ReportUtil", "===> reportClickHoliday");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("holiday_click", params);
    }

    public static void reportClickSchedule() {
        Log.i("CAL-ReportUtil", "===> reportClickSchedule");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("schedule_click", params);
    }

    public static void reportClickWeather() {
        Log.i("CAL-ReportUtil", "===> reportClickWeather");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("weather_click", params);
    }

    public static void reportClickNews() {
        Log.i("CAL-ReportUtil", "===> reportClickNews");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("news_click", params);
    }

    public static void reportClickShop() {
        Log.i("CAL-ReportUtil", "===> reportClickShop");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        oneTrack.track("shop_click", params);
    }

    /**
     * The caller's query_type is sent unchanged as the "type" parameter; the log line omits it.
     */
    public static void reportVoiceQuery(String query_type) {
        Log.i("CAL-ReportUtil", "===> VoiceQuery");
        if (!isStatsReady()) return;

        Map<String, Object> params = new HashMap<>();
        params.put("type", query_type);
        oneTrack.track("voice_query", params);
    }
}
