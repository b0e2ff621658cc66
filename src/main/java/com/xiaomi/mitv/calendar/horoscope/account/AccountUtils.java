/*
 * Gets a service token and encrypted user id for the device's system account through
 * AccountManager, and caches the user id in default shared preferences. getServiceToken drives the
 * lookup. fetchAuthToken asks AccountManager for a token bundle. If that bundle has no user id,
 * the cached one is used; with no cached id, the token is invalidated and fetched once more.
 * getAccountInfo wraps the result for the calendar service, and fetchAccountInfo runs it on a pool
 * thread, then hands the result (possibly null) to a callback on the main thread.
 */
package com.xiaomi.mitv.calendar.horoscope.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;

import miui.accounts.ExtraAccountManager;

public class AccountUtils {
  private static final String LOG_TAG = "CAL-AccountUtils";

  /**
   * Blocks on the AccountManager future and returns (token, encrypted_user_id) from its bundle,
   * either of which may be null. It returns null when no future or bundle comes back, or when the
   * fetch is cancelled or fails with an I/O or authenticator error. The true argument asks
   * AccountManager to notify the user if authentication fails.
   */
  private static Pair<String, String> fetchAuthToken(Context context, Account account, String service) {
    AccountManager accountManager = AccountManager.get(context);
    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, service,
        null, true, null, null);
    if (future != null) {
      try {
        Bundle result = future.getResult();
        if (result != null) {
          String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
          String cUserId = future.getResult().getString("encrypted_user_id");
          return new Pair<>(token, cUserId);
        }
      } catch (OperationCanceledException | IOException | AuthenticatorException e) {
        e.printStackTrace();
      }
    }
    return null;
  }


  /**
   * Blocking. Returns null for an empty service, a missing account or a failed fetch. A non-null
   * result always carries a non-empty user id, taken from the bundle, the cache or the refetch,
   * but its token may still be null.
   */
  public static Pair<String, String> getServiceToken(Context context, String service) {
    if (TextUtils.isEmpty(service)) {
      return null;
    }

    Account account = ExtraAccountManager.getXiaomiAccount(context);

    if (account == null) {
      return null;
    }

    Pair<String, String> authPair = fetchAuthToken(context, account, service);
    if (authPair != null) {
      String token = authPair.first;
      String cUserId = authPair.second;

      if (TextUtils.isEmpty(cUserId)) {
        // try to get the cached cUserId.
        Log.d(LOG_TAG, "getAuthToken(): future's cUserId is null");
        String cachedUserId = getCachedUserId(context);
        if (!TextUtils.isEmpty(cachedUserId)) {
          Log.d(LOG_TAG, "getAuthToken(): get cUserId from cache");
          authPair = new Pair<>(token, cachedUserId);
        } else {
          Log.d(LOG_TAG, "getAuthToken(): cached cUserId is null, invalidate");
          AccountManager accountManager = AccountManager.get(context);
          // Invalidating drops AccountManager's stored token so the next fetch goes back to the
          // authenticator. If that bundle still lacks a user id, the whole result becomes null.
          accountManager.invalidateAuthToken(account.type, token);
          authPair = fetchAuthToken(context, account, service);
          if (authPair == null || TextUtils.isEmpty(authPair.second)) {
            Log.d(LOG_TAG, "getAuthToken(): cUserId is null after invalidate");
            authPair = null;
          }
        }
      } else {
        Log.d(LOG_TAG, "getAuthToken(): put cached cUserId");
        // Within this method, only a user id taken from the first bundle is written to the cache.
        cacheUserId(context, authPair.second);
      }
    }

    return authPair;
  }

  /**
   * Returns an empty string, not null, when nothing is stored under the key cacheUserId writes.
   */
  public static String getCachedUserId(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("key_c_user_id", "");
  }

  /**
   * Runs getAccountInfo off the main thread and passes its result, null on failure, to the
   * callback in onPostExecute on the main thread.
   */
  private static class AccountInfoTask extends AsyncTask<Void, Void, AccountInfo> {
    private Context context;
    private AccountInfoCallback callback;

    public AccountInfoTask(Context context, AccountInfoCallback callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    protected AccountInfo doInBackground(Void... voids) {
      return loadAccountInfo(voids);
    }

    @Override
    protected void onPostExecute(AccountInfo accountInfo) {
      deliverResult(accountInfo);
    }

    protected AccountInfo loadAccountInfo(Void... v) {
      return getAccountInfo(context);
    }

    protected void deliverResult(AccountInfo accountInfo) {
      if (callback != null) {
        callback.onAccountInfo(accountInfo);
      }
    }
  }

  public static void fetchAccountInfo(Context context, AccountInfoCallback callback) {
    // The application context keeps the task from holding the caller's context. The pool executor
    // lets the task run alongside other AsyncTasks instead of waiting in the serial default queue.
    AccountInfoTask task = new AccountInfoTask(context.getApplicationContext(), callback);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
  }

  /**
   * Blocking. Returns null with no account or no token. Whenever a result is returned, its
   * encryptedUserId is non-empty.
   */
  public static AccountInfo getAccountInfo(Context context) {
    String service = "calendar";

    Account xiaomiAccount = ExtraAccountManager.getXiaomiAccount(context);

    Log.d(LOG_TAG, "getAccountInfo(): account:" + xiaomiAccount);
    if (xiaomiAccount == null) {
      return null;
    }

    Pair<String, String> servicePair = getServiceToken(context, service);
    if (servicePair == null || servicePair.first == null) {
      Log.d(LOG_TAG, "getAccountInfo(): no service token");
      return null;
    }

    AccountInfo accountInfo = new AccountInfo();
    accountInfo.serviceToken = servicePair.first;
    accountInfo.encryptedUserId = servicePair.second;

    Log.d(LOG_TAG, "getAccountInfo(): success, return");
    return accountInfo;
  }

  public interface AccountInfoCallback {
    void onAccountInfo(AccountInfo accountInfo);
  }

  /**
   * commit writes synchronously on the calling thread. The stored id is what getServiceToken falls
   * back on when a bundle lacks one.
   */
  public static void cacheUserId(Context context, String cUserId) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_c_user_id", cUserId).commit();
  }

}
