/*
 * Background task that runs WidgetCatalog.applyInitialStates off the main thread for the context
 * it is given. After that, on the main thread, it writes the REDUNDANT_APPWIDGETS_CLEARED
 * preference. Application starts it once per process, only when a cleanup is pending.
 */
package com.ixnoto.widgets.core.main;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

class RedundantWidgetsCleanupTask extends AsyncTask {
	WidgetCatalog widgetCatalog;

	public RedundantWidgetsCleanupTask(WidgetCatalog widgetCatalog) {
		super();
		this.widgetCatalog = widgetCatalog;
	}

	/**
	 * Only the first context is used; an empty array throws before any work is done.
	 */
	protected Context cleanRedundantWidgets(Context... context) {
		widgetCatalog.applyInitialStates(context[0]);
		return context[0];
	}

	protected void markCleared(Context ctx) {
		PreferenceStore.putBoolean(ctx, 0, "REDUNDANT_APPWIDGETS_CLEARED", true);
		PreferenceStore.commit();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast succeeds because Application passes a Context[] through execute's varargs, so
		// the array itself arrives as params.
		return cleanRedundantWidgets((Context[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// The flag is written only after the background work returns. If that work throws,
		// onPostExecute does not run and the flag stays unset.
		markCleared((Context) result);
	}
}
