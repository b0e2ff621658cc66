/*
 * An UploadTask goes through these methods in a fixed order, keeping its state in the task's
 * fields: processUploadTask first fills sha1, size and blockSha1s; buildUploadRequest describes
 * them to the server; parseUploadInfo pulls the plan out of the answer for the task's
 * setUploadInfo; processUploadTask then sends the planned blocks and sets sent; buildCommitRequest
 * adds the plan's uploadId. Network failures, 5xx answers and damaged downloads become
 * RetriableException, 401 and 403 AuthenticationException, and other answers and local file errors
 * UnretriableException. Whole blocks and whole downloads are held in memory.
 */
package com.xiaomi.cloud.transfer.file;

import android.content.Context;

import com.xiaomi.cloud.asset.storage.CommitStorage;
import com.xiaomi.cloud.asset.storage.UploadStorage;
import com.xiaomi.cloud.exception.AuthenticationException;
import com.xiaomi.cloud.exception.RetriableException;
import com.xiaomi.cloud.exception.UnretriableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves files to and from the file-storage service. A file goes up in blocks of BLOCK_SIZE bytes:
 * the register request names the file's and each block's SHA-1, the server's plan gives an URL
 * for each block it lacks, the blocks are sent there, and the commit joins them into an asset.
 * A download fetches the asset from the URL the server gives and checks its SHA-1.
 */
public class TransferManager {
    /**
     * Reading and sending both use this size, so the block digests made in prepare line up with
     * the blocks sent later.
     */
    static final int BLOCK_SIZE = 4 * 1024 * 1024;
    private static final long RETRY_AFTER = 5000;
    private static TransferManager sInstance;

    /**
     * The context is not used; every caller shares one instance, which holds no state.
     */
    public static synchronized TransferManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TransferManager();
        }
        return sInstance;
    }

    /**
     * The first call reads the file into its digests; a call after setUploadInfo sends the blocks
     * of the plan.
     */
    public void processUploadTask(UploadTask task)
            throws InterruptedException, RetriableException, UnretriableException, AuthenticationException {
        // sha1 stays null until prepare has run, which is how the first call is told apart;
        // prepare returns before any network use.
        if (task.sha1 == null) {
            prepare(task);
            return;
        }
        JSONArray blocks = task.uploadInfo.optJSONArray("blocks");
        long sent = 0;
        // A plan without a "blocks" array sends nothing and still marks the task as sent.
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            // Checked before each block, so an interrupt stops the upload between blocks;
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            JSONObject block = blocks.optJSONObject(i);
            int index = block.optInt("index");
            // Each block is read from the file again by its index, so the file must not change
            // between prepare and this call or the bytes will not match their digests.
            byte[] data = readBlock(task.file, index);
            send(block.optString("url"), "PUT", data);
            // Progress counts bytes actually sent in this call, so when the plan lists only some
            // blocks it ends below task.size.
            sent += data.length;
            if (task.listener != null) {
                task.listener.onProgress(sent, task.size);
            }
        }
        task.sent = true;
    }

    public UploadStorage buildUploadRequest(UploadTask task) {
        return new UploadStorage(describe(task));
    }

    public JSONObject parseUploadInfo(JSONObject data) throws JSONException {
        return data.getJSONObject("storage");
    }

    public CommitStorage buildCommitRequest(UploadTask task) {
        JSONObject storage = describe(task);
        try {
            // With no uploadId in the plan, opt gives null and put leaves the key out.
            storage.put("uploadId", task.uploadInfo.opt("uploadId"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new CommitStorage(storage);
    }

    public DownloadTask parseDownloadTask(JSONObject data) throws JSONException {
        JSONObject storage = data.getJSONObject("storage");
        // A missing url, size or sha1 throws JSONException instead of making a partial task.
        return new DownloadTask(storage.getString("url"), storage.getLong("size"),
                storage.getString("sha1"));
    }

    public void download(File file, DownloadTask task, ProgressListener listener)
            throws InterruptedException, RetriableException, UnretriableException, AuthenticationException {
        byte[] data = send(task.url, "GET", null);
        // Example: a task of size 10 that gets 9 bytes, or the right length with another digest,
        // throws a retriable error and writes nothing to the file.
        if (data.length != task.size || !task.sha1.equals(sha1(data))) {
            throw new RetriableException("download of " + task.url + " is damaged", RETRY_AFTER);
        }
        if (listener != null) {
            listener.onProgress(data.length, task.size);
        }
        // The file is written only after the check, so a failed download leaves it untouched; a
        // write failure is not retried.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new UnretriableException(e);
        }
    }

    private static JSONObject describe(UploadTask task) {
        try {
            return new JSONObject().put("sha1", task.sha1).put("size", task.size)
                    .put("blocks", new JSONArray(java.util.Arrays.asList(task.blockSha1s)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void prepare(UploadTask task) throws UnretriableException {
        long size = task.file.length();
        // Rounds up: a 10 MiB file gives (10485760 + 4194303) / 4194304 = 3 blocks, the last of 2
        // MiB; an empty file gives 0 blocks and the SHA-1 of no bytes.
        int count = (int) ((size + BLOCK_SIZE - 1) / BLOCK_SIZE);
        String[] blocks = new String[count];
        MessageDigest whole = newSha1();
        for (int i = 0; i < count; i++) {
            byte[] data = readBlock(task.file, i);
            // The whole-file digest is fed block by block, so it equals the SHA-1 of the file
            // while each block also gets its own digest.
            whole.update(data);
            blocks[i] = sha1(data);
        }
        task.size = size;
        task.blockSha1s = blocks;
        task.sha1 = hex(whole.digest());
    }

    private static byte[] readBlock(File file, int index) throws UnretriableException {
        try (InputStream in = new FileInputStream(file)) {
            // The long multiply keeps offsets past 2 GiB from overflowing int. skip may move less
            // than asked, so it loops, and a zero return means the file ended early.
            long skip = (long) index * BLOCK_SIZE;
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) {
                    throw new IOException("file shorter than its blocks");
                }
                skip -= n;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while (buf.size() < BLOCK_SIZE
                    && (n = in.read(chunk, 0, Math.min(chunk.length, BLOCK_SIZE - buf.size()))) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw new UnretriableException(e);
        }
    }

    /** One HTTP call; returns the body of a 2xx answer. */
    private static byte[] send(String url, String method, byte[] body)
            throws RetriableException, UnretriableException, AuthenticationException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends the body with its length instead of buffering it
                // again.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            // 401 and 403 are checked before the general non-2xx case so they are not reported as
            // unretriable.
            if (status == 401 || status == 403) {
                throw new AuthenticationException();
            }
            if (status >= 500) {
                throw new RetriableException("file storage answered " + status, RETRY_AFTER);
            }
            if (status / 100 != 2) {
                throw new UnretriableException("file storage answered " + status, status);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
            }
            return buf.toByteArray();
        } catch (IOException e) {
            // Any IOException, including one while writing the body, is treated as worth retrying.
            throw new RetriableException("file storage: " + e, RETRY_AFTER);
        } finally {
            if (conn != null) {
                // disconnect runs on every path, including the exception paths.
                conn.disconnect();
            }
        }
    }

    private static MessageDigest newSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(byte[] data) {
        return hex(newSha1().digest(data));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 prints "ff" rather than
            // a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
