/*
 * Stand-in for the news/shop ad service of the day detail screen, which can't be had: an HTTP
 * server on loopback (a free port) serving the items it holds. GET <url>/news answers
 * {"status":0,"data":[{"name":..,"items":[{"title":..,"target":{"entity":"intent",
 * "params":{"android_intent":..}}}]}]} with the groups in the order they were first added;
 * GET <url>/shop answers the shop item {"title","desc","intent","poster","md5"}, or 404 while it
 * holds none. start() points the app at it through the system property "calendar.news.url".
 */
package daynews;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DayNewsServer {
    public static final String URL_PROPERTY = "calendar.news.url";

    private final HttpServer server;
    private final Map<String, JsonArray> news = new LinkedHashMap<>();
    private JsonObject shop;
    private final AtomicInteger served = new AtomicInteger();

    private DayNewsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/news", this::handleNews);
        server.createContext("/shop", this::handleShop);
        server.start();
    }

    public static DayNewsServer start() throws IOException {
        DayNewsServer newsServer = new DayNewsServer();
        System.setProperty(URL_PROPERTY, newsServer.url());
        return newsServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of requests answered so far. */
    public int served() {
        return served.get();
    }

    /** Adds an item to the group of that name; a new name opens a group after the others. */
    public synchronized void addNews(String group, String title, String androidIntent) {
        JsonObject params = new JsonObject();
        params.addProperty("android_intent", androidIntent);
        JsonObject target = new JsonObject();
        target.addProperty("entity", "intent");
        target.add("params", params);
        JsonObject item = new JsonObject();
        item.addProperty("title", title);
        item.add("target", target);
        news.computeIfAbsent(group, name -> new JsonArray()).add(item);
    }

    public synchronized void setShop(String title, String desc, String intent) {
        shop = new JsonObject();
        shop.addProperty("title", title);
        shop.addProperty("desc", desc);
        shop.addProperty("intent", intent);
    }

    private synchronized void handleNews(HttpExchange exchange) throws IOException {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> group : news.entrySet()) {
            JsonObject dayNews = new JsonObject();
            dayNews.addProperty("name", group.getKey());
            dayNews.add("items", group.getValue());
            data.add(dayNews);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.add("data", data);
        send(exchange, 200, reply);
    }

    private synchronized void handleShop(HttpExchange exchange) throws IOException {
        send(exchange, shop == null ? 404 : 200, shop == null ? new JsonObject() : shop);
    }

    private void send(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.incrementAndGet();
    }
}
