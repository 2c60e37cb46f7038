package com.ixnoto.widgets.core.facebook;

import android.os.Bundle;

/**
 * Every outcome (cancel, success or either error) only closes the login activity. It saves no
 * session and shows no message.
 */
class FacebookLoginFinishListener implements com.a.a.h {
	final FacebookLoginActivity loginActivity;

	FacebookLoginFinishListener(final FacebookLoginActivity a) {
		this.loginActivity = a;
	}

	@Override
	public void a() {
		loginActivity.finish();
	}

	@Override
	public void a(Bundle values) {
		loginActivity.finish();
	}

	@Override
	public void a(com.a.a.e e) {
		loginActivity.finish();
	}

	@Override
	public void a(com.a.a.l e) {
		loginActivity.finish();
	}
}
