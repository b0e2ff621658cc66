package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.account.credential.LoginSignParams;

/**
 * Keeps the login parameters together with the verification URL and challenge needed to go on.
 */
public class VerificationRequiredException extends Exception {

	private final LoginSignParams credential;
	private final String verifyUrl;
	private final String challenge;

	public VerificationRequiredException(LoginSignParams credential, String verifyUrl, String challenge) {
		super("Need verification code");
		this.credential = credential;
		this.verifyUrl = verifyUrl;
		this.challenge = challenge;
	}
}
