/*
 * Stand-in for the workday server that EventSync fetches the official work/free-day table from
 * (the real server can't be had). It listens on loopback and answers GET /workdays with the table
 * it holds: a JSON object keyed by year, each {"work": [day of year...], "free": [...]}. The table
 * starts from the official schedules that cn.6tail:lunar ships, and put adds or replaces a year.
 */
package workday;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.util.HolidayUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class WorkdayServer {
    private final Map<Integer, int[][]> table = new TreeMap<Integer, int[][]>();
    private HttpServer server;

    public WorkdayServer() {
        for (int year = 2001; year <= 2100; year++) {
            java.util.List<Holiday> holidays = HolidayUtil.getHolidays(year);
            if (holidays.isEmpty()) continue;
            int work = 0;
            for (Holiday h : holidays) if (h.isWork()) work++;
            int[][] days = {new int[work], new int[holidays.size() - work]};
            int w = 0, f = 0;
            for (Holiday h : holidays) {
                String[] ymd = h.getDay().split("-");
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                if (h.isWork()) days[0][w++] = c.get(Calendar.DAY_OF_YEAR);
                else days[1][f++] = c.get(Calendar.DAY_OF_YEAR);
            }
            table.put(year, days);
        }
    }

    /** Sets a year's work days and free days, each by day of year. */
    public synchronized void put(int year, int[] workDays, int[] freeDays) {
        table.put(year, new int[][] {workDays, freeDays});
    }

    synchronized String tableJson() throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<Integer, int[][]> e : table.entrySet()) {
            JSONObject days = new JSONObject();
            days.put("work", new JSONArray(e.getValue()[0]));
            days.put("free", new JSONArray(e.getValue()[1]));
            out.put(String.valueOf(e.getKey()), days);
        }
        return out.toString();
    }

    /** Starts on a free loopback port and returns the base address to set as the server. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/workdays", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = tableJson().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = new byte[0];
                status = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }
}
