/*
 * Only the message keeps the status, for example "server answered HTTP 404"; there is no field for
 * it.
 */
package com.xiaomi.accountsdk.request;

/**
 * The server answered with an HTTP status other than 2xx.
 */
public class ServerResponseException extends Exception {
    public ServerResponseException(int statusCode) {
        super("server answered HTTP " + statusCode);
    }
}
