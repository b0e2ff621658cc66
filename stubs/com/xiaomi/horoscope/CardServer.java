/*
 * Stand-in for the horoscope card server, which can't be had: an HTTP server on loopback (a free
 * port) that answers GET on its card URL with {"data": <Base64 of the card JSON>}. The card has one
 * item per sign (title, text, and extra with referId and the four ratings 1-5); ratings and text are
 * computed from the server's date (its clock's, or the one set in date) and the sign. start() points HoroscopeUrls.cardUrl at it through
 * the system property "horoscope.card.url". The Cookie header of every request is kept in cookies.
 */
package com.xiaomi.horoscope;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class CardServer {
    public static final String URL_PROPERTY = "horoscope.card.url";
    static final String[] SIGNS = {"aquarius", "pisces", "aries", "taurus", "gemini", "cancer", "leo",
            "virgo", "libra", "scorpio", "sagittarius", "capricorn"};
    static final String[] NAMES = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
            "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    static final String[] INDEXES = {"ComprehensiveIndex", "LoveIndex", "FinancialIndex", "WorkingIndex"};
    static final String[] LABELS = {"综合", "爱情", "财运", "工作"};

    public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
    /** The server's day; today while null. */
    public volatile LocalDate date;
    private final HttpServer server;

    private CardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/card", this::handle);
        server.start();
    }

    public static CardServer start() throws IOException {
        CardServer cardServer = new CardServer();
        System.setProperty(URL_PROPERTY, cardServer.url());
        return cardServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/card";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
        JsonObject reply = new JsonObject();
        reply.addProperty("data", Base64.getEncoder().encodeToString(
                card(date != null ? date : LocalDate.now()).toString().getBytes(StandardCharsets.UTF_8)));
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The card of one day. */
    static JsonObject card(LocalDate date) {
        JsonArray items = new JsonArray();
        for (int sign = 0; sign < SIGNS.length; sign++) {
            JsonObject extra = new JsonObject();
            extra.addProperty("referId", SIGNS[sign]);
            StringBuilder text = new StringBuilder(date + " " + NAMES[sign]);
            for (int i = 0; i < INDEXES.length; i++) {
                int rating = rating(date, sign, i);
                extra.addProperty(INDEXES[i], String.valueOf(rating));
                text.append(' ').append(LABELS[i]).append(rating).append('/').append(5);
            }
            JsonObject item = new JsonObject();
            item.addProperty("cardId", 6);
            item.addProperty("id", date.toEpochDay() * SIGNS.length + sign);
            item.addProperty("title", NAMES[sign]);
            item.addProperty("description", text.toString());
            item.add("extra", extra);
            items.add(item);
        }
        JsonObject card = new JsonObject();
        card.add("itemList", items);
        return card;
    }

    /** 1-5, spread over days, signs and indexes. */
    public static int rating(LocalDate date, int sign, int index) {
        long h = date.toEpochDay() * 1_000_003L + sign * 7919L + index * 104_729L;
        h ^= h >>> 13;
        h *= 0x5bd1e995L;
        h ^= h >>> 15;
        return (int) Math.floorMod(h, 5L) + 1;
    }
}
