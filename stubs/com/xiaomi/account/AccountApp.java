/*
 * Stand-in for the Xiaomi account app (package com.xiaomi.account), a sign-in service that is not
 * rebuilt: the authenticator's answer for account type "com.xiaomi" and auth token type "calendar".
 * The token is kept per account in AccountManager and a new one is made after it is invalidated; the
 * "encrypted_user_id" extra is derived from the account name. Its CLOUD_OPEN screen is
 * CloudOpenActivity. Tests and the start install it with ShadowXiaomiAccountManager.install (test
 * sources), not through the app's manifest.
 */
package com.xiaomi.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AccountApp {
    public static final String PACKAGE = "com.xiaomi.account";
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String TOKEN_TYPE = "calendar";
    public static final String ACTION_CLOUD_OPEN = "com.xiaomi.account.action.CLOUD_OPEN";
    public static final String KEY_ENCRYPTED_USER_ID = "encrypted_user_id";
    public static final String KEY_CLOUD_CALENDAR = "account_cloud_calendar";

    public static Bundle getAuthToken(Context context, Account account, String tokenType) {
        Bundle result = new Bundle();
        if (!TOKEN_TYPE.equals(tokenType)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "unknown token type " + tokenType);
            return result;
        }
        AccountManager am = AccountManager.get(context);
        String token = am.peekAuthToken(account, tokenType);
        if (token == null) {
            token = UUID.randomUUID().toString();
            am.setAuthToken(account, tokenType, token);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        result.putString(KEY_ENCRYPTED_USER_ID, encryptedUserId(account));
        return result;
    }

    /** Base64 (URL-safe) of the SHA-256 of the account name. */
    public static String encryptedUserId(Account account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.name.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
