/*
 * TransferManager.send passes the HTTP status as code, and file read or write errors come through
 * the cause constructor with code 0.
 */
package com.xiaomi.cloud.exception;

/**
 * A failure that trying again will not mend; code is the server's secondary code, 0 when none.
 */
public class UnretriableException extends Exception {
    public final int code;

    public UnretriableException(String message) {
        this(message, 0);
    }

    public UnretriableException(String message, int code) {
        super(message);
        this.code = code;
    }

    public UnretriableException(Throwable cause) {
        super(cause);
        this.code = 0;
    }
}
