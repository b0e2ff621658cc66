/*
 * Handles three optional companion apps, numbered 0 to 2, and a platform-dependent picture mode.
 * showInstallDialog picks a question title for an index and hands it, with description lines and
 * button labels, to PreDialogFragment. isPluginInstalled maps the same indices to package names
 * and asks the PackageManager through isPackageInstalled. getBackgroundResource relies on
 * isPictureCapabilityLimited to choose a drawable. The title mapping and the package mapping share
 * one numbering, so a new index must be added to both.
 */
package com.xiaomi.mitv.calendar.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import com.xiaomi.mitv.calendar.R;
import com.xiaomi.mitv.calendar.dialog.PreDialogFragment;

import java.util.List;

public class PreinstallUtils {
    public static void showInstallDialog(Activity activity, int pkgIndex) {
        Log.i("CAL-Utils", "===> askInstallApplication, pkgId = " + pkgIndex);
        Resources res = activity.getResources();
        String title = res.getString(R.string.preinstall_question_install_plugin);
        // Any index other than 0, 1 or 2 keeps the generic plugin question as its title.
        if (pkgIndex == 0) {
            title = res.getString(R.string.preinstall_question_app_weather);
        } else if (pkgIndex == 1) {
            title = res.getString(R.string.preinstall_question_app_news);
        } else if (pkgIndex == 2) {
            title = res.getString(R.string.preinstall_question_app_tvshop);
        }
        // The chosen title fills the description template, so index 1 puts the news question into
        // its format slot; the second line is the same for every index.
        String[] contents = {
                String.format(res.getString(R.string.preinstall_question_desc), title),
                res.getString(R.string.preinstall_question_desc2),};
        // The index goes into the dialog along with the text, so the dialog knows which app the
        // prompt is about.
        PreDialogFragment dialog =
                PreDialogFragment.newInstance(pkgIndex, title, contents,
                        res.getString(R.string.preinstall_question_confirm),
                        res.getString(R.string.preinstall_question_cancel));
        dialog.showDialog(activity.getFragmentManager());
    }

    public static boolean isPictureCapabilityLimited() {
        boolean limited = false;
        int platformId = mitv.os.System.getPlatform();
        // Only platform id 1040 counts as limited; every other id gives false.
        if (platformId == 1040) {
            limited = true;
        }
        Log.i("CAL-Utils", "bePictureCapabilityLimited, be = " + limited + ", platform = " + platformId);
        return limited;
    }

    public static boolean isPluginInstalled(Context context, int pluginIndex) {
        boolean bInstalled = true;
        String pckName = "";
        // An index outside 0 to 2 returns true with no package lookup, so callers treat unmapped
        // indices as already installed.
        if (pluginIndex == 0) {
            pckName = "com.xiaomi.tweather";
        } else if (pluginIndex == 1) {
            pckName = "com.duokan.videodaily";
        } else if (pluginIndex == 2) {
            pckName = "com.xiaomi.mitv.shop";
        } else {
            return bInstalled;
        }

        bInstalled = isPackageInstalled(context, pckName);
        return bInstalled;
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // A null context yields false instead of reaching getPackageManager.
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(intent, 0);
        // True when at least one activity matches; flag 0 applies no extra match filtering.
        return availableActivities != null && availableActivities.size() > 0;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean bInstall = false;
        // A lookup that throws NameNotFoundException means the package is absent, and it is
        // reported as not installed rather than as an error.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                bInstall = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bInstall = false;
        }
        Log.i("CAL-Utils", "===> bePackageExists, exists = " + bInstall + " (" + packageName
                + ")");
        return bInstall;
    }

    public static int getBackgroundResource() {
        // The platform is queried and logged again on every call, since the result is not cached.
        if (isPictureCapabilityLimited()) {
            return R.drawable.back2;
        }
        return R.drawable.back;
    }

}
