/*
 * Collects key-value pairs in a LinkedHashMap and encodes them as form text for the query string
 * or request body.
 */
package com.xiaomi.accountsdk.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were put. A null value is not sent.
 */
public class RequestParams<T> {
    private final Map<String, T> params = new LinkedHashMap<>();

    public RequestParams<T> put(String key, T value) {
        // Putting an existing key replaces its value but keeps its first position; a null value
        // keeps the key, which encode then skips.
        params.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RequestParams<T> putIfNotEmpty(String key, String value) {
        // Null and "" are both left out, and the String is stored whatever T is, since encode only
        // needs String.valueOf.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, (T) value);
        }
        return this;
    }

    /** The parameters as an application/x-www-form-urlencoded string. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, T> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, so a space becomes '+'. Example:
                // put("a", "x y"), put("b", null), put("c", 1) encode to "a=x+y&c=1"; with nothing
                // to send the result is "".
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this wrap only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
