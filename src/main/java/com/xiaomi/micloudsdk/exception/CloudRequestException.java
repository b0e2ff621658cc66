/*
 * Carries an HTTP failure as an exception: the message goes to Exception, while the status code
 * and the retry delay are fixed at construction.
 */
package com.xiaomi.micloudsdk.exception;

/**
 * A cloud server answered with an HTTP status outside 2xx. retryTime is the delay in ms the
 * server asked for (its Retry-After), 0 when it named none.
 */
public class CloudRequestException extends Exception {
    private final int statusCode;
    /**
     * Public and final, so callers read it directly rather than through a getter.
     */
    public final long retryTime;

    public CloudRequestException(int statusCode, String message, long retryTime) {
        super(message);
        this.statusCode = statusCode;
        this.retryTime = retryTime;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
