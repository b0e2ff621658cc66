/*
 * Built only by TransferManager.parseDownloadTask and read only by TransferManager.download, which
 * checks the fetched bytes against size and sha1.
 */
package com.xiaomi.cloud.transfer.file;

/**
 * Where the file-storage service serves an asset, with its size and SHA-1 digest.
 */
public class DownloadTask {
    final String url;
    final long size;
    final String sha1;

    DownloadTask(String url, long size, String sha1) {
        this.url = url;
        this.size = size;
        this.sha1 = sha1;
    }
}
