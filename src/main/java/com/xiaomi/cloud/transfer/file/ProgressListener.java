/*
 * TransferManager calls it after each block sent and once after a whole download.
 */
package com.xiaomi.cloud.transfer.file;

/**
 * Told how many bytes of a file have been transferred so far.
 */
public interface ProgressListener {
    void onProgress(long transferred, long total);
}
