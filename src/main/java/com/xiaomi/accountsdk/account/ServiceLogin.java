package com.xiaomi.accountsdk.account;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.credential.LoginResult;
import com.xiaomi.accountsdk.account.credential.LoginSignParams;
import com.xiaomi.accountsdk.account.exception.CaptchaRequiredException;
import com.xiaomi.accountsdk.account.exception.NoSuchUserException;
import com.xiaomi.accountsdk.account.exception.PasswordRequiredException;
import com.xiaomi.accountsdk.account.exception.ServerErrorException;
import com.xiaomi.accountsdk.account.exception.VerificationRequiredException;
import com.xiaomi.accountsdk.request.AccountException;
import com.xiaomi.accountsdk.request.ApiResponse.ServerResponse;
import com.xiaomi.accountsdk.request.HttpExecutor;
import com.xiaomi.accountsdk.request.HttpRequest;
import com.xiaomi.accountsdk.request.LoginRequests;
import com.xiaomi.accountsdk.request.RequestException;
import com.xiaomi.accountsdk.request.ServerResponseException;
import com.xiaomi.accountsdk.utils.Logger;
import com.xiaomi.accountsdk.utils.RequestParams;
import com.xiaomi.accountsdk.utils.SignUtils;
import com.xiaomi.accountsdk.utils.UserSpaceHelper;
import com.xiaomi.common.error.ExecutorException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLogin {
    /**
     * Copied from Urls.PREVIEW_MODE when this class initializes, so it always matches the host
     * choice made in Urls.
     */
    public static final boolean PREVIEW_ENABLED = Urls.PREVIEW_MODE;

    /**
     * These deprecated aliases are read from the Urls constants at class init, so they always
     * carry the same values as their Urls counterparts.
     */
    @Deprecated
    public static final String ACCOUNT_BASE_URL = Urls.ACCOUNT_HOST_URL;
    @Deprecated
    public static final String PASS_URL = Urls.PASS_URL;
    @Deprecated
    static final String C_ID_PASS_URL = Urls.PASS_URL_CID;

    @Deprecated
    public static final String API_PASS_URL_PLAIN = Urls.API_PASS_URL_PLAIN;
    @Deprecated
    public static final String API_PASS_URL = Urls.API_PASS_URL;
    @Deprecated
    public static final String API_PASS_V2_URL = Urls.API_PASS_V2_URL;
    @Deprecated
    public static final String API_SAFE_V2_URL = Urls.API_SAFE_V2_URL;
    @Deprecated
    public static final String API_PASS_V2_SECURE_URL = Urls.API_PASS_V2_SECURE_URL;
    @Deprecated
    public static final String API_PASS_V3_URL = Urls.API_PASS_V3_URL;
    @Deprecated
    public static final String OAUTH2_URL = Urls.OAUTH2_URL;
    @Deprecated
    public static final String DEVICE_API_URL = Urls.DEVICE_API_URL;
    @Deprecated
    public static final String MODEL_INFOS_URL = Urls.MODEL_INFOS_URL;
    @Deprecated
    public static final String DEVICE_SETTING_API_URL = Urls.DEVICE_SETTING_API_URL;

    @Deprecated
    public static final String SERVICE_LOGIN_AUTH2_URL = Urls.SERVICE_LOGIN_AUTH2_URL;
    @Deprecated
    public static final String LOGIN_STEP2_URL = Urls.LOGIN_STEP2_URL;
    @Deprecated
    public static final String USER_ID_URL = Urls.USER_ID_URL;
    @Deprecated
    public static final String USER_CORE_INFO_URL = Urls.USER_CORE_INFO_URL;
    @Deprecated
    public static final String THIRD_PARTY_URL = Urls.THIRD_PARTY_URL;
    @Deprecated
    public static final String ACTIVATE_MESSAGE_URL = Urls.SEND_ACTIVATE_MESSAGE_URL;
    @Deprecated
    public static final String REGISTER_CODE_URL = Urls.REGISTER_CODE_URL;
    @Deprecated
    public static final String SERVICE_LOGIN_URL = Urls.SERVICE_LOGIN_URL;
    @Deprecated
    public static final String ANTISPAM_CODE_URL = Urls.ANTISPAM_CODE_URL;
    @Deprecated
    public static final String CHANGE_PASSWORD_URL = Urls.CHANGE_PASSWORD_URL;

    private static final Integer DEFAULT_ZERO = Integer.valueOf(0);
    static boolean sEnabled = false;

    /**
     * Endpoint table. Every URL is a prefix constant plus a fixed path. Because these are not
     * compile-time constants, they are initialized in textual order: a base must be declared above
     * any field that concatenates it, or the derived field would see null.
     */
    public static class Urls {
        /**
         * Non-final and package-visible. login() reads sServiceLoginUrl at call time, so a later
         * assignment changes the default login endpoint but not the CA map keys built in the
         * static block.
         */
        static String sServiceLoginAuth2Url;
        static String sServiceLoginUrl;
        private static final Map<String, String> CA_URL_MAP;
        /**
         * Evaluated once when Urls loads. Creating or deleting the marker file afterwards has no
         * effect until the process restarts.
         */
        private static final boolean PREVIEW_MODE = new File("/data/system/xiaomi_account_preview").exists();
        /**
         * In preview mode the account host uses plain http; PASS_URL and PASS_URL_CID then both
         * collapse onto this host.
         */
        public static final String ACCOUNT_HOST_URL = (PREVIEW_MODE ? "http://login-staging.example" : "https://login.example");
        /**
         * In preview mode the CA host is the same as the account host, so the CA and non-CA login
         * URLs differ only in their path suffix.
         */
        public static final String C_HOST_URL = (PREVIEW_MODE ? ACCOUNT_HOST_URL : "https://login-ca.example");
        public static final String PASS_URL = (PREVIEW_MODE ? (ACCOUNT_HOST_URL + "/pass") : "https://login.example/pass");
        static final String PASS_URL_CID = (PREVIEW_MODE ? (ACCOUNT_HOST_URL + "/pass") : "https://login-ca.example/pass");
        public static final String API_PASS_URL_PLAIN = (PREVIEW_MODE ? "http://rest-staging.example/pass" : "http://rest.example/pass");
        public static final String API_PASS_URL = (PREVIEW_MODE ? "http://rest-staging.example/pass" : "https://rest.example/pass");
        public static final String API_PASS_V2_URL = (PREVIEW_MODE ? "http://rest-staging.example/pass/v2" : "https://rest.example/pass/v2");
        public static final String API_SAFE_V2_URL = (PREVIEW_MODE ? "http://rest-staging.example/pass/v2/safe" : "https://rest.example/pass/v2/safe");
        public static final String API_PASS_V2_SECURE_URL = (PREVIEW_MODE ? "http://rest-staging.example/pass/v2" : "https://rest.example/pass/v2");
        public static final String API_PASS_V3_URL = (PREVIEW_MODE ? "http://rest-staging.example/pass/v3" : "https://rest.example/pass/v3");
        public static final String OAUTH2_URL = (PREVIEW_MODE ? "http://login-staging.example/oauth2/" : "https://login.example/oauth2/");
        public static final String DEVICE_API_URL = (PREVIEW_MODE ? "http://hardware-staging.example" : "http://hardware.example");
        /**
         * Derived from DEVICE_API_URL, so it inherits that host's mode choice. Example: preview
         * off gives the hardware host followed by "/modelinfos".
         */
        public static final String MODEL_INFOS_URL = (DEVICE_API_URL + "/modelinfos");
        public static final String DEVICE_SETTING_API_URL = (DEVICE_API_URL + "/api/user/device/setting");
        public static final String DEVICES_SETTING_API_URL = (DEVICE_API_URL + "/api/user/devices/setting");
        @Deprecated
        public static final String SERVICE_LOGIN_AUTH2_URL = (PASS_URL + "/serviceLoginAuth2");
        static final String SERVICE_LOGIN_AUTH2_CA_URL = (PASS_URL_CID + "/serviceLoginAuth2CA");
        public static final String LOGIN_STEP2_URL = (PASS_URL + "/loginStep2");
        public static final String USER_ID_URL = (API_PASS_V3_URL + "/user@id");
        public static final String USER_CORE_INFO_URL = (API_SAFE_V2_URL + "/user/coreInfo");
        public static final String THIRD_PARTY_URL = (PREVIEW_MODE ? "http://partner-staging.example/third/" : "https://partner.example/third/");
        private static final String UPDATE_ICON_REQUEST_URL = (API_SAFE_V2_URL + "/user/updateIconRequest");
        private static final String UPDATE_ICON_COMMIT_URL = (API_SAFE_V2_URL + "/user/updateIconCommit");
        private static final String USER_FULL_URL = (API_PASS_V2_URL + "/user/full");
        private static final String USER_FULL_PHONE_URL = (API_PASS_URL + "/user/full/@phone");
        public static final String SEND_ACTIVATE_MESSAGE_URL = (API_PASS_URL + "/sendActivateMessage");
        private static final String SEND_PHONE_TICKET_URL = (PASS_URL + "/sendPhoneTicket");
        /**
         * This value already contains a query string, so any further parameters must be appended
         * with '&', not '?'.
         */
        public static final String REGISTER_CODE_URL = (PASS_URL + "/getCode?icodeType=register");
        private static final String VERIFY_PHONE_REG_TICKET_URL = (PASS_URL + "/verifyPhoneRegTicket");
        private static final String SEND_PHONE_REG_TICKET_URL = (PASS_URL + "/sendPhoneRegTicket");
        private static final String VERIFY_REG_PHONE_URL = (PASS_URL + "/verifyRegPhone");
        private static final String TOKEN_REGISTER_URL = (PASS_URL + "/tokenRegister");
        private static final String RESET_PASSWORD_URL = (PASS_URL + "/auth/resetPassword");
        /**
         * OAUTH2_URL ends with a slash, so "authorize" is appended without one. THIRD_PARTY_URL
         * below follows the same pattern.
         */
        private static final String AUTHORIZE_URL = (OAUTH2_URL + "authorize");
        @Deprecated
        public static final String SERVICE_LOGIN_URL = (PASS_URL + "/serviceLogin");
        private static final String SERVICE_LOGIN_CA_URL = (PASS_URL_CID + "/serviceLoginCA");
        private static final String GET_TOKEN_URL = (THIRD_PARTY_URL + "getToken");
        private static final String REFRESH_TOKEN_URL = (THIRD_PARTY_URL + "refreshToken");
        private static final String USER_PROFILE_URL = (API_SAFE_V2_URL + "/user/profile");
        private static final String CHECK_SAFE_EMAIL_BIND_URL = (API_SAFE_V2_URL + "/user/checkSafeEmailBindParams");
        private static final String SEND_SAFE_EMAIL_VERIFY_URL = (API_SAFE_V2_URL + "/user/sendBindSafeEmailVerifyMessage");
        private static final String SEND_AUTH_PHONE_VERIFY_URL = (API_SAFE_V2_URL + "/user/sendBindAuthPhoneVerifyMessage");
        private static final String ADD_PHONE_URL = (API_SAFE_V2_URL + "/user/addPhone");
        private static final String UPDATE_PHONE_URL = (API_SAFE_V2_URL + "/user/updatePhone");
        private static final String DELETE_PHONE_URL = (API_SAFE_V2_URL + "/user/deletePhone");
        private static final String REPLACE_SAFE_EMAIL_URL = (API_SAFE_V2_URL + "/user/replaceSafeEmailAddress");
        private static final String ADD_SAFE_EMAIL_URL = (API_SAFE_V2_URL + "/user/addSafeEmailAddress");
        private static final String SEND_EMAIL_ACTIVATE_URL = (API_SAFE_V2_URL + "/user/sendEmailActivateMessage");
        private static final String SET_SAFE_QUESTIONS_URL = (API_SAFE_V2_URL + "/user/setSafeQuestions");
        private static final String ADD_PHONE_AUTH_URL = (API_SAFE_V2_URL + "/user/addPhoneAuth");
        private static final String UPDATE_PHONE_AUTH_URL = (API_SAFE_V2_URL + "/user/updatePhoneAuth");
        private static final String DELETE_PHONE_AUTH_URL = (API_SAFE_V2_URL + "/user/deletePhoneAuth");
        private static final String REPLACE_SAFE_EMAIL_AUTH_URL = (API_SAFE_V2_URL + "/user/replaceSafeEmailAddressAuth");
        private static final String ADD_SAFE_EMAIL_AUTH_URL = (API_SAFE_V2_URL + "/user/addSafeEmailAddressAuth");
        private static final String SEND_EMAIL_ACTIVATE_AUTH_URL = (API_SAFE_V2_URL + "/user/sendEmailActivateMessageAuth");
        private static final String SET_SAFE_QUESTIONS_AUTH_URL = (API_SAFE_V2_URL + "/user/setSafeQuestionsAuth");
        private static final String CHECK_PHONE_ACTIVATE_STATUS_URL = (API_SAFE_V2_URL + "/user/checkPhoneActivateStatus");
        public static final String ANTISPAM_CODE_URL = (PASS_URL + "/getCode?icodeType=antispam");
        public static final String CHANGE_PASSWORD_URL = (API_SAFE_V2_URL + "/user/changePassword");
        public static final String REGION_URL = (API_SAFE_V2_URL + "/user/region");
        public static final String SET_LOCATION_URL = (API_SAFE_V2_URL + "/user/setLocation");
        public static final String SET_EDUCATION_URL = (API_SAFE_V2_URL + "/user/setEducation");
        public static final String SET_INCOME_URL = (API_SAFE_V2_URL + "/user/setIncome");
        private static final String RANDOM_PWD_URL = (ACCOUNT_HOST_URL + "/appConf/randomPwd");

        static {
            sServiceLoginUrl = SERVICE_LOGIN_URL;
            sServiceLoginAuth2Url = SERVICE_LOGIN_AUTH2_URL;
            // maps each login url to its CA counterpart
            CA_URL_MAP = new HashMap<>();
            CA_URL_MAP.put(sServiceLoginUrl, SERVICE_LOGIN_CA_URL);
            CA_URL_MAP.put(sServiceLoginAuth2Url, SERVICE_LOGIN_AUTH2_CA_URL);
        }

        /**
         * Exact-string lookup against the two keys stored at class load. Any other URL returns
         * null, including a later value assigned to sServiceLoginUrl.
         */
        public static String getCaUrl(String url) {
            return CA_URL_MAP.get(url);
        }
    }

    /**
     * Builds the final LoginResult from a successful login response. userId must already be
     * validated by the caller. If serviceLoginLocation is null, the body's "location" is used.
     * fromBody selects where passToken is read from. fromHeader true skips the service-token fetch
     * even for a non-passport sid.
     */
    public static LoginResult completeLogin(String userId, ServerResponse response, String sid, String serviceLoginLocation, boolean fromBody, boolean fromHeader) throws AccountException, PasswordRequiredException, IOException, RequestException, VerificationRequiredException, CaptchaRequiredException, NoSuchUserException {
        try {
            // Throws IOException on a null response and removes the leading start marker before
            // JSON parsing.
            String content = getResponseBody(response);
            JSONObject jsonObject = new JSONObject(content);
            String passToken = null;
            // optString yields an empty string rather than null when the key is absent, so
            // passToken read from the body is never null.
            if (fromBody) {
                passToken = jsonObject.optString("passToken");
            } else {
                passToken = response.getValue("passToken");
            }
            String pragmaJson = response.getValue("extension-pragma");
            JSONObject pragma;
            // Rejects a missing or empty header before parsing; only a present but malformed
            // header reaches the catch below.
            if (TextUtils.isEmpty(pragmaJson)) {
                throw new AccountException("empty extension-pragma");
            }
            Long nonce = null;
            String security = null;
            String psecurity = null;
            try {
                pragma = new JSONObject(pragmaJson);
                nonce = Long.valueOf(pragma.optLong("nonce"));
                security = pragma.optString("ssecurity");
                psecurity = pragma.optString("psecurity");
            } catch (JSONException e) {
                // a malformed pragma leaves the values null and is rejected below
            }
            if (security == null || nonce == null || psecurity == null) {
                throw new AccountException("security, nonce or psecurity is null");
            }
            String rePassToken = response.getValue("re-pass-token");
            // services other than the passport itself need a service token
            if (!TextUtils.isEmpty(sid) && !"passport".equals(sid) && !fromHeader) {
                // The sign covers only the nonce, keyed by ssecurity, and is sent as clientSign so
                // the location endpoint can issue the service token.
                String clientSign = buildClientSign(nonce, security);
                if (clientSign == null) {
                    Logger.error("XMPassport", "failed to get client sign");
                    throw new AccountException("sign parameters failure");
                }
                RequestParams bodyParamsForGetServiceToken = new RequestParams<>().put("clientSign", clientSign).put("_userIdNeedEncrypt", "true");
                if (serviceLoginLocation == null) {
                    // getString throws JSONException when "location" is absent, which surfaces as
                    // AccountException("JSONException") from the outer catch.
                    serviceLoginLocation = jsonObject.getString("location");
                }
                ServerResponse res;
                try {
                    // A ServerResponseException is logged and treated like no response, so both
                    // cases end in the same AccountException.
                    res = LoginRequests.request(serviceLoginLocation, bodyParamsForGetServiceToken, null, false);
                } catch (ServerResponseException e) {
                    Logger.warn("XMPassport", "parseLoginResult", e);
                    res = null;
                }
                if (res == null) {
                    throw new AccountException("no response when get service token");
                }
                String serviceToken = res.getValue("serviceToken");
                String cUserId = res.getValue("cUserId");
                if (TextUtils.isEmpty(serviceToken)) {
                    throw new AccountException("no service token contained in response");
                }
                // These cookie-style values are keyed by the service id; for sid "foo" the keys
                // read are "foo_slh" and "foo_ph". They may be absent without failing the login.
                String slh = res.getValue(sid + "_slh");
                String ph = res.getValue(sid + "_ph");
                return new LoginResult.Builder().setUserId(userId).setServiceId(sid).setPassToken(passToken)
                        .setCUserId(cUserId).setServiceToken(serviceToken).setSecurity(security).setPSecurity(psecurity)
                        .setSlh(slh).setPh(ph).setRePassToken(rePassToken).build();
            }
            // Passport-only or header path: no service token, ssecurity or cUserId is set. The
            // body location becomes the auto-login URL instead.
            String location = jsonObject.getString("location");
            return new LoginResult.Builder().setUserId(userId).setServiceId(sid).setPassToken(passToken)
                    .setPSecurity(psecurity).setAutoLoginUrl(location).setRePassToken(rePassToken).build();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AccountException("JSONException");
        }
    }

    /**
     * Interprets the first login response. Code 0 continues to completeLogin; known nonzero codes
     * become typed exceptions that carry what the caller needs for the next step. enableHotfix
     * decides whether a nonzero securityStatus becomes a ServerErrorException with a notification
     * URL.
     */
    private static LoginResult handleLoginResponse(String userId, ServerResponse response, String sid, boolean enableHotfix, boolean fromBody, boolean fromHeader) throws AccountException, PasswordRequiredException, IOException, RequestException, VerificationRequiredException, CaptchaRequiredException, NoSuchUserException, ServerErrorException {
        try {
            JSONObject jsonObject = new JSONObject(getResponseBody(response));
            // getInt throws JSONException when "code" is missing, so a body without a code becomes
            // AccountException("JSONException").
            int result = jsonObject.getInt("code");
            String qs;
            String sign;
            String callback;
            String notificationUrl;
            if (result != 0) {
                switch (result) {
                    case 20003:
                        throw new NoSuchUserException();
                    case 70016:
                        // Password required. The sign, qs and callback let the caller continue the
                        // same login with a password. A captchaUrl of the literal text "null" is
                        // turned into a real null.
                        qs = jsonObject.getString("qs");
                        sign = jsonObject.getString("_sign");
                        callback = jsonObject.getString("callback");
                        String captchaUrl = jsonObject.getString("captchaUrl");
                        if (TextUtils.equals("null", captchaUrl)) {
                            captchaUrl = null;
                        }
                        throw new PasswordRequiredException(new LoginSignParams(sign, qs, callback), captchaUrl);
                    case 81003:
                        qs = jsonObject.getString("qs");
                        sign = jsonObject.getString("_sign");
                        callback = jsonObject.getString("callback");
                        // step1Token comes from the response values, not the JSON body, while the
                        // user name is read from the body.
                        String step1Token = response.getValue("step1Token");
                        String userName = jsonObject.optString("userId");
                        throw new VerificationRequiredException(new LoginSignParams(sign, qs, callback), step1Token, userName);
                    case 87001:
                        // Captcha required: only the captcha URL is passed on.
                        throw new CaptchaRequiredException(jsonObject.getString("captchaUrl"));
                    default:
                        throw new AccountException("Unknown result code " + result);
                }
            }
            String userIdFromResponse = null;
            String passTokenFromResponse = null;
            if (fromBody) {
                userIdFromResponse = jsonObject.optString("userId");
                passTokenFromResponse = jsonObject.optString("passToken");
            } else {
                userIdFromResponse = response.getValue("userId");
                passTokenFromResponse = response.getValue("passToken");
            }
            // the server may switch the notification check off for a known user
            boolean realEnableHotfix = false;
            // Worked cases: enableHotfix false leaves the check off. enableHotfix true with a null
            // userId turns it on. enableHotfix true with a non-null userId turns it on unless the
            // body's disable flag is true.
            if (enableHotfix) {
                if (userId == null || !jsonObject.optBoolean("disableHotfixMiui73508", false)) {
                    realEnableHotfix = enableHotfix;
                } else {
                    realEnableHotfix = false;
                }
            }
            // A missing securityStatus counts as 0, meaning no notification is needed.
            int securityStatus = jsonObject.optInt("securityStatus", 0);
            if (realEnableHotfix && securityStatus != 0) {
                // An absolute URL is passed as is. A relative one is prefixed with the account
                // host, so "/x" becomes ACCOUNT_BASE_URL + "/x".
                notificationUrl = jsonObject.getString("notificationUrl");
                if (notificationUrl == null) {
                    throw new AccountException("noticationUrl is null");
                } else if (notificationUrl.startsWith("http")) {
                    throw new ServerErrorException(userIdFromResponse, notificationUrl, response);
                } else {
                    throw new ServerErrorException(userIdFromResponse, ACCOUNT_BASE_URL+notificationUrl, response);
                }
            } else if (TextUtils.isEmpty(userIdFromResponse)) {
                throw new AccountException("no user Id");
            } else if (TextUtils.isEmpty(passTokenFromResponse)) {
                throw new AccountException("no passToken in login response");
            } else {
                // Passes the userId from the response, not the caller's, and a null location so
                // completeLogin reads "location" from the body.
                return completeLogin(userIdFromResponse, response, sid, null, fromBody, fromHeader);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AccountException("JSONException");
        }
    }

    /**
     * Uses the current value of Urls.sServiceLoginUrl, so the notification check is always off on
     * this path.
     */
    public static LoginResult login(String userId, String sid, String deviceId, String passToken) throws AccountException, PasswordRequiredException, IOException, RequestException, ServerResponseException, NoSuchUserException {
        return loginWithoutNotification(userId, sid, deviceId, passToken, Urls.sServiceLoginUrl);
    }

    /**
     * With enableHotfix false the securityStatus branch never throws. Any ServerErrorException
     * that still escapes is rewrapped as an AccountException.
     */
    public static LoginResult loginWithoutNotification(String userId, String sid, String deviceId, String passToken, String url) throws AccountException, PasswordRequiredException, IOException, RequestException, ServerResponseException, NoSuchUserException {
        try {
            return loginInternal(userId, sid, deviceId, passToken, url, false);
        } catch (ServerErrorException e) {
            throw new AccountException("Unexpected NeedNotificationException");
        }
    }

    /**
     * Sends one secure login request and hands the response to handleLoginResponse. fromBody
     * follows the executor's JSON detection, and fromHeader is always false here.
     */
    private static LoginResult loginInternal(String userId, String sid, String deviceId, String passToken, String url, boolean enableHotfix) throws AccountException, PasswordRequiredException, IOException, RequestException, ServerResponseException, NoSuchUserException, ServerErrorException {
        if (TextUtils.isEmpty(url)) {
            // An empty URL is a programming error, so it fails with an unchecked exception rather
            // than an AccountException.
            throw new IllegalArgumentException("url can not be empty");
        }
        if (TextUtils.isEmpty(sid)) {
            // An empty sid becomes "passport", which makes completeLogin skip the service-token
            // fetch and return the auto-login URL.
            sid = "passport";
        }
        // putIfNotEmpty leaves out empty values, while userId is always sent even when null.
        // "_json" asks for a JSON body, which isJsonResponse later reports.
        RequestParams queryParams = new RequestParams<>().putIfNotEmpty("sid", sid).put("_json", "true");
        RequestParams bodyParams = new RequestParams<>().put("userId", userId).putIfNotEmpty("deviceId", deviceId).putIfNotEmpty("userSpaceId", UserSpaceHelper.getUserSpaceId()).putIfNotEmpty("passToken", passToken);
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setBodyParams(bodyParams);
        httpRequest.setQueryParams(queryParams);
        httpRequest.setSecure(true);
        HttpExecutor httpExecutor = new HttpExecutor.Simple(httpRequest);
        try {
            ServerResponse serverResponse = httpExecutor.execute();
            if (serverResponse == null) {
                throw new IOException("failed to get response from service server");
            }
            // The response format decides fromBody. For example, a JSON response makes userId and
            // passToken come from the body instead of the response values.
            return handleLoginResponse(userId, serverResponse, sid, enableHotfix, httpExecutor.isJsonResponse(), false);
        } catch (VerificationRequiredException e) {
            throw new AccountException("Unexpected NeedVerificationException");
        } catch (CaptchaRequiredException e) {
            throw new AccountException("Unexpected NeedCaptchaException");
        } catch (ExecutorException e) {
            // Executor failures are turned into an unchecked IllegalStateException with no
            // message.
            throw new IllegalStateException();
        }
    }

    /**
     * Example: a body "&&&START&&&{...}" returns "{...}". A body without the marker is returned
     * unchanged.
     */
    public static String getResponseBody(ServerResponse response) throws IOException {
        if (response == null) {
            throw new IOException("failed to get response to check register verify code");
        }
        String content = response.getBody();
        // strip the marker the server puts before the payload
        if (content.startsWith("&&&START&&&")) {
            return content.substring("&&&START&&&".length());
        }
        return content;
    }

    /**
     * The TreeMap holds the single entry nonce, so the signed input is fixed. For example, nonce
     * 42 signs {nonce=42} with ssecurity as the key. A null result means signing failed, and
     * completeLogin rejects it.
     */
    protected static String buildClientSign(Long nonce, String ssecurity) {
        TreeMap<String, String> apiParam = new TreeMap<>();
        apiParam.put("nonce", String.valueOf(nonce));
        return SignUtils.sign(null, null, apiParam, ssecurity);
    }

    /**
     * The only entry point with the notification check on. A ServerErrorException carrying the
     * userId and notification URL reaches the caller, which must handle it before retrying the
     * login.
     */
    public static LoginResult loginWithNotification(String userId, String sid, String deviceId, String passToken, String url) throws AccountException, PasswordRequiredException, IOException, RequestException, ServerResponseException, NoSuchUserException, ServerErrorException {
        return loginInternal(userId, sid, deviceId, passToken, url, true);
    }
}
