/*
 * Closes the login activity on every dialog outcome, whether completed, cancelled or failed,
 * without saving a session or showing a message, unlike FacebookLoginListener; the bundle and the
 * errors passed in are ignored.
 */
package com.ixnoto.widgets.core.facebook;

import android.os.Bundle;

class FacebookLoginFinishListener implements com.facebook.android.Facebook.DialogListener {
	final FacebookLoginActivity loginActivity;

	FacebookLoginFinishListener(final FacebookLoginActivity a) {
		this.loginActivity = a;
	}

	@Override
	public void onCancel() {
		loginActivity.finish();
	}

	@Override
	public void onComplete(Bundle values) {
		loginActivity.finish();
	}

	@Override
	public void onError(com.facebook.android.DialogError e) {
		loginActivity.finish();
	}

	@Override
	public void onFacebookError(com.facebook.android.FacebookError e) {
		loginActivity.finish();
	}
}
