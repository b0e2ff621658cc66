/*
 * Sends GET and form POST requests over HttpURLConnection and returns the response body as a UTF-8
 * string. Both public methods form-encode their map with encodeParams and pass through request.
 * request rewrites the url with serverUrl and writes any form body. It turns a non-2xx status into
 * CloudRequestException carrying the parsed Retry-After delay, and otherwise reads the whole body.
 * Each call opens and disconnects its own connection; only the system property is shared, and it
 * is read on every request.
 */
package com.xiaomi.micloudsdk.http;

import com.xiaomi.micloudsdk.exception.CloudRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The cloud SDK's HTTP layer: plain GET and form POST that return the response body. Here it
 * signs and encrypts nothing (there is no account service to sign for), so the cipher exceptions
 * are declared but not thrown. A status outside 2xx becomes CloudRequestException.
 *
 * The SDK's server urls name placeholder hosts. The system property micloudsdk.server.url
 * (e.g. http://127.0.0.1:40123), when set, takes the place of a url's scheme, host and port.
 */
public class HttpUtils {
    public static final String SERVER_URL_PROPERTY = "micloudsdk.server.url";

    public static String httpGet(String url, Map<String, String> params) throws IOException,
            IllegalBlockSizeException, BadPaddingException, CloudRequestException {
        String query = encodeParams(params);
        // The query goes after '&' when the url already has one, else after '?', and an empty
        // query leaves the url as given: url p?a=1 with {b=2} gives p?a=1&b=2.
        String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        return request("GET", full, null);
    }

    public static String httpPost(String url, Map<String, String> params) throws IOException,
            IllegalBlockSizeException, BadPaddingException, CloudRequestException {
        // An empty or null map still sends an empty form body with the form content type, because
        // encodeParams returns "" and never null.
        return request("POST", url, encodeParams(params));
    }

    /**
     * Form encoding (UTF-8); a null value leaves its key out.
     */
    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Skipping null values keeps URLEncoder.encode from ever being handed null.
                if (e.getValue() == null)
                    continue;
                // The separator is written only before the second and later pairs, so skipped
                // nulls leave no stray '&'.
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String serverUrl(String url) {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        // Read on every request, so setting or clearing the property affects the next call.
        if (server == null || server.isEmpty())
            return url;
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    private static String request(String method, String url, String form)
            throws IOException, CloudRequestException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            // Connect and read each wait at most 30 s; a timeout surfaces as an IOException from a
            // later call on conn.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                // Output must be enabled before getOutputStream, and the body is written and its
                // stream closed before getResponseCode sends the request.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            // Any status outside 200–299, such as 404 or 503, ends here without the body being
            // read.
            if (status < 200 || status >= 300) {
                String retryAfter = conn.getHeaderField("Retry-After");
                long retryTime = 0;
                if (retryAfter != null) {
                    try {
                        // Retry-After given in seconds becomes milliseconds: "120" gives 120000.
                        retryTime = Long.parseLong(retryAfter.trim()) * 1000L;
                    } catch (NumberFormatException ignored) {
                        // a date form is not read; no delay is named then
                    }
                }
                // The message names the url as the caller passed it, not the one serverUrl
                // produced.
                throw new CloudRequestException(status, method + " " + url + ": HTTP " + status
                        + " " + conn.getResponseMessage(), retryTime);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // Stops at -1, the end of the stream; a read into a non-empty array blocks rather
                // than returning 0.
                while ((n = in.read(chunk)) > 0)
                    buf.write(chunk, 0, n);
                // The whole body is held in memory and decoded as UTF-8, whatever charset the
                // response declares.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs after success and after every throw, once the streams above are closed.
            conn.disconnect();
        }
    }
}
