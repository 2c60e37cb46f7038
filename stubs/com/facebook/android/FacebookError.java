/*
 * Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android.FacebookError):
 * an error reply of Facebook's service, with its code (190 is an invalid or expired token).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final int errorCode;

	public FacebookError(String message) {
		this(message, 0);
	}

	public FacebookError(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
