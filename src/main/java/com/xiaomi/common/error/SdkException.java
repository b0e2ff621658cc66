/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.xiaomi.common.error;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }
}
