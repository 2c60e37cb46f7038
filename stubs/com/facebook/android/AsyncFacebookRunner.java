/*
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android.AsyncFacebookRunner):
 * runs a Facebook request on its own thread and hands the reply (or the failure) to a RequestListener on
 * that thread.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private interface Call {
		String run() throws IOException;
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/** Expires the session at Facebook (REST auth.expireSession), then forgets the token here. */
	public void logout(Context context, final RequestListener listener) {
		// The context is ignored, and any reply goes to onComplete. The SDK's logout also clears
		// cookies, and it reports an empty or "false" reply through onFacebookError, which this
		// stub never calls.
		run(new Call() {
			public String run() throws IOException {
				Bundle params = new Bundle();
				params.putString("method", "auth.expireSession");
				String response = facebook.requestRest(params);
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
				return response;
			}
		}, listener, null);
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			RequestListener listener, Object state) {
		run(new Call() {
			public String run() throws IOException {
				return facebook.request(graphPath, parameters, httpMethod);
			}
		}, listener, state);
	}

	private void run(final Call call, final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(call.run(), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}).start();
	}
}
