package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.account.credential.LoginSignParams;

/**
 * Keeps the login parameters together with the step-one token and user id needed to go on.
 */
public class VerificationRequiredException extends Exception {

	private final LoginSignParams credential;
	private final String step1Token;
	private final String userId;

	public VerificationRequiredException(LoginSignParams credential, String step1Token, String userId) {
		super("Need verification code");
		this.credential = credential;
		this.step1Token = step1Token;
		this.userId = userId;
	}
}
