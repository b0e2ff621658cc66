/*
 * Builds a Volley JSON request whose Cookie header carries the default locale, the device id from
 * DeviceIdUtils and, optionally, a service token and user id. The constructor reads the device id
 * and whether an account exists only once, so later account changes do not affect this request.
 * Call the credential setters before the request is queued, because getHeaders reads the fields
 * when Volley sends it.
 */
package com.xiaomi.mitv.calendar.volley;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.xiaomi.mitv.calendar.horoscope.util.DeviceIdUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import miui.accounts.ExtraAccountManager;

import org.json.JSONObject;

/**
 * Volley JSON request that sends the locale and the hashed device id as a Cookie header, plus
 * account credentials when they are enabled.
 */
public class CalendarCustomRequest extends JsonObjectRequest {
    private static final String HEADER_COOKIE = "Cookie";
    private Priority mPriority = Priority.NORMAL;

    private String mCUserId;
    private String mServiceToken;
    private String mDeviceId;
    private String mAdClientInfo;
    private boolean mNeedAd;
    private boolean mSSO;
    private boolean mAccountExist;
    public static final String TAG = "CAL-CalendarCustomReq";

    public CalendarCustomRequest(Context ctx, int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        Log.d(TAG, "CalendarCustomRequest(): url:" + url);

        mDeviceId = DeviceIdUtils.getHashedDeviceId(ctx);
        // This is a snapshot taken at construction, and credentials are sent only if an account
        // existed then.
        mAccountExist = ExtraAccountManager.getXiaomiAccount(ctx) != null;
        // The first timeout is 5000 ms with up to 3 retries. With the default backoff multiplier
        // of 1 each retry doubles the timeout, giving 5000, 10000, 20000 and 40000 ms over four
        // attempts.
        setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        // Example without credentials: "locale=en_US; hid=abc".
        sb.append("locale").append("=").append(Locale.getDefault());
        sb.append("; ").append("hid").append("=").append(mDeviceId);
        // Both conditions must hold: setServiceToken(true, ...) was called and an account existed
        // at construction. A null token or user id is appended as the text "null".
        if (mSSO && mAccountExist) {
            sb.append("; ").append("serviceToken").append("=").append(mServiceToken);
            sb.append("; ").append("cUserId").append("=").append(mCUserId);
        }
        headers.put(HEADER_COOKIE, sb.toString());
        return headers;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    public void setCUserId(String cUserId) {
        mCUserId = cUserId;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public void setServiceToken(boolean sso, String serviceToken) {
        mSSO = sso;
        mServiceToken = serviceToken;
    }

}
