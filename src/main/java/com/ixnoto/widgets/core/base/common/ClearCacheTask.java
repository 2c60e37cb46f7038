/*
 * Background task that empties directories under external storage and then shows a toast naming
 * the directory. doInBackground passes its string arguments to deleteFiles on a worker thread, and
 * onPostExecute calls showResult on the main thread.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

class ClearCacheTask extends AsyncTask {

	private final Context context;
	private final String directoryName;

	ClearCacheTask(Context context, String directoryName) {
		this.context = context;
		this.directoryName = directoryName;
	}

	protected Void deleteFiles(String... paths) {
		// When storage is not mounted nothing is deleted, yet the toast still appears.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			for (String path : paths) {
				File cacheDir = new File(Environment
						.getExternalStorageDirectory(), path);
				File[] contents = cacheDir.listFiles();
				// listFiles gives null for a missing directory; deleting a nonempty subdirectory
				// fails, so such subdirectories remain.
				if (contents != null) {
					for (File f : contents) {
						f.delete();
					}
				}
			}
		}
		return null;
	}

	protected void showResult(Void result) {
		Toast.makeText(
				context, "Cache cleared (" + directoryName + ")", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected Object doInBackground(Object... params) {
		return deleteFiles((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Void) result);
	}
}
