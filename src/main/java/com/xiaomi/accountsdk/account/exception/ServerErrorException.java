package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.request.ApiResponse;

/**
 * No message is passed to Exception, so getMessage() returns null. The text is kept in
 * errorMessage instead.
 */
public class ServerErrorException extends Exception {
	private final String errorCode;
	private final String errorMessage;
	private final ApiResponse.ServerResponse response;

	public ServerErrorException(String errorCode, String errorMessage, ApiResponse.ServerResponse response) {

		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.response = response;
	}
}
