/*
 * Holds one file and its listener, both fixed at construction, plus package-visible fields for the
 * file's SHA-1, size, per-block SHA-1s and the server's upload plan, which any class in the
 * package reads and writes directly. hasNextRequest reports true while sent keeps its default of
 * false.
 */
package com.xiaomi.cloud.transfer.file;

import org.json.JSONObject;

import java.io.File;

/**
 * One file on its way up: its blocks and their digests (set when TransferManager prepares it), and
 * the upload plan the server answered with. A request remains until the parts of a plan are sent.
 */
public class UploadTask {
    final File file;
    final ProgressListener listener;
    String sha1;
    long size;
    String[] blockSha1s;
    JSONObject uploadInfo;
    boolean sent;

    public UploadTask(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public boolean hasNextRequest() {
        return !sent;
    }

    public void setUploadInfo(JSONObject uploadInfo) {
        this.uploadInfo = uploadInfo;
    }
}
