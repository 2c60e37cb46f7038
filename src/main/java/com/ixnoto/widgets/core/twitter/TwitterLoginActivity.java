/*
 * Handles Twitter sign-in and sign-out according to the intent's "action" extra. "login" runs a
 * RequestTokenTask, "logout" clears the stored session, shows a toast and finishes, and any other
 * value finishes at once. The authorization result arrives as a new intent, which shows the
 * progress dialog and runs an AccessTokenTask on that intent.
 */
package com.ixnoto.widgets.core.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {
	/**
	 * Package-visible state; twitter is created fresh in every onCreate.
	 */
	RequestToken requestToken;
	Twitter twitter;
	
	private ProgressDialog progressDialog;

	private void logout() {
		TwitterSession.clearSession(getApplicationContext());		
		runOnUiThread(new ToastRunnable(getApplicationContext(), "Twitter Logout Completed"));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Please wait...");

		String action = "";
		Bundle b = getIntent().getExtras();
		if(b != null)
			action = b.getString("action");
		
		twitter = new TwitterFactory().getInstance();
		if(action.equals("login"))
			new RequestTokenTask(this).execute();
		else if (action.equals("logout"))
			logout();
		else
			finish();
	}

	@Override
	protected void onDestroy() {
        progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		progressDialog.show();
		new AccessTokenTask(this).execute(intent);
	}
}
