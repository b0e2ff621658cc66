/*
 * Runs ServiceLogin against a local SignInServer that has one user, 1001, with pass token
 * pass-1001. The tests cover a full login that fetches a service token, the passport-only case
 * that stops after the first step, the security-notification gate, the mapping of server error
 * codes to exceptions, and completeLogin given incomplete responses. Each test gets a fresh
 * server, which is closed afterwards.
 */
package com.xiaomi.accountsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.accountsdk.account.credential.LoginResult;
import com.xiaomi.accountsdk.account.exception.NoSuchUserException;
import com.xiaomi.accountsdk.account.exception.PasswordRequiredException;
import com.xiaomi.accountsdk.account.exception.ServerErrorException;
import com.xiaomi.accountsdk.request.AccountException;
import com.xiaomi.accountsdk.request.ApiResponse.ServerResponse;
import com.xiaomi.passport.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
    private SignInServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new SignInServer();
        server.addUser("1001", "pass-1001");
        // All login calls post to this path; the tests that call completeLogin directly build sts
        // URLs from the bare server URL.
        url = server.getUrl() + "/pass/serviceLogin";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void serviceLoginFetchesServiceTokenWithClientSign() throws Exception {
        LoginResult r = ServiceLogin.loginWithoutNotification("1001", "calendar", "dev-1", "pass-1001", url);
        assertEquals("1001", r.userId);
        assertEquals("calendar", r.serviceId);
        assertEquals("pass-1001", r.passToken);
        // The token must equal the one the server issued for this user and service; the
        // assertNotNull that follows rules out both sides being null.
        assertEquals(server.serviceToken("1001", "calendar"), r.serviceToken);
        assertNotNull(r.serviceToken);
        assertFalse(r.security.isEmpty());
        assertFalse(r.pSecurity.isEmpty());
        assertNotNull(r.cUserId);
        assertNotNull(r.slh);
        assertNotNull(r.ph);
        assertNull(r.autoLoginUrl);
    }

    @Test
    public void passportLoginStopsAfterFirstStep() throws Exception {
        // A null service id falls back to passport: no service token is fetched, and an auto-login
        // URL for the sts step is returned instead.
        LoginResult r = ServiceLogin.loginWithoutNotification("1001", null, null, "pass-1001", url);
        assertEquals("passport", r.serviceId);
        assertNull(r.serviceToken);
        assertTrue(r.autoLoginUrl.startsWith(server.getUrl() + "/sts?sid=passport"));
        // The server never issued a passport token, so the sts step was not called.
        assertNull(server.serviceToken("1001", "passport"));
    }

    @Test
    public void onlyLoginWithNotificationStopsForTheSecurityNotification() throws Exception {
        // With this security status set, the plain login still gets a token while
        // loginWithNotification throws.
        server.setSecurityStatus(1);
        assertNotNull(ServiceLogin.loginWithoutNotification("1001", "calendar", null, "pass-1001", url).serviceToken);
        try {
            ServiceLogin.loginWithNotification("1001", "calendar", null, "pass-1001", url);
            fail();
        } catch (ServerErrorException expected) {
        }
    }

    @Test
    public void serverCodesBecomeExceptions() throws Exception {
        try {
            // User 2002 was never added.
            ServiceLogin.loginWithoutNotification("2002", "calendar", null, "x", url);
            fail();
        } catch (NoSuchUserException expected) {
        }
        // Three wrong passwords in a row each give PasswordRequiredException. After them the
        // server demands a captcha, so even the right password then fails.
        for (int i = 0; i < 3; i++) {
            try {
                ServiceLogin.loginWithoutNotification("1001", "calendar", null, "wrong", url);
                fail();
            } catch (PasswordRequiredException expected) {
            }
        }
        try {
            ServiceLogin.loginWithoutNotification("1001", "calendar", null, "pass-1001", url);
            fail();
        } catch (AccountException expected) {
            // The captcha demand arrives as an AccountException carrying this message.
            assertEquals("Unexpected NeedCaptchaException", expected.getMessage());
        }
    }

    @Test
    public void refusedOrIncompleteStepGivesAccountException() throws Exception {
        Map<String, String> pragma = new HashMap<>();
        pragma.put("extension-pragma", "{\"nonce\":1,\"ssecurity\":\"s\",\"psecurity\":\"p\"}");
        ServerResponse unknownNonce = new ServerResponse(200, "{\"passToken\":\"pass-1001\"}", pragma, new HashMap<>());
        try {
            ServiceLogin.completeLogin("1001", unknownNonce, "calendar", server.getUrl() + "/sts?sid=calendar&nonce=1", true, false);
            fail();
        } catch (AccountException expected) {
            assertEquals("no response when get service token", expected.getMessage());
        }
        ServerResponse noPragma = new ServerResponse(200, "{}", new HashMap<>(), new HashMap<>());
        try {
            ServiceLogin.completeLogin("1001", noPragma, "calendar", null, true, false);
            fail();
        } catch (AccountException expected) {
            assertEquals("empty extension-pragma", expected.getMessage());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyUrlIsRefused() throws Exception {
        ServiceLogin.loginWithoutNotification("1001", "calendar", null, "pass-1001", "");
    }
}
