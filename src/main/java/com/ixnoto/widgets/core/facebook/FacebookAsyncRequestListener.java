/*
 * Base listener for requests made through the Facebook SDK's asynchronous runner. Each transport
 * error callback prefixes its message and passes it to showError, which logs it and, when an
 * activity is set, shows a toast on that activity's UI thread. onComplete parses the response text
 * as JSON and hands the object to the subclass's onSuccess. Parse failures and error responses are
 * logged and toasted directly rather than through showError, so a subclass override of showError
 * does not see them.
 */
package com.ixnoto.widgets.core.facebook;

import android.app.Activity;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

abstract public class FacebookAsyncRequestListener implements
		com.facebook.android.AsyncFacebookRunner.RequestListener {
	/**
	 * May be null; errors are then only logged.
	 */
	Activity activity;

	public FacebookAsyncRequestListener(final Activity act) {
		this.activity = act;
	}

	@Override
	public void onFacebookError(com.facebook.android.FacebookError e, final Object state) {
		showError("Facebook Error:" + e.getMessage(), state);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e,
			final Object state) {
		showError("Resource not found:" + e.getMessage(), state);
	}

	@Override
	public void onIOException(IOException e, final Object state) {
		showError("Network Error:" + e.getMessage(), state);
	}

	@Override
	public void onComplete(final String result, final Object state) {
		JSONObject jsonObj;
		try {
			jsonObj = com.facebook.android.Util.parseJson(result);
			onSuccess(jsonObj, state);

		} catch (JSONException e) {
			Log.e("FacebookAsyncRequestListener", "JSON Error:" + e.getMessage());
			if (activity != null) {
				activity.runOnUiThread(new ToastRunnable(activity,
						"JSON Error: " + e.getMessage()));
			}

		} catch (com.facebook.android.FacebookError e) {
			Log.e("FacebookAsyncRequestListener", "Facebook Error:"
					+ e.getMessage());
			if (activity != null) {
				activity.runOnUiThread(new ToastRunnable(activity,
						"Facebook Error: " + e.getMessage()));
			}
		}
	}

	@Override
	public void onMalformedURLException(MalformedURLException e,
			final Object state) {
		showError("Invalid URL:" + e.getMessage(), state);
	}

	/**
	 * Called only after the response parsed into a JSON object without a Facebook error; state is
	 * the value that travelled with the request.
	 */
	abstract public void onSuccess(JSONObject js, final Object state);

	public void showError(final String errorText, final Object state) {
		Log.e("FacebookAsyncRequestListener", errorText);
		if (activity != null) {
			activity.runOnUiThread(new ToastRunnable(activity, errorText));
		}
	}
}
