/*
 * Theme from a separate package with API version 2 or more that ships a base_widget_frame layout.
 * Both view ids and drawables are resolved by name in the theme package. Images are set by id or
 * by android.resource URI, depending on which package the RemoteViews belong to.
 */
package com.ixnoto.widgets.core.base.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class ThemeProviderExternal extends ThemeProvider {
	public ThemeProviderExternal(Context context, String packageName, Resources resources) {
		super(context, packageName, resources);
	}
	
	@Override
	public void applyTheme(int appWidgetId, RemoteViews views) {
		int alpha = PreferenceStore.getInt(context, appWidgetId, "ThemeTransparency-%d", 0xFF);

		try {
			// These view ids are the theme's same-named ids. Any failure is logged, and the
			// remaining alpha calls are skipped.
			applyAlphaFilter(views, resolveResourceId("id", R.id.widget_background), alpha);
			applyAlphaFilter(views, resolveResourceId("id", R.id.widget_header), alpha);
			applyAlphaFilter(views, resolveResourceId("id", R.id.widget_footer), alpha);
		} catch (Exception e) {
			Log.e("ThemeProviderExternalV2", e.getMessage());
		}
		
    }

	@Override
	public Boolean isDarkTextEnabled() {
		return findBoolean("use_dark_text");		
	}

	@Override
	public void setThemedImage(RemoteViews view, int resourceId, int drawableId) {
		int id = resolveResourceId("drawable", drawableId);
		// Views inflated from the theme package can use theme ids directly. A missing theme
		// drawable is shown by URI from the core package, and only on Froyo or later.
		if (view.getPackage().equals(packageName)) {
			if (id != 0)  {
				view.setImageViewResource(resourceId, id);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					view.setImageViewUri(resourceId, 
							Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), drawableId)));
				}
			}
		} else {
			// Views from another package cannot use theme ids, so the theme drawable is referenced
			// by URI; otherwise the core drawable id is used.
			if (id != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				view.setImageViewUri(resourceId, 
						Uri.parse(String.format("android.resource://%s/%d", packageName, id)));
			} else {
				view.setImageViewResource(resourceId, drawableId);
			}
		}
	}
}
