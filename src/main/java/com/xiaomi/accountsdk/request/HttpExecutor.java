/*
 * Sends one HttpRequest with HttpURLConnection and turns the answer into a ServerResponse. Simple
 * builds the URL from the query parameters, sends body parameters as a form POST, then splits the
 * response headers into plain headers and Set-Cookie values before reading the whole body into a
 * string. A URL that cannot be opened becomes ExecutorException, while failures on the wire
 * surface as IOException.
 */
package com.xiaomi.accountsdk.request;

import com.xiaomi.accountsdk.request.ApiResponse.ServerResponse;
import com.xiaomi.common.error.ExecutorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface HttpExecutor {
    /** Sends the request; a malformed request gives ExecutorException, a network failure IOException. */
    ServerResponse execute() throws ExecutorException, IOException;

    /** Whether the last response said its body is JSON. */
    boolean isJsonResponse();

    /**
     * One instance serves one request; jsonResponse is overwritten by each execute that gets a
     * response.
     */
    class Simple implements HttpExecutor {
        private final HttpRequest request;
        private boolean jsonResponse;

        public Simple(HttpRequest request) {
            this.request = request;
        }

        @Override
        public ServerResponse execute() throws ExecutorException, IOException {
            String url = request.url;
            if (request.queryParams != null) {
                String query = request.queryParams.encode();
                if (!query.isEmpty()) {
                    url += (url.contains("?") ? "&" : "?") + query;
                }
            }
            HttpURLConnection conn;
            try {
                // A URL whose scheme does not give an HttpURLConnection, such as file:, fails the
                // cast and is reported as ExecutorException like a malformed URL.
                conn = (HttpURLConnection) new URL(url).openConnection();
            } catch (MalformedURLException | ClassCastException e) {
                throw new ExecutorException(e);
            }
            try {
                // With redirects off, a 3xx answer reaches the caller as its own status instead of
                // being followed.
                conn.setUseCaches(!request.secure);
                conn.setInstanceFollowRedirects(!request.secure);
                if (request.cookie != null) {
                    conn.setRequestProperty("Cookie", request.cookie);
                }
                // Without body parameters the connection keeps its default method, GET.
                if (request.bodyParams != null) {
                    byte[] body = request.bodyParams.encode().getBytes(StandardCharsets.UTF_8);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream finishes the body before getResponseCode reads the
                    // answer.
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = conn.getResponseCode();
                String type = conn.getContentType();
                jsonResponse = type != null && type.contains("json");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                Map<String, String> cookies = new HashMap<>();
                for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection reports the status line under a null key, which is skipped
                    // here.
                    if (h.getKey() == null || h.getValue().isEmpty()) {
                        continue;
                    }
                    if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                        for (String c : h.getValue()) {
                            // Only the name=value part before the first ';' is kept, so attributes
                            // such as Path are dropped. Example: "a=b=c; Path=/" gives cookie a
                            // with value "b=c". A later cookie of the same name overwrites an
                            // earlier one.
                            String pair = c.split(";", 2)[0];
                            int eq = pair.indexOf('=');
                            // eq > 0 skips values with no '=' or with an empty name.
                            if (eq > 0) {
                                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                            }
                        }
                    } else {
                        // Only the first value of a repeated header is kept.
                        headers.put(h.getKey(), h.getValue().get(0));
                    }
                }
                // For 4xx and 5xx the body comes from the error stream, which may be null; the
                // body is then empty.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream is = in) {
                        byte[] chunk = new byte[4096];
                        for (int n; (n = is.read(chunk)) > 0; ) {
                            buf.write(chunk, 0, n);
                        }
                    }
                }
                return new ServerResponse(status, buf.toString("UTF-8"), headers, cookies);
            } finally {
                // disconnect runs even when reading fails, releasing the connection.
                conn.disconnect();
            }
        }

        @Override
        public boolean isJsonResponse() {
            return jsonResponse;
        }
    }
}
