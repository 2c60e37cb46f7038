package com.ixnoto.widgets.core.facebook;

import android.os.Bundle;
import android.util.Log;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

/**
 * Every outcome shows a toast and then finishes the login activity.
 */
class FacebookLoginListener implements com.a.a.h {
	final FacebookLoginActivity loginActivity;

	FacebookLoginListener(final FacebookLoginActivity a) {
		this.loginActivity = a;
	}

	/**
	 * A cancel saves nothing.
	 */
	@Override
	public void a() {
		loginActivity.runOnUiThread(
			new ToastRunnable(loginActivity.getApplicationContext(),
				"Facebook Login Canceled"));
		loginActivity.finish();
	}

	@Override
	public void a(Bundle values) {
		// The session is saved only when loginActivity.facebook.a() returns true. Otherwise the
		// completed callback is reported as a failed login.
		if (loginActivity.facebook.a()) {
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
	public void a(com.a.a.e e) {
		Log.e("FacebookLoginActivity", e.getMessage());
		loginActivity
				.runOnUiThread(new ToastRunnable(loginActivity
						.getApplicationContext(), "Facebook Login Failed: "
						+ e.getMessage()));
		loginActivity.finish();
	}

	@Override
	public void a(com.a.a.l e) {
		Log.e("FacebookLoginActivity", e.getMessage());
		loginActivity
				.runOnUiThread(new ToastRunnable(loginActivity
						.getApplicationContext(), "Facebook Login Failed: "
						+ e.getMessage()));
		loginActivity.finish();
	}
}
