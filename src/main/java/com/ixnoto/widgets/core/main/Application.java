package com.ixnoto.widgets.core.main;

import android.content.Context;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// Cleanup starts only on a supported SDK and only while it is still reported pending.
		WidgetCatalog widgetSizeManager = new WidgetCatalog();
		if (!widgetSizeManager.isSupportedSdk()
				|| !widgetSizeManager
						.isRedundantCleanupPending(getApplicationContext()))
			return;

		new RedundantWidgetsCleanupTask(widgetSizeManager)
				.execute(new Context[] { getApplicationContext() });
	}
}
