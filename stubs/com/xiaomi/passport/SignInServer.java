/*
 * Stand-in for the passport sign-in server, a sign-in service that can't be had here. It listens
 * on 127.0.0.1 at a free port (getUrl()) and answers ServiceLogin's two steps:
 * POST /pass/serviceLogin (userId, passToken) gives code 0 with userId, passToken, location and an
 * extension-pragma header {nonce, ssecurity, psecurity}, and the securityStatus set by the caller
 * (0 unless set; any other value adds a notificationUrl); an unknown user gives 20003, a wrong
 * pass token 70016, and after three wrong pass tokens in a row the user gets 87001 (captcha).
 * POST to that location with a clientSign that SignUtils makes from the nonce and ssecurity gives
 * the cookies serviceToken, cUserId, <sid>_slh and <sid>_ph; anything else gives HTTP 403.
 */
package com.xiaomi.passport;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.accountsdk.utils.SignUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer implements Closeable {
    private static final int MAX_FAILURES = 3;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /**
     * Users, pass tokens, failure counts, sessions and issued tokens exist only in this object's
     * memory and start empty, so each new instance knows no user until addUser is called.
     */
    private final Map<String, String> passTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();   // nonce -> userId, sid, ssecurity
    private final Map<String, String> serviceTokens = new ConcurrentHashMap<>(); // userId/sid -> token
    private final String serverKey = newSecret();
    private volatile int securityStatus;

    public SignInServer() throws IOException {
        // The server binds a free loopback port picked by the system and speaks plain HTTP,
        // whereas the real sign-in service is a remote host; getUrl reports that local port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pass/serviceLogin", this::serviceLogin);
        server.createContext("/sts", this::serviceToken);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addUser(String userId, String passToken) {
        passTokens.put(userId, passToken);
    }

    public void setSecurityStatus(int securityStatus) {
        this.securityStatus = securityStatus;
    }

    /** The service token last issued to that user for that sid, or null. */
    public String serviceToken(String userId, String sid) {
        return serviceTokens.get(userId + "/" + sid);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serviceLogin(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        Map<String, String> body = parse(readBody(ex));
        String sid = query.containsKey("sid") ? query.get("sid") : "passport";
        String userId = body.get("userId");
        JSONObject json = new JSONObject();
        try {
            if (userId == null || !passTokens.containsKey(userId)) {
                json.put("code", 20003);
            } else if (failures.getOrDefault(userId, 0) >= MAX_FAILURES) {
                json.put("code", 87001).put("captchaUrl", getUrl() + "/pass/getCode?icodeType=login");
            } else if (!passTokens.get(userId).equals(body.get("passToken"))) {
                failures.merge(userId, 1, Integer::sum);
                String qs = ex.getRequestURI().getRawQuery();
                json.put("code", 70016).put("qs", qs).put("callback", getUrl() + "/sts?sid=" + sid)
                        .put("_sign", SignUtils.sign(null, null, Collections.singletonMap("qs", qs), serverKey))
                        .put("captchaUrl", "null");
            } else {
                failures.remove(userId);
                String nonce = String.valueOf(random.nextLong() & Long.MAX_VALUE);
                String ssecurity = newSecret();
                sessions.put(nonce, new String[] {userId, sid, ssecurity});
                json.put("code", 0).put("userId", userId).put("passToken", passTokens.get(userId))
                        .put("securityStatus", securityStatus)
                        .put("location", getUrl() + "/sts?sid=" + sid + "&nonce=" + nonce);
                if (securityStatus != 0) {
                    json.put("notificationUrl", getUrl() + "/pass/notification");
                }
                ex.getResponseHeaders().add("extension-pragma", new JSONObject().put("nonce", Long.parseLong(nonce))
                        .put("ssecurity", ssecurity).put("psecurity", newSecret()).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, 200, "&&&START&&&" + json);
    }

    private void serviceToken(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        Map<String, String> body = parse(readBody(ex));
        String nonce = query.get("nonce");
        String[] session = nonce == null ? null : sessions.remove(nonce);
        String clientSign = session == null ? null
                : SignUtils.sign(null, null, Collections.singletonMap("nonce", nonce), session[2]);
        if (clientSign == null || !clientSign.equals(body.get("clientSign"))) {
            send(ex, 403, "");
            return;
        }
        String userId = session[0];
        String sid = session[1];
        String token = newSecret();
        serviceTokens.put(userId + "/" + sid, token);
        ex.getResponseHeaders().add("Set-Cookie", "serviceToken=" + token + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "cUserId=" + SignUtils.hashDeviceInfo(serverKey + userId) + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", sid + "_slh=" + SignUtils.hashDeviceInfo(token + "slh") + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", sid + "_ph=" + SignUtils.hashDeviceInfo(token + "ph") + "; Path=/");
        send(ex, 200, "ok");
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        }
        return buf.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
