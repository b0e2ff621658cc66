/*
 * Wraps Android's AccountManager for accounts of type com.xiaomi. It starts the authorization or
 * login screens, checks for an account and for a recent enough account app, and reads or writes a
 * per-account user-data flag. The read in isCloudCalendarEnabled and the write in
 * setCloudCalendarDisabled share the key KEY_CLOUD_CALENDAR.
 */
package com.xiaomi.mitv.calendar.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mitv.calendar.R;

import miui.accounts.ExtraAccountManager;

public class AccountUtil {
    /**
     * The calling activity gets the outcome in onActivityResult with request code 100001. Any
     * exception, such as no activity handling the action, is printed and the call returns
     * normally.
     */
    public static void startCloudOpen(Activity activity) {
        ReportUtil.reportGotoApplyAuthorization();

        try {
            Intent intent = new Intent("com.xiaomi.account.action.CLOUD_OPEN");
            intent.putExtra("extra_account_login_desc", activity.getString(R.string.request_authorize));
            activity.startActivityForResult(intent, 100001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing the activity lets AccountManager launch the login screen itself. With no callback,
     * the result is not observed here.
     */
    public static void addCloudAccount(Activity activity) {
        ReportUtil.reportGotoLogin();

        try {
            AccountManager am = AccountManager.get(activity);
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.xiaomi.account.action.CLOUD_OPEN", false);
            am.addAccount("com.xiaomi", null, null, bundle, activity, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasCloudAccount(Context context) {
        boolean ret = false;

        AccountManager am = AccountManager.get(context);
        Account account[] = am.getAccountsByType("com.xiaomi");
        if (account.length > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * True only when the com.xiaomi.account package is installed with versionCode 3 or higher. A
     * missing package gives false.
     */
    public static boolean isAccountAppSupported(Context context) {
        boolean supportedAccount = false;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    "com.xiaomi.account",
                    0);
            if (pi != null) {
                supportedAccount = pi.versionCode >= 3;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return supportedAccount;
    }

    /**
     * When the account app is missing or too old, this answers true. Otherwise it is true only if
     * an account exists and its stored flag parses as true, case ignored, so no account, no flag
     * or any other text gives false.
     */
    public static boolean isCloudCalendarEnabled(Context context) {
        if (!isAccountAppSupported(context)) {
            return true;
        }

        Account account = ExtraAccountManager.getXiaomiAccount(context);

        if (account != null) {
            AccountManager am = AccountManager.get(context);
            String cloudEnabled = am.getUserData(account, KEY_CLOUD_CALENDAR);
            return !TextUtils.isEmpty(cloudEnabled) && Boolean.parseBoolean(cloudEnabled);
        }

        return false;
    }

    /**
     * Writes the text false, after which isCloudCalendarEnabled returns false while the account
     * app is supported. With no account, nothing is written.
     */
    public static void setCloudCalendarDisabled(Context context) {
        AccountManager am = AccountManager.get(context);
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account != null) {
            am.setUserData(account, KEY_CLOUD_CALENDAR, String.valueOf(false));
        }
    }

    public static final String KEY_CLOUD_CALENDAR = "account_cloud_calendar";
}
