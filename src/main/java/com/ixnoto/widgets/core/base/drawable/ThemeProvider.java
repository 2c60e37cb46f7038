/*
 * Base for widget themes. It resolves a core resource to the resource with the same name and type
 * in the theme package, and falls back to the core app's own resources when the theme lacks it.
 * Lookups funnel through resolveResourceId and findIdentifier, which subclasses override to change
 * where ids come from. Subclasses apply the theme to a widget's RemoteViews, using applyAlpha or
 * applyAlphaFilter for transparency.
 */
package com.ixnoto.widgets.core.base.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;

public abstract class ThemeProvider {
	/**
	 * Theme resources searched by findIdentifier; subclasses may replace them in their
	 * constructor.
	 */
	protected Resources resources;
	protected Context context;
	protected String packageName;
	
	public ThemeProvider(Context context, String packageName, Resources resources) {
		this.context = context;
		this.packageName = packageName;
		this.resources = resources;
	}
	
	public int resolveResourceId(String type, int resourceId) {
		// Maps by entry name: the core drawable button_refresh becomes the theme's drawable
		// button_refresh, or 0 when the theme has none.
		String name = context.getResources().getResourceEntryName(resourceId);
		return findIdentifier(type, name);
	}
	
	public abstract void applyTheme(int appWidgetId, RemoteViews views);

	@SuppressWarnings("deprecation")
	protected void applyAlpha(RemoteViews views,int resId, int val) throws
			NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		int calcAlpha = val;
		// Values above 0xFF are clamped to 0xFF; smaller values pass unchanged.
		if (val > 0xFF) {
			calcAlpha = 0xFF;
		}

		// After Eclair MR1 the view's setAlpha is called through RemoteViews. Older releases reach
		// setDrawableParameters by reflection, so a missing method surfaces as one of the declared
		// exceptions.
		if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			views.setInt(resId, "setAlpha", calcAlpha);
		} else {
			java.lang.reflect.Method setDrawableParameters = RemoteViews.class
					.getMethod("setDrawableParameters", Integer.TYPE,
							Boolean.TYPE, Integer.TYPE, Integer.TYPE,
							PorterDuff.Mode.class, Integer.TYPE);
			setDrawableParameters.invoke(views, resId, false, calcAlpha, -1,
					null, -1);
		}
	}

	@SuppressWarnings("deprecation")
	protected void applyAlphaFilter(RemoteViews views, int resId, int val)
			throws NoSuchMethodException,
			IllegalAccessException,
			InvocationTargetException {
		int calcAlpha = val;

		if (val > 0xFF) {
			calcAlpha = 0xFF;
		}
		java.lang.reflect.Method setDrawableParameters = RemoteViews.class
		.getMethod("setDrawableParameters", Integer.TYPE,
				Boolean.TYPE, Integer.TYPE, Integer.TYPE,
				PorterDuff.Mode.class, Integer.TYPE);

		// Matches the reflective branch of applyAlpha except that the boolean argument is true,
		// and reflection is used on every release.
		setDrawableParameters.invoke(views, resId, true,  calcAlpha, -1,  null,      -1);
	}

		
	public abstract void setThemedImage(RemoteViews view, int resourceId, int drawableId);
	public abstract Boolean isDarkTextEnabled();
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getThemePackage() {
		return packageName;
	}
	
	public Resources getResources() {
		return resources;
	}
	
	public Drawable getDrawable(int resourceId) {
		int id = resolveResourceId("drawable", resourceId);
		// 0 means the theme has no drawable of the same name, so the core drawable is returned
		// instead.
		if (id != 0) {
			return resources.getDrawable(id);
		} else {
			return context.getResources().getDrawable(resourceId);
		}
	}
	
	public Uri getResourceUri(String type, int resourceId, boolean alwaysReturn) {
		int id = resolveResourceId(type, resourceId);
		if (id != 0) {
    		return Uri.parse(String.format("android.resource://%s/%d", packageName, id));
    	} else if (alwaysReturn) {
    		return Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), resourceId));
    	} else {
    		return null;
    	}
	}
	
	public Drawable getDrawableByName(String name) {
		Drawable result = null;
		// Looks in the theme first, then in the core package under the same name; returns null if
		// neither has it.
		int resourceId = findIdentifier("drawable", name);
		if (resourceId != 0) {
			result = resources.getDrawable(resourceId);
		} else {
			Resources coreResources = context.getResources();
			if (coreResources != null) {
				int id = coreResources.getIdentifier(name, "drawable", context.getPackageName());
				if (id != 0) {
					return coreResources.getDrawable(id);
				}
			}
		}
		
		return result;
	}
	
	public String getString(String identifier) {
		int id = findIdentifier("string", identifier);
		if (id != 0) {
			return resources.getString(id);
		} else {
			return null;
		}
	}
	
	public int getColor(String identifier, int defaultValue) {
		// findColor returns null when the colour is absent, so defaultValue applies.
		Integer result = findColor(identifier);		
		return result != null ? result.intValue() : defaultValue;
	}
	
	public boolean getBoolean(String identifier, boolean defaultValue) {
		int id = findIdentifier("bool", identifier);
		if (id != 0) {
			return resources.getBoolean(id);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Unlike getBoolean, this returns null when the theme defines no such value, so callers can
	 * tell unset from false.
	 */
	public Boolean findBoolean(String identifier) {
		int id = findIdentifier("bool", identifier);
		if (id != 0) {
			return resources.getBoolean(id);
		} else {
			return null;
		}
	}
	
	public Integer findColor(String identifier) {
		int id = findIdentifier("color", identifier);
		if (id != 0) {
			return resources.getColor(id);
		} else {
			return null;
		}
	}
	
	public int findIdentifier(String type, String identifier) {
		// The theme-side lookups in this class end here, so overriding this method redirects them.
		return resources.getIdentifier(identifier, type, packageName);
	}
}
