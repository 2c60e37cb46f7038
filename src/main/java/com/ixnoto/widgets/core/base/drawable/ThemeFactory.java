/*
 * Picks the ThemeProvider for a widget from its ThemeSelector preference, which holds either a
 * built-in palette number or a theme package name. An installed package reports an API version
 * through its resources. Version 2 or more with a base_widget_frame layout gives
 * ThemeProviderExternal, and version 1 on Froyo or later gives ThemeProviderLegacy. Every other
 * case gives ThemeProviderInternal.
 */
package com.ixnoto.widgets.core.base.drawable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public abstract class ThemeFactory {
	/**
	 * Returns 0 when there are no theme resources, 1 when the package lacks a readable
	 * THEME_API_VERSTION integer, and otherwise that value.
	 */
	private static int getApiVersion(String resourcePackage, Resources resources) {
		if (resources != null) {
			int id = resources.getIdentifier("THEME_API_VERSTION", "integer", resourcePackage);
			if (id != 0) {
				try {
					return resources.getInteger(id);
				} catch (Resources.NotFoundException e) {
				}
			}

			return 1;
		} else {
			return 0;
		}
	}

	public static ThemeProvider createThemeForWidget(Context ctx, int appWidgetId) {
		String themePackage = PreferenceStore.getString(ctx, appWidgetId, "ThemeSelector-%d", "0");
		return createThemeForPackage(ctx, themePackage);
	}

	public static ThemeProvider createThemeForPackage(Context ctx, String themePackage) {
		int version;

		Resources resources = getThemeResources(ctx, themePackage); 
		version = getApiVersion(themePackage, resources);


		// A version of 2 or more implies non-null resources, since null resources give 0. A
		// version-2 package without base_widget_frame falls through to the internal theme.
		if (version >= 2) {
			ThemeProvider result = null;
			if (resources.getIdentifier("base_widget_frame", "layout", themePackage) != 0) { 
				result = new ThemeProviderExternal(ctx, themePackage, resources);
			} 

			if (result != null) {
				return result;
			}
		}

		if (version == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				return new ThemeProviderLegacy(ctx, themePackage, resources);
			}
		}

		return new ThemeProviderInternal(ctx, themePackage, resources);
	}
	
	public static Resources getThemeResources(Context ctx, String packageName) {
		if (packageName == null || packageName.equals("")) {
			return null;
		}
	
		try {
			// Numeric selectors such as "0" or "3" are built-in palettes and get no resources.
			// Only non-numeric strings are looked up as packages, and an uninstalled package also
			// gives null.
			Integer.parseInt(packageName);
		} catch (NumberFormatException e) {
			try {
				Context themeContext = ctx.createPackageContext(packageName, 0);
				return themeContext.getResources();
			} catch (PackageManager.NameNotFoundException e1) {
			}
		}
	
		return null;
	}
}
