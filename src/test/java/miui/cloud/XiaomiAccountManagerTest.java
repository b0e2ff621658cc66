/*
 * Exercises XiaomiAccountManager's SNS token calls against an account service bound through
 * Robolectric's service binding. Each call blocks until the service connects, so it runs on a
 * worker thread while the test thread idles the main looper to deliver the connection. The tests
 * check that a token is kept until invalidated, that invalidation succeeds only once, and that a
 * runtime error from the service yields null and still unbinds.
 */
package miui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.account.AccountServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XiaomiAccountManagerTest {
    private Application app;
    /**
     * Binding with this intent resolves to the service set up in setUp; the second test maps the
     * same intent to an overriding service.
     */
    private final Intent bind = new Intent("android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE").setPackage("com.xiaomi.account");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers one account of type com.xiaomi with a password for the manager to work with.
        AccountManager.get(app).addAccountExplicitly(new Account("1001", "com.xiaomi"), "pass-1001", null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.xiaomi.account", "AccountService"), new AccountServiceStandIn(app));
    }

    /** The manager blocks its caller, so it runs on a worker while the main looper delivers the connection. */
    private <T> T offMain(Callable<T> call) throws Exception {
        // A fresh single worker per call, so one blocked call cannot hold up the next.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = worker.submit(call);
            // Up to 400 rounds of idle plus a 5 ms sleep, about 2 s at most, stopping early once
            // the call has finished.
            for (int i = 0; i < 400 && !f.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // If the call is still running, get waits one more second and then throws
            // TimeoutException.
            return f.get(1, TimeUnit.SECONDS);
        } finally {
            // shutdown takes no new tasks and does not interrupt a call that is still running.
            worker.shutdown();
        }
    }

    @Test
    public void snsTokenIsIssuedKeptAndInvalidated() throws Exception {
        String token = offMain(() -> XiaomiAccountManager.getSnsAccessToken(app, "weibo"));
        assertNotNull(token);
        // A second request returns the same token while it is valid.
        assertEquals(token, offMain(() -> XiaomiAccountManager.getSnsAccessToken(app, "weibo")));
        assertTrue(offMain(() -> XiaomiAccountManager.invalidateSnsAccessToken(app, "weibo", token)));
        // Invalidating the same token again reports false.
        assertFalse(offMain(() -> XiaomiAccountManager.invalidateSnsAccessToken(app, "weibo", token)));
        // After invalidation a new, different token is issued.
        assertNotEquals(token, offMain(() -> XiaomiAccountManager.getSnsAccessToken(app, "weibo")));
    }

    @Test
    public void uncheckedRemoteErrorGivesNullAndReleasesTheBinding() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.xiaomi.account", "AccountService"), new AccountServiceStandIn(app) {
                    @Override
                    public String getSidByName(String name) {
                        // An unchecked exception thrown by the service while the token is being
                        // fetched.
                        throw new SecurityException("not allowed");
                    }
                });
        assertNull(offMain(() -> XiaomiAccountManager.getSnsAccessToken(app, "weibo")));
        // The connection is unbound even though the call failed.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
