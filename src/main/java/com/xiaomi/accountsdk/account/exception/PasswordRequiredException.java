package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.account.credential.LoginSignParams;

/**
 * Carries the login parameters and captcha URL that were in use when a password was asked for.
 */
public class PasswordRequiredException extends Exception {

	private final LoginSignParams credential;
	private final String captchaUrl;

	public PasswordRequiredException(LoginSignParams credential, String captchaUrl) {
		super("No password or need password");
		this.credential = credential;
		this.captchaUrl = captchaUrl;
	}
}
