/*
 * TransferManager.send throws this for HTTP 401 and 403 answers from the file storage.
 */
package com.xiaomi.cloud.exception;

/**
 * The cloud refused the account's credentials; a new sign-in is needed before another try.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException() {
        super("authentication failed");
    }
}
