/*
 * Runnable that shows a long toast with a fixed message when run, so a toast can be queued like
 * any other Runnable.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {

	private final String message;
	private final Context context;

	public ToastRunnable(Context context, String message) {
		this.message = message;
		this.context = context;
	}

	public void run() {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
