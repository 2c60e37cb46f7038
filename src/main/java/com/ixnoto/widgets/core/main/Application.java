/*
 * Application class that holds a lazily created analytics Tracker and, at process start, may
 * launch a one-off background cleanup. The cleanup task starts only when WidgetCatalog reports a
 * supported SDK and that a cleanup is still pending.
 */
package com.ixnoto.widgets.core.main;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class Application extends android.app.Application {
	private Tracker tracker;

	/** The statistics tracker, made on first use. */
	synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		WidgetCatalog widgetCatalog = new WidgetCatalog();
		// Returns early if either check fails, so the task is started only when both pass.
		if (!widgetCatalog.isSupportedSdk()
				|| !widgetCatalog
						.isRedundantCleanupPending(getApplicationContext()))
			return;

		// The application context is passed as the one-element array that the task reads as
		// context[0].
		new RedundantWidgetsCleanupTask(widgetCatalog)
				.execute(new Context[] { getApplicationContext() });
	}
}
