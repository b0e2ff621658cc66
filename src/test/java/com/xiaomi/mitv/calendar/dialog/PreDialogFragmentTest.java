/*
 * Tests the install prompt that PreinstallUtils shows as a PreDialogFragment for a plugin package
 * index. It covers the title and text, what confirm and cancel do, and that the dialog keeps its
 * own text when the activity is recreated. It also checks the package probe and the
 * platform-dependent background. show opens the dialog, idles the main looper so the fragment gets
 * added, then finds the fragment by its tag and returns the dialog's root view.
 */
package com.xiaomi.mitv.calendar.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PreDialogFragmentTest {

    private static View show(Activity activity, int pkgIndex) {
        PreinstallUtils.showInstallDialog(activity, pkgIndex);
        shadowOf(Looper.getMainLooper()).idle();
        PreDialogFragment f = (PreDialogFragment) activity.getFragmentManager().findFragmentByTag("CAL-PreDialogFragment");
        // The root is reached through the positive button, so every view in the dialog's layout
        // can be looked up from it.
        return f.getDialog().findViewById(R.id.dialog_positive).getRootView();
    }

    @Test
    public void confirmOpensTheStorePageOfThePlugin() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Registering a ResolveInfo makes the store intent resolvable. Without it, confirm takes
        // the no-store path, as the next test shows.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://appstore.example/details?package=com.xiaomi.tweather")), new ResolveInfo());
        View root = show(activity, 0);
        assertEquals("天气", ((TextView) root.findViewById(R.id.dialog_common_title)).getText());
        assertEquals("“天气”尚未安装，是否前往应用商店安装？",
                ((TextView) root.findViewById(R.id.dialog_common_description)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog_common_description2).getVisibility());

        root.findViewById(R.id.dialog_positive).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://appstore.example/details?package=com.xiaomi.tweather", sent.getDataString());
    }

    @Test
    public void confirmWithNoStoreOnlyDismisses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // checkActivities(true) makes starting an unresolvable activity throw, so the test would
        // fail if confirm tried to open a store that nothing handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        show(activity, 0).findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is gone once the looper has run, which shows that confirm only dismissed
        // it.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("CAL-PreDialogFragment"));
    }

    @Test
    public void aRecreatedDialogShowsItsOwnText() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        show(controller.get(), 0);
        // This second instance is created but never shown. The recreated fragment must still show
        // the text it was created with, despite this later call with other arguments.
        PreDialogFragment.newInstance(2, "other", new String[0], "ok", "cancel");
        PreDialogFragment f = (PreDialogFragment) controller.recreate().get().getFragmentManager()
                .findFragmentByTag("CAL-PreDialogFragment");
        assertEquals("天气", ((TextView) f.getDialog().findViewById(R.id.dialog_common_title)).getText());
    }

    @Test
    public void cancelOnlyDismisses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View root = show(activity, 2);
        root.findViewById(R.id.dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel starts no activity and removes the fragment.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("CAL-PreDialogFragment"));
    }

    @Test
    public void pluginProbeAndPlatformBackground() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Index 1 refers to the package installed just below, so the probe is false before the
        // install and true after it.
        assertFalse(PreinstallUtils.isPluginInstalled(activity, 1));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.duokan.videodaily";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(PreinstallUtils.isPluginInstalled(activity, 1));

        // Without the platform property the default back drawable is returned. With
        // ro.mitv.platform overridden as below, back2 is returned instead.
        assertEquals(R.drawable.back, PreinstallUtils.getBackgroundResource());
        ShadowSystemProperties.override("ro.mitv.platform", "1040");
        assertEquals(R.drawable.back2, PreinstallUtils.getBackgroundResource());
    }
}
