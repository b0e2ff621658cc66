/*
 * Extends Robolectric's AccountManager shadow so tests can install a fake account app and get
 * tokens from it. install sets the shadow's installed flag, registers the authenticator type, and
 * registers the package and an activity for the cloud-open action with the shadow package manager.
 * getAuthToken then answers only for that account type: it computes the result synchronously and
 * wraps the Bundle in an already-completed future.
 */
package com.xiaomi.account;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;

/**
 * Host side of the account app stand-in (stubs/com/xiaomi/account): Robolectric's AccountManager
 * shadow, registered for all tests in robolectric.properties, that answers getAuthToken for type
 * com.xiaomi through AccountApp once install has run, and behaves as ShadowAccountManager otherwise.
 */
@Implements(AccountManager.class)
public class ShadowXiaomiAccountManager extends ShadowAccountManager {
    /**
     * Set only by install; until then every getAuthToken call goes to the base shadow.
     */
    private boolean installed;

    /**
     * Installs the account app: package com.xiaomi.account (versionCode 3) with its CLOUD_OPEN
     * activity, the authenticator of type com.xiaomi and, unless accountName is null, that account
     * signed in with cloud calendar off. Returns the account, or null.
     */
    public static Account install(Context context, String accountName) {
        AccountManager am = AccountManager.get(context);
        // This is the shadow attached to this context's AccountManager, so the flag set here is
        // the one seen by the same instance's getAuthToken.
        ShadowXiaomiAccountManager shadow = Shadow.extract(am);
        shadow.installed = true;
        shadow.addAuthenticator(AccountApp.ACCOUNT_TYPE);

        PackageInfo info = new PackageInfo();
        info.packageName = AccountApp.PACKAGE;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AccountApp.PACKAGE;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName cloudOpen = new ComponentName(AccountApp.PACKAGE, CloudOpenActivity.class.getName());
        pm.addActivityIfNotPresent(cloudOpen);
        try {
            // This call declares a checked exception, which is rethrown unchecked so install
            // itself declares none.
            pm.addIntentFilterForActivity(cloudOpen, new IntentFilter(AccountApp.ACTION_CLOUD_OPEN));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // The package and authenticator stay registered even with a null name, so tests can model
        // an installed app with no signed-in account.
        if (accountName == null) {
            return null;
        }
        Account account = new Account(accountName, AccountApp.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        // User data holds strings, so the flag is stored as the text "false".
        am.setUserData(account, AccountApp.KEY_CLOUD_CALENDAR, String.valueOf(false));
        return account;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!installed || !AccountApp.ACCOUNT_TYPE.equals(account.type)) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        // Computed before the future exists, so the future is complete when the caller gets it and
        // getResult never blocks.
        final Bundle result = AccountApp.getAuthToken(RuntimeEnvironment.getApplication(), account, authTokenType);
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            // Cancel always reports false, since the work is already done.
            public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Bundle getResult() { return result; }
            public Bundle getResult(long timeout, TimeUnit unit) { return result; }
        };
        if (callback != null) {
            // The callback is posted rather than run inline, on the given handler's looper or else
            // the main looper, so a test must idle that looper to see it.
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(future));
        }
        return future;
    }
}
