/*
 * Stand-in for the Xiaomi Account app's account service (the binder behind
 * android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE in package com.xiaomi.account), a sign-in
 * service that can't be had here. It answers from the device's AccountManager: the account name is
 * the user id, the password the pass token, user data "email", "nickname" and "avatar_url" the
 * profile, and auth tokens the service tokens (by sid) and SNS access tokens (type "sns_<name>")
 * of the Xiaomi account. It keeps no files. A test or the start registers it with the host.
 */
package com.xiaomi.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.xiaomi.accountsdk.account.AccountInfo;
import com.xiaomi.accountsdk.account.AccountService;

import java.util.UUID;

import miui.accounts.ExtraAccountManager;

public class AccountServiceStandIn extends AccountService.Stub {
    private final AccountManager am;
    private final Context context;

    public AccountServiceStandIn(Context context) {
        this.context = context;
        this.am = AccountManager.get(context);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public String getPassToken(Account account) {
        return account == null ? null : am.getPassword(account);
    }

    @Override
    public String getUserId(Account account) {
        return account == null ? null : account.name;
    }

    @Override
    public String getEmail(Account account) {
        return account == null ? null : am.getUserData(account, "email");
    }

    @Override
    public String getNickname(Account account) {
        return account == null ? null : am.getUserData(account, "nickname");
    }

    @Override
    public String getAvatarUrl(Account account) {
        return account == null ? null : am.getUserData(account, "avatar_url");
    }

    @Override
    public ParcelFileDescriptor getAvatarFileDescriptor(Account account) {
        return null;
    }

    @Override
    public ParcelFileDescriptor getFileDescriptor(String name) {
        return null;
    }

    @Override
    public AccountInfo getAccountInfo(boolean flag, Account account) {
        if (account == null) {
            return null;
        }
        return new AccountInfo(account.name, getEmail(account), getNickname(account), getAvatarUrl(account));
    }

    @Override
    public String getServiceToken(Account account, String sid, String param, boolean flag) {
        return account == null ? null : am.peekAuthToken(account, sid);
    }

    /** The SNS access token for that SNS name, issued on first asking; null when signed out. */
    @Override
    public String getSidByName(String name) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null) {
            return null;
        }
        String token = am.peekAuthToken(account, "sns_" + name);
        if (token == null) {
            token = UUID.randomUUID().toString();
            am.setAuthToken(account, "sns_" + name, token);
        }
        return token;
    }

    /** Invalidates the SNS access token when it is the current one for that name. */
    @Override
    public boolean verifyCredentials(String name, String token) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null || token == null || !token.equals(am.peekAuthToken(account, "sns_" + name))) {
            return false;
        }
        am.invalidateAuthToken(account.type, token);
        return true;
    }
}
