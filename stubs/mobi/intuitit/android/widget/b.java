/*
 * Stand-in for the scrollable-widget launcher API's image manager (obfuscated as b), the type of
 * WidgetStaticAdapter.resourceResolver: the members it calls.
 */
package mobi.intuitit.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface b {

	/** The image for resource resId of the widget, or null. */
	Drawable a(Context context, int appWidgetId, int resId);

	/** Drops the images cached for the widget. */
	void a(Context context, int appWidgetId);
}
