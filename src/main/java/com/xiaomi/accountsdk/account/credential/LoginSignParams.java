/*
 * Groups the sign, qs and callback values as final fields so they travel together unchanged to the
 * next sign-in step.
 */
package com.xiaomi.accountsdk.account.credential;

/**
 * What the server hands back to continue a sign-in that needs more input.
 */
public class LoginSignParams {
    public final String sign;
    public final String qs;
    public final String callback;

    public LoginSignParams(String sign, String qs, String callback) {
        this.sign = sign;
        this.qs = qs;
        this.callback = callback;
    }
}
