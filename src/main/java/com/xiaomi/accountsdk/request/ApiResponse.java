/*
 * Holds the parsed parts of an HTTP answer for the sign-in code.
 */
package com.xiaomi.accountsdk.request;

import java.util.Map;

public class ApiResponse {
    /**
     * A server's answer: status, body, headers and cookies.
     */
    public static class ServerResponse {
        public final int statusCode;
        private final String body;
        private final Map<String, String> headers;
        private final Map<String, String> cookies;

        public ServerResponse(int statusCode, String body, Map<String, String> headers, Map<String, String> cookies) {
            this.statusCode = statusCode;
            this.body = body;
            this.headers = headers;
            this.cookies = cookies;
        }

        public String getBody() {
            return body;
        }

        /** The header of that name (any case), else the cookie of that name, else null. */
        public String getValue(String name) {
            // Header names ignore case only because HttpExecutor.Simple stores headers in a
            // case-insensitive map; cookie names are matched exactly, and a header wins over a
            // cookie of the same name.
            String value = headers.get(name);
            return value != null ? value : cookies.get(name);
        }
    }
}
