/*
 * Stand-in for the account app's CLOUD_OPEN screen (action com.xiaomi.account.action.CLOUD_OPEN):
 * it switches the signed-in account's cloud calendar on (user data account_cloud_calendar = "true")
 * and answers RESULT_OK, or RESULT_CANCELED when no Xiaomi account is signed in.
 */
package com.xiaomi.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import miui.accounts.ExtraAccountManager;

public class CloudOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = ExtraAccountManager.getXiaomiAccount(this);
        if (account != null) {
            AccountManager.get(this).setUserData(account, AccountApp.KEY_CLOUD_CALENDAR, String.valueOf(true));
        }
        setResult(account != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
