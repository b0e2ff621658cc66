/*
 * Checked exception with a fixed message and no arguments.
 */
package com.xiaomi.accountsdk.account.exception;

public class NoSuchUserException extends Exception {
	public NoSuchUserException() {
		super("No such a user");
	}
}
