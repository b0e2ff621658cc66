/*
 * Stand-in for the cloud records server (PDC v4.1), which can't be had here. It runs on loopback
 * on a port chosen at start and keeps records in memory per app and space. It answers the record
 * calls Pdc4SyncServerAdapter makes: fetch by sync token (a new token every page), children of a
 * parent, get, an index range, create / update / delete with eTag, id and uniqueKey conflicts,
 * and batches of those. Point the client at it with the system property
 * HttpUtils.SERVER_URL_PROPERTY = getUrl(). The index is one order for every index name: by
 * (type, id) of the normal records, with beginKey / endKey objects {"type", "id"?}. The asset
 * calls (records/assets/upload, commit, <assetId>) are answered through a FileStorageServer that
 * start() starts beside it.
 */
package com.xiaomi.micloudsdk.pdc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdcRecordsServer {
    private static final String PREFIX = "/mic/pdc/v4.1/apps/";
    private static final int NOT_FOUND = 40004;
    private static final int BAD_REQUEST = 40000;
    private static final int NEED_RESYNC = 52000;

    private static class Space {
        long version;
        long nextId;
        long nextToken;
        final Map<String, JSONObject> records = new LinkedHashMap<>();
        final Map<String, Long> tokens = new HashMap<>();
    }

    private final HttpServer server;
    private FileStorageServer files;
    private final Map<String, Space> spaces = new HashMap<>();
    private int failStatus;
    private int failRetryAfter;

    private PdcRecordsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static PdcRecordsServer start() throws IOException {
        PdcRecordsServer s = new PdcRecordsServer();
        s.server.start();
        s.files = new FileStorageServer();
        return s;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        files.stop();
    }

    /**
     * The next request is refused with this HTTP status (and Retry-After seconds when above 0).
     */
    public synchronized void failNext(int status, int retryAfterSeconds) {
        failStatus = status;
        failRetryAfter = retryAfterSeconds;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        synchronized (this) {
            if (failStatus != 0) {
                status = failStatus;
                if (failRetryAfter > 0)
                    ex.getResponseHeaders().add("Retry-After", String.valueOf(failRetryAfter));
                failStatus = 0;
            }
        }
        if (status != 200) {
            body = "refused";
        } else {
            String query = ex.getRequestURI().getRawQuery();
            boolean post = "POST".equals(ex.getRequestMethod());
            JSONObject params = parseForm(post
                    ? new String(FileStorageServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)
                    : query);
            JSONObject reply = route(ex.getRequestURI().getRawPath(), post, params);
            if (reply == null) {
                status = 404;
                body = "no such call";
            } else {
                body = reply.toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject parseForm(String form) {
        JSONObject params = new JSONObject();
        if (form == null || form.isEmpty())
            return params;
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    /**
     * One call: returns its envelope, or null when the path names no call.
     */
    private synchronized JSONObject route(String rawPath, boolean post, JSONObject params) {
        try {
            if (!rawPath.startsWith(PREFIX))
                return null;
            String[] parts = rawPath.substring(PREFIX.length()).split("/", -1);
            // app / "spaces" / space / "records" [/ id-or-call [/ call]]
            if (parts.length < 4 || !"spaces".equals(parts[1]) || !"records".equals(parts[3]))
                return null;
            String spaceKey = decode(parts[0]) + "\n" + decode(parts[2]);
            Space space = spaces.get(spaceKey);
            if (space == null) {
                space = new Space();
                spaces.put(spaceKey, space);
            }
            if (parts.length == 4)
                return post ? create(space, record(params)) : fetch(space, params);
            String first = decode(parts[4]);
            if (parts.length == 5) {
                if (post)
                    return "batch".equals(first) ? batch(params) : null;
                return "index".equals(first) ? index(space, params) : get(space, first);
            }
            if (parts.length != 6)
                return null;
            if ("assets".equals(first))
                return asset(post, decode(parts[5]), params);
            if (!post && "children".equals(parts[5]))
                return children(space, first, params);
            if (post && "update".equals(parts[5]))
                return update(space, first, record(params), params.optLong("eTag", -1));
            if (post && "delete".equals(parts[5]))
                return delete(space, first, params.optLong("eTag", -1));
            return null;
        } catch (JSONException | IllegalArgumentException e) {
            return error(BAD_REQUEST, "bad request: " + e.getMessage());
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The record comes as JSON text in a form field, or as an object inside a batch. */
    private static JSONObject record(JSONObject params) throws JSONException {
        Object r = params.get("record");
        return r instanceof JSONObject ? (JSONObject) r : new JSONObject((String) r);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("code", code).put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject merged(JSONObject record) throws JSONException {
        return ok(new JSONObject().put("conflictType", "none").put("record", record));
    }

    private static JSONObject conflict(String type, JSONObject record) throws JSONException {
        return ok(new JSONObject().put("conflictType", type).put("conflictRecord", record));
    }

    private static boolean isNormal(JSONObject r) {
        return "normal".equals(r.optString("status"));
    }

    private static List<JSONObject> normal(Space space) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : space.records.values())
            if (isNormal(r))
                list.add(r);
        return list;
    }

    private static JSONObject sameUniqueKey(Space space, JSONObject rec) {
        String key = rec.optString("uniqueKey", null);
        if (key == null)
            return null;
        for (JSONObject r : normal(space)) {
            if (key.equals(r.optString("uniqueKey", null))
                    && rec.optString("type").equals(r.optString("type"))
                    && !r.optString("id").equals(rec.optString("id")))
                return r;
        }
        return null;
    }

    /** Stores the record under its id with a new eTag; the eTag also orders the change feed. */
    private static JSONObject store(Space space, String id, JSONObject rec, String status)
            throws JSONException {
        JSONObject stored = new JSONObject(rec.toString());
        stored.put("id", id).put("eTag", ++space.version).put("status", status);
        space.records.remove(id);
        space.records.put(id, stored);
        return stored;
    }

    private static JSONArray page(List<JSONObject> list, int from, int limit) {
        JSONArray arr = new JSONArray();
        for (int i = from; i < list.size() && i < from + limit; i++)
            arr.put(list.get(i));
        return arr;
    }

    private JSONObject fetch(Space space, JSONObject params) throws JSONException {
        String token = params.optString("syncToken", "");
        long since = 0;
        if (!token.isEmpty()) {
            Long known = space.tokens.get(token);
            if (known == null)
                return error(NEED_RESYNC, "unknown sync token");
            since = known;
        }
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject r : space.records.values())
            if (r.getLong("eTag") > since)
                changed.add(r);
        Collections.sort(changed, (a, b) -> Long.compare(a.optLong("eTag"), b.optLong("eTag")));
        int limit = params.optInt("limit", 200);
        JSONArray records = page(changed, 0, limit);
        long last = records.length() == 0 ? since
                : records.getJSONObject(records.length() - 1).getLong("eTag");
        String next = "t" + (++space.nextToken);
        space.tokens.put(next, last);
        return ok(new JSONObject().put("watermark", last).put("syncToken", next)
                .put("hasMore", changed.size() > limit).put("records", records));
    }

    /** The normal children of a parent; type names the parent's type (e.g. a device's "meta"). */
    private JSONObject children(Space space, String parentId, JSONObject params)
            throws JSONException {
        String type = params.optString("type", null);
        JSONObject parent = space.records.get(parentId);
        boolean typed = type == null || parent != null && type.equals(parent.optString("type"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : normal(space)) {
            if (typed && parentId.equals(r.optString("parentId", null)))
                list.add(r);
        }
        int from = Integer.parseInt(params.optString("cursor", "0"));
        int limit = params.optInt("limit", 200);
        boolean hasMore = from + limit < list.size();
        JSONObject data = new JSONObject().put("hasMore", hasMore)
                .put("records", page(list, from, limit));
        if (hasMore)
            data.put("cursor", String.valueOf(from + limit));
        return ok(data);
    }

    private JSONObject get(Space space, String id) throws JSONException {
        JSONObject data = new JSONObject();
        data.putOpt("record", space.records.get(id));
        return ok(data);
    }

    private static int compareKey(JSONObject r, JSONObject key, boolean end) {
        int c = r.optString("type").compareTo(key.optString("type"));
        if (c != 0 || !key.has("id"))
            return c != 0 ? c : (end ? -1 : 1);
        return r.optString("id").compareTo(key.optString("id"));
    }

    private JSONObject index(Space space, JSONObject params) throws JSONException {
        if (params.optString("indexName").isEmpty())
            return error(BAD_REQUEST, "no index name");
        JSONObject begin = new JSONObject(params.getString("beginKey"));
        JSONObject end = new JSONObject(params.getString("endKey"));
        boolean reverse = "true".equals(params.optString("isReverse"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : normal(space))
            if (compareKey(r, begin, false) >= 0 && compareKey(r, end, true) <= 0)
                list.add(r);
        Collections.sort(list, (a, b) -> {
            int c = a.optString("type").compareTo(b.optString("type"));
            c = c != 0 ? c : a.optString("id").compareTo(b.optString("id"));
            return reverse ? -c : c;
        });
        int limit = params.optInt("limit", 200);
        JSONObject data = new JSONObject().put("hasMore", list.size() > limit)
                .put("records", page(list, 0, limit));
        if (list.size() > limit) {
            JSONObject next = list.get(limit);
            data.put("beginKey", new JSONObject().put("type", next.optString("type"))
                    .put("id", next.optString("id")));
        }
        return ok(data);
    }

    private JSONObject create(Space space, JSONObject rec) throws JSONException {
        String id = rec.optString("id", null);
        JSONObject existing = id == null ? null : space.records.get(id);
        if (existing != null && isNormal(existing))
            return conflict("id", existing);
        JSONObject same = sameUniqueKey(space, rec);
        if (same != null)
            return conflict("uniqueKey", same);
        return merged(store(space, id != null ? id : "r" + (++space.nextId), rec, "normal"));
    }

    private JSONObject update(Space space, String id, JSONObject rec, long eTag)
            throws JSONException {
        JSONObject existing = space.records.get(id);
        if (existing == null || !isNormal(existing))
            return error(NOT_FOUND, "no record " + id);
        if (existing.getLong("eTag") != eTag)
            return conflict("eTag", existing);
        JSONObject same = sameUniqueKey(space, rec.put("id", id));
        if (same != null)
            return conflict("uniqueKey", same);
        return merged(store(space, id, rec, "normal"));
    }

    private JSONObject delete(Space space, String id, long eTag) throws JSONException {
        JSONObject existing = space.records.get(id);
        if (existing == null)
            return error(NOT_FOUND, "no record " + id);
        if (existing.getLong("eTag") != eTag)
            return conflict("eTag", existing);
        return merged(store(space, id, existing, "deleted"));
    }

    /** An asset call, with the storage data in the form field fullJson. */
    private JSONObject asset(boolean post, String call, JSONObject params) throws JSONException {
        JSONObject data;
        if (!post)
            data = files.download(call);
        else if ("upload".equals(call))
            data = files.register(new JSONObject(params.getString("fullJson")).getJSONObject("storage"));
        else if ("commit".equals(call))
            data = files.commit(new JSONObject(params.getString("fullJson")).getJSONObject("storage"));
        else
            return null;
        return data == null ? error(NOT_FOUND, "no such asset or upload") : ok(data);
    }

    /** Each operation gives one envelope, in order; an unknown path gives an error envelope. */
    private JSONObject batch(JSONObject params) throws JSONException {
        JSONArray ops = new JSONArray(params.getString("batchContent"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            JSONObject reply = route(op.getString("path"), true, op.getJSONObject("params"));
            list.put(reply != null && !op.getString("path").endsWith("/batch") ? reply
                    : error(BAD_REQUEST, "no such call in a batch"));
        }
        return ok(new JSONObject().put("list", list));
    }
}
