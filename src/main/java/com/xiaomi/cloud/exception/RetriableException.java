/*
 * Callers read retryAfter to schedule the next attempt; TransferManager always passes 5000.
 */
package com.xiaomi.cloud.exception;

/**
 * A failure that may pass when tried again, after retryAfter ms.
 */
public class RetriableException extends Exception {
    public final long retryAfter;

    public RetriableException(String message, long retryAfter) {
        super(message);
        this.retryAfter = retryAfter;
    }
}
