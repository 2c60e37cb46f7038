/*
 * Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android.Facebook): holds the
 * session (token and expiry), makes Graph requests over HTTP, and logs in by running the OAuth dialog URL
 * and handing the listener the token its redirect carries. Base URLs are settings (system properties
 * facebook.graph.url, facebook.rest.url, facebook.dialog.url), Facebook's own hosts by default.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	static final String REDIRECT_URI = "fbconnect://success";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	static String graphUrl() {
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
	}

	static String restUrl() {
		return System.getProperty("facebook.rest.url", "https://api.facebook.com/restserver.php");
	}

	static String dialogUrl() {
		return System.getProperty("facebook.dialog.url", "https://m.facebook.com/dialog/");
	}

	/** A token that has not expired; an expiry of 0 never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Seconds from now, as the dialog's redirect gives them; "0" never expires. */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
		}
	}

	/** A Graph request; the reply text is returned as it came, error replies included. */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		params.putString("format", "json");
		if (isSessionValid()) {
			params.putString("access_token", accessToken);
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		return Util.openUrl(graphUrl() + path, httpMethod, params);
	}

	/** A REST request: its "method" parameter names the call. */
	String requestRest(Bundle params) throws IOException {
		params.putString("format", "json");
		if (isSessionValid()) {
			params.putString("access_token", accessToken);
		}
		return Util.openUrl(restUrl(), "POST", params);
	}

	/**
	 * Logs in through the OAuth dialog asking for the permissions. The Facebook app's single sign-on is
	 * not here, so no activity is started and activityCode is not used.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		Bundle params = new Bundle();
		if (permissions.length > 0) {
			params.putString("scope", android.text.TextUtils.join(",", permissions));
		}
		dialog(activity, "oauth", params, listener);
	}

	/** Nothing to do: authorize starts no activity whose result would come back here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * Token extension goes through the Facebook app's service, which is not installed here: nothing
	 * is started and false is returned.
	 */
	public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
		return false;
	}

	/**
	 * Runs the dialog URL in the background and follows it to its fbconnect:// redirect; the listener
	 * is called on the main thread.
	 */
	private void dialog(Context context, final String action, Bundle params, final DialogListener listener) {
		params.putString("display", "touch");
		params.putString("redirect_uri", REDIRECT_URI);
		if (action.equals("oauth")) {
			params.putString("type", "user_agent");
			params.putString("client_id", appId);
		} else {
			params.putString("app_id", appId);
			if (isSessionValid()) {
				params.putString("access_token", accessToken);
			}
		}
		final String url = dialogUrl() + action + "?" + Util.encodeUrl(params);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String location;
				try {
					location = follow(url);
				} catch (final IOException e) {
					main.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage() + ": " + url));
						}
					});
					return;
				}
				final String redirect = location;
				main.post(new Runnable() {
					public void run() {
						finishDialog(action, redirect, url, listener);
					}
				});
			}
		}).start();
	}

	/** Loads the page and its redirects until one leaves http(s); returns that URL, or null. */
	private static String follow(String url) throws IOException {
		for (int hops = 0; hops < 10 && url != null && url.startsWith("http"); hops++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(false);
			int status = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (status < 300 || status >= 400 || location == null) {
				return null;
			}
			url = location.startsWith("/") ? new URL(new URL(url), location).toString() : location;
		}
		return url;
	}

	private void finishDialog(String action, String redirect, String url, DialogListener listener) {
		if (redirect == null || !redirect.startsWith(REDIRECT_URI)) {
			if (redirect != null && redirect.startsWith("fbconnect://cancel")) {
				listener.onCancel();
			} else {
				listener.onError(new DialogError("The dialog did not return: " + url));
			}
			return;
		}
		Bundle values = Util.parseUrl(redirect);
		String error = values.getString("error");
		if (error == null) {
			error = values.getString("error_type");
		}
		if (error == null) {
			if (action.equals("oauth")) {
				setAccessToken(values.getString("access_token"));
				setAccessExpiresIn(values.getString("expires_in"));
			}
			listener.onComplete(values);
		} else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
			listener.onCancel();
		} else {
			listener.onFacebookError(new FacebookError(error));
		}
	}
}
