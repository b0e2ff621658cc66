/*
 * Checked exception with a fixed message that keeps the captcha image URL it was thrown with.
 */
package com.xiaomi.accountsdk.account.exception;

public class CaptchaRequiredException extends Exception {

	private final String captchaImageUrl;

	public CaptchaRequiredException(String captchaImageUrl) {
		super("Need captcha code or wrong captcha code");
		this.captchaImageUrl = captchaImageUrl;
	}
}
