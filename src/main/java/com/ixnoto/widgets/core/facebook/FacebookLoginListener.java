/*
 * Reacts to the outcome of the login dialog: every path shows a toast and then finishes the login
 * activity. Only a completion with a valid session stores that session through FacebookSession. A
 * cancel shows a cancel message, and both error callbacks log the message before showing it.
 */
package com.ixnoto.widgets.core.facebook;

import android.os.Bundle;
import android.util.Log;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

class FacebookLoginListener implements com.facebook.android.Facebook.DialogListener {
	final FacebookLoginActivity loginActivity;

	FacebookLoginListener(final FacebookLoginActivity a) {
		this.loginActivity = a;
	}

	@Override
	public void onCancel() {
		// The toast uses the application context, not the activity that finish ends right after;
		// runOnUiThread runs it at once when already on the UI thread and posts it there
		// otherwise.
		loginActivity.runOnUiThread(
			new ToastRunnable(loginActivity.getApplicationContext(),
				"Facebook Login Canceled"));
		loginActivity.finish();
	}

	@Override
	public void onComplete(Bundle values) {
		// The session is saved only when loginActivity.facebook.isSessionValid() returns true. Otherwise the
		// completed callback is reported as a failed login.
		if (loginActivity.facebook.isSessionValid()) {
			// Save session
			FacebookSession.saveSession(
				loginActivity.facebook,
				loginActivity.getApplicationContext());

			loginActivity.runOnUiThread(
				new ToastRunnable(loginActivity.getApplicationContext(),
					"Facebook Login Completed"));
		} else {
			loginActivity.runOnUiThread(
				new ToastRunnable(loginActivity.getApplicationContext(),
					"Facebook Login Failed"));
		}

		loginActivity.finish();
	}

	@Override
	public void onError(com.facebook.android.DialogError e) {
		Log.e("FacebookLoginActivity", e.getMessage());
		loginActivity
				.runOnUiThread(new ToastRunnable(loginActivity
						.getApplicationContext(), "Facebook Login Failed: "
						+ e.getMessage()));
		loginActivity.finish();
	}

	@Override
	public void onFacebookError(com.facebook.android.FacebookError e) {
		Log.e("FacebookLoginActivity", e.getMessage());
		loginActivity
				.runOnUiThread(new ToastRunnable(loginActivity
						.getApplicationContext(), "Facebook Login Failed: "
						+ e.getMessage()));
		loginActivity.finish();
	}
}
