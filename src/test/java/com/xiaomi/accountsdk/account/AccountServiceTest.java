package com.xiaomi.accountsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.account.AccountServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    @Test
    public void accountInfoCrossesTheBinder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Account account = new Account("1001", "com.xiaomi");
        AccountManager am = AccountManager.get(ctx);
        am.addAccountExplicitly(account, "pass-1001", null);
        am.setUserData(account, "email", "a@b.example");
        am.setUserData(account, "nickname", "Ann");

        AccountService service = AccountService.Stub.asInterface(new AccountServiceStandIn(ctx));
        AccountInfo info = service.getAccountInfo(true, account);
        assertEquals("1001", info.userId);
        assertEquals("a@b.example", info.email);
        assertEquals("Ann", info.nickname);
        // No avatar was stored, so the field stays null.
        assertNull(info.avatarUrl);
        // A null account gives a null result rather than an exception.
        assertNull(service.getAccountInfo(false, null));
    }
}
