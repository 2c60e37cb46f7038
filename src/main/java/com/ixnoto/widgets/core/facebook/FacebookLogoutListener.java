/*
 * Handles the reply to a logout request: success clears the stored session, shows a toast and
 * closes the login activity, while errors clear the session and then report through the base class
 * without closing it.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;

import org.json.JSONObject;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

class FacebookLogoutListener extends FacebookAsyncRequestListener {
	final FacebookLoginActivity loginActivity;

	FacebookLogoutListener(final FacebookLoginActivity a, final Activity b) {
		super(b);
		loginActivity = a;
	}

	@Override
	public void onSuccess(JSONObject js, Object state) {
		FacebookSession.clearSession(loginActivity);
		loginActivity.runOnUiThread(
			new ToastRunnable(loginActivity.getApplicationContext(),
				"Facebook Logout Completed"));
		loginActivity.finish();
	}

	@Override
	public void showError(String err, final Object state) {
		FacebookSession.clearSession(loginActivity);
		super.showError(err, state);
	}
}
