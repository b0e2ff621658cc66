package com.xiaomi.mitv.calendar.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.xiaomi.account.ShadowXiaomiAccountManager;
import com.xiaomi.horoscope.CardServer;
import com.xiaomi.mitv.calendar.CalendarApplication;
import com.xiaomi.mitv.calendar.horoscope.account.AccountInfo;
import com.xiaomi.mitv.calendar.horoscope.account.AccountUtils;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardItemSchema;
import com.xiaomi.mitv.calendar.horoscope.card.CustomCardSchema;
import com.xiaomi.mitv.calendar.horoscope.card.HoroscopeItemExtraSchema;
import com.xiaomi.mitv.calendar.horoscope.util.HoroscopeUrls;
import com.xiaomi.mitv.calendar.horoscope.util.d;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The horoscope request as DateFragment.loadHoroscope builds it, against the card server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalendarApplication.class)
public class HoroscopeRequestTest {
    private CardServer server;
    private Context context;
    private Object response;

    @Before
    public void setUp() throws Exception {
        server = CardServer.start();
        // the class may already be loaded (with another server's address) by an earlier test
        HoroscopeUrls.cardUrl = server.url();
        context = CalendarApplication.getContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject request(AccountInfo accountInfo) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cardId", String.valueOf(6));
        String url = HoroscopeUrls.buildUrl(context, HoroscopeUrls.cardUrl, params);
        response = null;
        Response.Listener<JSONObject> listener = result -> response = result;
        CalendarCustomRequest request = new CalendarCustomRequest(context, Request.Method.GET, url, null,
                listener, error -> response = error);
        if (accountInfo != null) {
            request.setServiceToken(true, accountInfo.serviceToken);
            request.setCUserId(accountInfo.encryptedUserId);
        }
        request.setTag("get_detail");
        VolleyHelper.getInstance().getRequestQueue().add(request);
        for (int i = 0; i < 1000 && response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (JSONObject) response;
    }

    @Test
    public void requestCarriesTheCookiesAndItsCardIsParsed() throws Exception {
        request(null);
        String hid = "hid=" + d.a(context);
        assertTrue(server.cookies.get(0).contains(hid));
        assertTrue(!server.cookies.get(0).contains("serviceToken"));

        ShadowXiaomiAccountManager.install(context, "user@example.com");
        AccountInfo account = AccountUtils.getAccountInfo2(context);
        JSONObject result = request(account);
        assertTrue(server.cookies.get(1).contains(hid + "; serviceToken=" + account.serviceToken
                + "; cUserId=" + account.encryptedUserId));

        Gson gson = new Gson();
        CustomCardSchema card = gson.fromJson(HoroscopeUrls.decodeData(result.getString("data")), CustomCardSchema.class);
        assertEquals(12, card.itemList.size());
        CustomCardItemSchema capricorn = card.itemList.get(11);
        HoroscopeItemExtraSchema extra = gson.fromJson(capricorn.extra.toString(), HoroscopeItemExtraSchema.class);
        assertEquals("capricorn", extra.referId);
        float rating = Float.parseFloat(extra.ComprehensiveIndex);
        assertTrue(rating >= 1 && rating <= 5);
    }
}
