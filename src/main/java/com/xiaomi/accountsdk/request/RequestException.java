/*
 * Wraps the cause, such as the ExecutorException from an unusable URL.
 */
package com.xiaomi.accountsdk.request;

/**
 * A request could not be sent as it was built.
 */
public class RequestException extends Exception {
    public RequestException(Throwable cause) {
        super(cause);
    }
}
