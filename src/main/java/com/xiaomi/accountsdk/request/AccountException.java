/*
 * Carries only a message text describing which part of the answer was wrong.
 */
package com.xiaomi.accountsdk.request;

/**
 * A sign-in step failed because of what the server answered or left out.
 */
public class AccountException extends Exception {
    public AccountException(String message) {
        super(message);
    }
}
