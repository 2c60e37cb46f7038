/*
 * Stand-in for the old Facebook Android SDK's DialogError (com.facebook.android.DialogError): a dialog
 * (login) page that could not be loaded.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
