package com.ixnoto.widgets.core.base.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public final class DisplayUtils {

	public static float heightScale = 0;
	public static float widthScale = 0;
	public static float density = 0;

	/**
	 * Method to scale a size for a span. The maximum span size is 4.
	 * 
	 * @param size
	 *            The size to scale.
	 * @param span
	 *            The span to use for the scale.
	 * @return The scaled size.
	 */
	public static int scaleForSpan(int size, int span) {
		// Spans above 4 are capped at full size. For example, size 200 with span 3 gives 150, and
		// span 6 gives 200.
		span = span > 4 ? 4 : span;
		return (int) (size * (span / 4.0f));
	}

	/**
	 * Method to return the value of DIP in pixels.
	 * 
	 * @param context
	 *            The application context.
	 * @param dip
	 *            The DIP value to convert.
	 * @return The value in pixels.
	 */
	public static int dipToPx(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Method to determine if the screen is currently in landscape orientation.
	 * 
	 * @param context
	 *            The application context.
	 * @return TRUE if the phone is in currently in landscape.
	 */
	public static boolean isLandscape(Context context) {
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Method to scale a value according to the device screen width.
	 * 
	 * @param context
	 *            The application context.
	 * @param value
	 *            The value to scale.
	 * @return The scaled value for the screen width.
	 */
	public static int scaleByWidth(Context context, int value) {
		int scaledValue = 0;
		// From API 11 on this is a plain dip conversion. Older devices scale against a 320-pixel
		// portrait width.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			scaledValue = dipToPx(context, value);
		} else {
			// Computed once and cached in a static, so later rotations do not change it.
			if (widthScale == 0) {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// In the non-zero orientation the sides are swapped so the ratio stays
				// portrait-based. For example, a 480-wide portrait display gives 1.5, so 10
				// becomes 15.
				if (display.getOrientation() == Surface.ROTATION_0) {
					widthScale = display.getWidth() / 320F;
				} else {
					widthScale = display.getHeight() / 320F;
				}
			}
			scaledValue = (int) (value * widthScale);
		}
		return scaledValue;
	}

	/**
	 * Method to scale a value according to the device screen height.
	 * 
	 * @param context
	 *            The application context.
	 * @param value
	 *            The value to scale.
	 * @return The scaled value for the screen height.
	 */
	public static int scaleByHeight(Context context, int value) {
		int scaledValue = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			scaledValue = dipToPx(context, value);
		} else {
			if (heightScale == 0) {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if (display.getOrientation() == Surface.ROTATION_0) {
					// Same scheme against a 480-pixel portrait height. For example, 800 gives
					// about 1.667.
					heightScale = display.getHeight() / 480F;
				} else {
					heightScale = display.getWidth() / 480F;
				}
			}
			scaledValue = (int) (value * heightScale);
		}
		return scaledValue;
	}

	/**
	 * Method to return the DIP value for the given number of pixels.
	 * 
	 * @param context
	 *            The application context.
	 * @param px
	 *            The number of pixels to convert.
	 * @return The corresponding value in DIP.
	 */
	public static int pxToDip(Context context, int px) {
		// Density is cached after the first call.
		if (density == 0) {
			density = context.getResources().getDisplayMetrics().density;
		}
		// Adding 0.5 rounds to the nearest dip. For example, 150 px at density 1.5 gives 100.
		return (int) (px / density + 0.5f);
	}

	/**
	 * Method to get the current widget layout parameters. The height and width
	 * values are taken to be the actual span size of the widget, and not pixel
	 * values.
	 * 
	 * @param context
	 *            The application context.
	 * @param appWidgetId
	 *            The widget ID to use.
	 * @return The layout parameters for the current widget.
	 */
	public static ViewGroup.LayoutParams getWidgetLayoutParams(Context context, int appWidgetId) {
		int spanX = PreferenceStore.getInt(context, appWidgetId, "SpanX-%d", 0);
		int spanY = PreferenceStore.getInt(context, appWidgetId, "SpanY-%d", 0);
		// A missing stored span falls back to the provider's minimum size. If the widget is
		// unknown, the fallback is 4 by 4.
		if (spanX == 0 || spanY == 0) {
			AppWidgetProviderInfo info = AppWidgetManager.getInstance(context)
					.getAppWidgetInfo(appWidgetId);
			if (info == null) {
				spanX = 4;
				spanY = 4;
			} else {
				// Converts the minimum size in dip to cells of 74 dip. For example, 294 dip gives
				// (294 + 2) / 74 = 4.
				spanX = (pxToDip(context, info.minWidth) + 2) / 74;
				spanY = (pxToDip(context, info.minHeight) + 2) / 74;
			}
		}
		// Width and height here hold span counts, not pixels.
		return new ViewGroup.LayoutParams(spanX, spanY);
	}
}
