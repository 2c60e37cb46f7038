package com.ixnoto.widgets.core.facebook;

import android.app.Activity;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

/**
 * Base for request callbacks. Each failure becomes a log line plus a toast posted to the UI
 * thread, and subclasses only handle the parsed success.
 */
abstract public class FacebookAsyncRequestListener implements
		com.a.a.d {
	Activity activity;

	public FacebookAsyncRequestListener(final Activity act) {
		this.activity = act;
	}

	@Override
	public void a(com.a.a.l e, final Object state) {
		showError("Facebook Error:" + e.getMessage(), state);
	}

	@Override
	public void a(FileNotFoundException e,
			final Object state) {
		showError("Resource not found:" + e.getMessage(), state);
	}

	@Override
	public void a(IOException e, final Object state) {
		showError("Network Error:" + e.getMessage(), state);
	}

	/**
	 * Parse failures are reported here and never pass through showError, so overrides of showError
	 * do not run for them.
	 */
	@Override
	public void a(final String result, final Object state) {
		JSONObject jsonObj;
		try {
			jsonObj = com.a.a.o.c(result);
			onSuccess(jsonObj, state);

		} catch (JSONException e) {
			Log.e("FacebookAsyncRequestListener", "JSON Error:" + e.getMessage());
			// With a null activity, errors are only logged.
			if (activity != null) {
				activity.runOnUiThread(new ToastRunnable(activity,
						"JSON Error: " + e.getMessage()));
			}

		} catch (com.a.a.l e) {
			Log.e("FacebookAsyncRequestListener", "Facebook Error:"
					+ e.getMessage());
			if (activity != null) {
				activity.runOnUiThread(new ToastRunnable(activity,
						"Facebook Error: " + e.getMessage()));
			}
		}
	}

	@Override
	public void a(MalformedURLException e,
			final Object state) {
		showError("Invalid URL:" + e.getMessage(), state);
	}

	abstract public void onSuccess(JSONObject js, final Object state);

	public void showError(final String errorText, final Object state) {
		Log.e("FacebookAsyncRequestListener", errorText);
		if (activity != null) {
			activity.runOnUiThread(new ToastRunnable(activity, errorText));
		}
	}
}
