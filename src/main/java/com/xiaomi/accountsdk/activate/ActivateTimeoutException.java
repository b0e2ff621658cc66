/*
 * Has no message or cause; the type alone tells callers the wait ended without an answer.
 */
package com.xiaomi.accountsdk.activate;

/**
 * Thrown when a wait for the activate service ends by timeout, interruption or cancellation.
 */
public class ActivateTimeoutException extends Exception {
    public ActivateTimeoutException() {
        super();
    }
}
