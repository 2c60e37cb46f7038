/*
 * Runs one account action chosen by the "action" extra: login, logout, a WebView page or an SDK
 * dialog. Any other action, or none, finishes at once. onCreate loads the saved session into a new
 * SDK object before dispatching, so login and logout can check whether it is valid. Completion is
 * left to the listeners, which receive this activity. onActivityResult forwards every result to
 * authorizeCallback so that authorize can finish, and onPause syncs WebView cookies.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnoto.widgets.core.base.common.FixedWebView;
import com.ixnoto.widgets.core.base.common.ToastRunnable;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class FacebookLoginActivity extends Activity
{
	com.facebook.android.Facebook facebook;
	WebView webView;
	ProgressDialog progressDialog;
	private LinearLayout layout;
	/**
	 * One shared fill-parent layout, used for both the container and the WebView.
	 */
	static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Holds the "data" extra: the URL loaded in web mode or the dialog action in dialog mode. It
	 * is null when the extra is absent.
	 */
	private String pendingData = null;

	private void showLoginDialog()
	{
		// Window features must be requested before any content is added, so this comes before the
		// dialog is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		facebook.dialog(this, pendingData, new FacebookLoginFinishListener(this));
	}

	private void showWebView()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// createWebView needs layout assigned first, because it adds the WebView to it.
		createWebView();
		addContentView(layout, FILL_PARAMS);
		webView.loadUrl(pendingData);
	}

	private void createWebView()
	{
		// Creating the CookieSyncManager instance here is what lets onPause's getInstance succeed
		// after a web session.
		CookieSyncManager.createInstance(this);
		webView = new FixedWebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new LoginWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setLayoutParams(FILL_PARAMS);
		layout.addView(webView);
	}

	/**
	 * Clears the stored sync times and ETags for id 0 first. If facebook.isSessionValid() is false, the session
	 * is cleared and the activity finishes here.
	 */
	private void logout()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		PreferenceStore.removeKeys(this, 0,
				"FacebookHomeSync",
				"FacebookFeedSync",
				"FacebookHomeETag",
				"FacebookFeedETag");
		if (!facebook.isSessionValid())
		{
			FacebookSession.clearSession(this);
			runOnUiThread(new ToastRunnable(getApplicationContext(), "Facebook Logout Completed"));
			finish();
		}
		else
		{
			// With a valid session, logout runs asynchronously and the activity is not finished
			// here; FacebookLogoutListener handles completion.
			new com.facebook.android.AsyncFacebookRunner(facebook).logout(this, new FacebookLogoutListener(this, this));
		}
	}

	/**
	 * If facebook.isSessionValid() is true, login is refused with a toast and the activity finishes.
	 */
	private void login()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (facebook.isSessionValid())
		{
			runOnUiThread(new ToastRunnable(getApplicationContext(), "Please logout first"));
			finish(); // already logged in
		}
		else
		{
			// Request code 0; onActivityResult forwards every result to authorizeCallback
			// regardless of code.
			facebook.authorize(this, new String[]{"read_stream", "publish_stream", "offline_access", "user_about_me", "user_photos",
					"user_status", "user_checkins", "user_videos",
					"friends_about_me", "friends_photos", "friends_status", "friends_checkins", "friends_videos",
					"publish_checkins"}, 0, new FacebookLoginListener(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String action = null;
		if (bundle != null)
		{
			action = bundle.getString("action");
			pendingData = bundle.getString("data");
		}

		facebook = new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");
		// The session must be loaded before dispatch, because login and logout branch on
		// isSessionValid.
		FacebookSession.loadSession(facebook, getApplicationContext());

		if ("login".equals(action))
		{
			login();
		}
		else if ("logout".equals(action))
		{
			logout();
		}
		else if ("web".equals(action))
		{
			showWebView();
		}
		else if ("dialog".equals(action))
		{
			showLoginDialog();
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		// getInstance throws IllegalStateException when createInstance never ran, as in every
		// action except web; that case is ignored.
		try
		{
			CookieSyncManager.getInstance().sync();
		}
		catch (IllegalStateException e)
		{

		}
		super.onPause();
	}
}
