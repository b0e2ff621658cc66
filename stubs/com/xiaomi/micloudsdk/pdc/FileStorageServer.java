/*
 * Stand-in for the cloud's file-storage service (behind the records server's asset calls), which
 * can't be had here. It runs on loopback on a port chosen at start and keeps files in memory:
 * blocks are PUT to /blocks/<sha1> (checked against the name), a commit joins the blocks of a
 * register into an asset (checked against the file's SHA-1 and size), and assets are served at
 * /assets/<assetId>. Content already held is answered as existed. PdcRecordsServer starts it and
 * answers the asset calls through it.
 */
package com.xiaomi.micloudsdk.pdc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStorageServer {
    private final HttpServer server;
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Map<String, byte[]> assets = new HashMap<>();
    private final Map<String, String> assetBySha1 = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private long nextId;

    FileStorageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private static JSONObject assetInfo(String assetId, byte[] data) throws JSONException {
        return new JSONObject().put("assetId", assetId).put("size", data.length)
                .put("digest", sha1(data));
    }

    /** A register: existed with the asset, or a plan with an URL for each block not held. */
    synchronized JSONObject register(JSONObject storage) throws JSONException {
        String assetId = assetBySha1.get(storage.getString("sha1"));
        if (assetId != null)
            return new JSONObject().put("existed", true)
                    .put("assetInfo", assetInfo(assetId, assets.get(assetId)));
        String uploadId = "u" + (++nextId);
        uploads.put(uploadId, storage);
        JSONArray plan = new JSONArray();
        JSONArray names = storage.getJSONArray("blocks");
        for (int i = 0; i < names.length(); i++)
            if (!blocks.containsKey(names.getString(i)))
                plan.put(new JSONObject().put("index", i)
                        .put("url", getUrl() + "/blocks/" + names.getString(i)));
        return new JSONObject().put("existed", false)
                .put("storage", new JSONObject().put("uploadId", uploadId).put("blocks", plan));
    }

    /** A commit: the asset info, or null when a block is missing or the file does not match. */
    synchronized JSONObject commit(JSONObject storage) throws JSONException {
        JSONObject upload = uploads.get(storage.optString("uploadId"));
        if (upload == null)
            return null;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        JSONArray names = upload.getJSONArray("blocks");
        for (int i = 0; i < names.length(); i++) {
            byte[] block = blocks.get(names.getString(i));
            if (block == null)
                return null;
            file.write(block, 0, block.length);
        }
        byte[] data = file.toByteArray();
        if (data.length != upload.getLong("size") || !sha1(data).equals(upload.getString("sha1")))
            return null;
        uploads.remove(storage.optString("uploadId"));
        String assetId = "a" + (++nextId);
        assets.put(assetId, data);
        assetBySha1.put(upload.getString("sha1"), assetId);
        return new JSONObject().put("assetInfo", assetInfo(assetId, data));
    }

    /** Where an asset is served, or null when it is not held. */
    synchronized JSONObject download(String assetId) throws JSONException {
        byte[] data = assets.get(assetId);
        if (data == null)
            return null;
        return new JSONObject().put("storage", new JSONObject()
                .put("url", getUrl() + "/assets/" + assetId).put("size", data.length)
                .put("sha1", sha1(data)));
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        byte[] reply = null;
        int status = 404;
        if (parts.length == 3 && "blocks".equals(parts[1]) && "PUT".equals(ex.getRequestMethod())) {
            byte[] data = readAll(ex.getRequestBody());
            status = 400;
            if (sha1(data).equals(parts[2])) {
                synchronized (this) {
                    blocks.put(parts[2], data);
                }
                status = 200;
            }
        } else if (parts.length == 3 && "assets".equals(parts[1])) {
            synchronized (this) {
                reply = assets.get(parts[2]);
            }
            status = reply == null ? 404 : 200;
        }
        if (reply == null)
            reply = new byte[0];
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0)
            buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
