/*
 * Static helpers for the card server. buildUrl appends encoded parameters to a base url, and
 * decodeData turns the Base64 "data" field into JSON text. cardUrl is public and mutable, so
 * callers may replace it after class load.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import android.content.Context;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The horoscope card server: its endpoint, the request URL and the payload of its "data" field.
 */
public class HoroscopeUrls {
    /**
     * The card endpoint, also used as the card id. It is read once from the system property
     * "horoscope.card.url"; without it requests fail and the cached horoscope stays on screen.
     */
    public static String cardUrl = System.getProperty("horoscope.card.url");

    /**
     * The base URL with each parameter appended as an encoded query pair.
     */
    public static String buildUrl(Context context, String base, HashMap<String, String> params) {
        // String.valueOf turns a null base into the text "null" rather than throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(base));
        // A base that already has a query continues with '&': base?x=1 with {a=b} gives
        // base?x=1&a=b.
        char separator = sb.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Pairs follow the HashMap's iteration order, not the order the caller put them in.
            sb.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * The server sends the card JSON as Base64 text (UTF-8).
     */
    public static String decodeData(String data) {
        // The decoded bytes are read as UTF-8 to give the card's JSON text.
        return new String(CryptoUtils.base64Decode(data), StandardCharsets.UTF_8);
    }
}
