/*
 * Theme from a package reporting API version 1. Layouts and view ids stay the core app's, while
 * drawables, colors, strings and booleans come from the theme package by name. Theme images are
 * set on RemoteViews as android.resource URIs naming the theme package.
 */
package com.ixnoto.widgets.core.base.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.lang.reflect.InvocationTargetException;

public class ThemeProviderLegacy extends ThemeProvider {
	public ThemeProviderLegacy(Context context, String packageName, Resources resources) {
		super(context, packageName, resources);
	}
	
	@Override
	public int resolveResourceId(String type, int resourceId) {
		// Layout and view ids are never remapped; other types go through the name lookup in the
		// theme package.
		if (type.equals("id") || type.equals("layout")) {
			// return core ids
			return resourceId;
		} else {
			return super.resolveResourceId(type, resourceId);
		}
	}
	
	@Override
	public int findIdentifier(String type, String identifier) {
		if (type.equals("id") || type.equals("layout")) {
			// Id and layout lookups by name search the core package.
			return context.getResources().getIdentifier(identifier, type, context.getPackageName());
		} else {
			return super.findIdentifier(type, identifier);		
		}
	}
	
	@Override
	public String getPackageName() {
		// Reports the core package, where the ids and layouts are looked up, while getThemePackage
		// still reports the theme package.
		return context.getPackageName();
	}
	
	@Override
	public void applyTheme(int appWidgetId, RemoteViews views) {
		// Each default frame drawable is replaced by the theme's same-named drawable when the
		// theme has one.
		setThemedImage(views, R.id.widget_header_image, R.drawable.widget_header_bg_default);
		setThemedImage(views, R.id.widget_footer_image, R.drawable.widget_footer_bg_default);
		setThemedImage(views, R.id.widget_background, R.drawable.widget_background_default);
		setThemedImage(views, R.id.widget_header_shadow, R.drawable.widget_header_shadow);
		
		// Transparency defaults to 0xFF, and reflection failures below are ignored.
		int alpha = PreferenceStore.getInt(context, appWidgetId, "ThemeTransparency-%d", 0xFF);
		
		try {
			applyAlpha(views, R.id.widget_background, alpha);
			applyAlpha(views, R.id.widget_header_image, alpha);
			applyAlpha(views, R.id.widget_footer_image, alpha);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public String getThemePackage() {
		return packageName;
	}
	
	@Override
	public Boolean isDarkTextEnabled() {
		return findBoolean("use_dark_text");
	}

	@Override
	public void setThemedImage(RemoteViews view, int resourceId, int drawableId) {
		int id = resolveResourceId("drawable", drawableId);
		// Theme drawables are referenced by URI with the theme package. ThemeFactory creates this
		// class only from Froyo on, so it never leads to the resource-id branch. Without a theme
		// drawable, the core drawable id is used.
		if (id != 0)  {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				view.setImageViewUri(resourceId, 
						Uri.parse(String.format("android.resource://%s/%d", packageName, id)));
			} else {
				view.setImageViewResource(resourceId, drawableId);
			}
		} else {
			view.setImageViewResource(resourceId, drawableId);
		}
	}
	

}
