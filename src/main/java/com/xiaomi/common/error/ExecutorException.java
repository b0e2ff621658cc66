/*
 * Wraps a failure's cause as an SdkException by handing it to the superclass constructor.
 */
package com.xiaomi.common.error;

/**
 * Thrown by an executor when a request cannot be carried out as it was built.
 */
public class ExecutorException extends SdkException {
    public ExecutorException(Throwable cause) {
        super(cause);
    }
}
