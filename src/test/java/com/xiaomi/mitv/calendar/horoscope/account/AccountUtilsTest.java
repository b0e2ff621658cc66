/*
 * Checks fetchAccountInfo, which delivers its result to a callback, with an account installed
 * through the shadow and without one. fetch clears the flag, then polls up to 1000 times, idling
 * the main looper and sleeping 10 ms each time. This lets a result posted to the main thread
 * arrive, and the test fails if none comes within about ten seconds.
 */
package com.xiaomi.mitv.calendar.horoscope.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.xiaomi.account.AccountApp;
import com.xiaomi.account.ShadowXiaomiAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AccountInfo info;
    /**
     * Only the callback sets this flag. So delivered being true with a null info means the
     * callback really ran and passed null.
     */
    private boolean delivered;

    private void fetch() throws InterruptedException {
        delivered = false;
        AccountUtils.fetchAccountInfo(context, accountInfo -> {
            info = accountInfo;
            delivered = true;
        });
        for (int i = 0; i < 1000 && !delivered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, delivered);
    }

    @Test
    public void fetchAccountInfoGivesTheCalendarTokenAndUserIdOfTheXiaomiAccount() throws Exception {
        Account account = ShadowXiaomiAccountManager.install(context, "user@example.com");
        fetch();
        assertNotNull(info.serviceToken);
        assertEquals(AccountApp.encryptedUserId(account), info.encryptedUserId);
        // Fetching also stores the encrypted user id, and getCachedUserId then returns that same
        // value.
        assertEquals(info.encryptedUserId, AccountUtils.getCachedUserId(context));
    }

    @Test
    public void fetchAccountInfoGivesNullWithoutAnAccount() throws Exception {
        ShadowXiaomiAccountManager.install(context, null);
        fetch();
        // Without an account the callback still runs, and it receives null.
        assertNull(info);
    }
}
