package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.request.ApiResponse;

/**
 * No message is passed to Exception, so getMessage() returns null. The URL is kept in
 * notificationUrl instead.
 */
public class ServerErrorException extends Exception {
	private final String userId;
	private final String notificationUrl;
	private final ApiResponse.ServerResponse response;

	public ServerErrorException(String userId, String notificationUrl, ApiResponse.ServerResponse response) {

		this.userId = userId;
		this.notificationUrl = notificationUrl;
		this.response = response;
	}
}
