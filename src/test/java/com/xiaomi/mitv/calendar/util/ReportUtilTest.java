/*
 * Checks that ReportUtil drops reports until initializeStats has run. After that, each report
 * reaches the OneTrack recorder as a named event with its parameters, and the tracker carries the
 * privacy decision read from a global setting. Private static fields of ReportUtil are rewritten
 * by reflection, so the test starts from an uninitialized state whatever the application did at
 * startup.
 */
package com.xiaomi.mitv.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.xiaomi.onetrack.OneTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReportUtilTest {

    @Test
    public void reportsReachTheTrackerAfterInitWithThePrivacyDecision() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // CalendarApplication has already initialized the stats: start again from none
        reset("oneTrack", null);
        reset("privacyState", -1);
        // EVENTS is a static list on OneTrack that gathers every tracked event; clearing it leaves
        // only this test's events to compare.
        OneTrack.EVENTS.clear();
        // With no tracker the report is dropped, not queued: the later event list holds only the
        // five reports sent after init.
        ReportUtil.reportClickToday();
        assertTrue(OneTrack.EVENTS.isEmpty());

        // The privacy feature flag plus the setting at 0 is expected to leave the custom privacy
        // policy not accepted, with the tracker in APP mode.
        shadowOf(app.getPackageManager()).setSystemFeature("mitv.software.privacy", true);
        Settings.Global.putInt(app.getContentResolver(), "individual_privacy_enabled", 0);
        assertTrue(ReportUtil.initializeStats(app));
        OneTrack tracker = tracker();
        assertFalse(tracker.isCustomPrivacyPolicyAccepted());
        assertEquals(OneTrack.Mode.APP, tracker.getConfiguration().mode);

        // Events are recorded in call order as name plus parameter map. For example,
        // reportVoiceQuery("date") becomes voice_query{type=date}, and reportMenuDisplay carries
        // an empty map.
        ReportUtil.reportLaunchMainActivity("home");
        ReportUtil.reportMenuItemClickWechatQrCode();
        ReportUtil.reportAccountStatusNotAuthorize();
        ReportUtil.reportVoiceQuery("date");
        ReportUtil.reportMenuDisplay();
        assertEquals("[launch{from=home}, menu_item_click{item=wechat_qrcode}, account_info{status=not_authorize},"
                + " voice_query{type=date}, menu_display{}]", OneTrack.EVENTS.toString());

        // the decision is read once per process
        Settings.Global.putInt(app.getContentResolver(), "individual_privacy_enabled", 1);
        // A second call keeps the tracker's earlier decision, so switching the setting to 1
        // changes nothing in this process.
        ReportUtil.initializeStats(app);
        assertFalse(tracker().isCustomPrivacyPolicyAccepted());
    }

    /**
     * Writes a private static field of ReportUtil; the value must fit the field's type, such as
     * null for the tracker or -1 for privacyState.
     */
    private static void reset(String field, Object value) throws Exception {
        Field f = ReportUtil.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads the tracker that initializeStats stored, so its privacy flag and configuration can be
     * checked.
     */
    private static OneTrack tracker() throws Exception {
        Field f = ReportUtil.class.getDeclaredField("oneTrack");
        f.setAccessible(true);
        return (OneTrack) f.get(null);
    }
}
