package com.ixnoto.widgets.core.base.common;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class WidgetIdUtils {

	/**
	 * Method to return the widget IDs held in the bundle. If there is no ID
	 * array then the single widget ID extra is used instead.
	 * 
	 * @param context
	 *            The application context.
	 * @param bundle
	 *            The source bundle.
	 * @return The widget IDs or NULL.
	 */
	public static int[] getWidgetIdsFromBundle(Context context, Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		// An ID array takes precedence over the single-ID extra.
		int[] appWidgetIds = bundle.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if (appWidgetIds == null) {
			int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// An invalid single ID results in null rather than an empty array.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				appWidgetIds = new int[] { appWidgetId };
			}
		}
		return appWidgetIds;
	}

	/**
	 * Method to return all widgets managed by the given classes.
	 * 
	 * @param context
	 *            The application context.
	 * @param classes
	 *            One or more classes to extract.
	 * @return One or more widget IDs.
	 */
	public static int[] getAllWidgetIds(Context context, Class... classes) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		if (appWidgetManager != null) {
			List<int[]> allIds = new ArrayList<int[]>();
			// IDs are gathered per provider class first, so the total is known before the result
			// is allocated.
			for (int i = 0; i < classes.length; i++) {
				int[] widgetIds = appWidgetManager
						.getAppWidgetIds(new ComponentName(context, classes[i]));
				allIds.add(widgetIds);
			}
			int totalLength = 0;
			for (int[] ids : allIds) {
				// Providers with no IDs are skipped. The result keeps the order of the classes
				// passed in.
				if (ids != null) {
					totalLength += ids.length;
				}
			}
			int i = 0;
			int[] widgetIds = new int[totalLength];
			for (int[] ids : allIds) {
				if (ids != null) {
					for (int id : ids) {
						widgetIds[i++] = id;
					}
				}
			}
			return widgetIds;
		}
		return null;
	}
}
