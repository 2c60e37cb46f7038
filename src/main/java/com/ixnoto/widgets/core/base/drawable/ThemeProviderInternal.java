/*
 * Built-in theme drawn from the app's own resources, with five palettes chosen by a number from 0
 * to 4. getPalette maps that number to header, footer, background and shadow resources. applyTheme
 * sets those resources on the widget views, and getDrawable substitutes them for the default ones.
 * Resource ids are never remapped, and URIs point only at the core package.
 */
package com.ixnoto.widgets.core.base.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.lang.reflect.InvocationTargetException;

public class ThemeProviderInternal extends ThemeProvider {
	/**
	 * Palette number, kept within 0..4 by the constructor.
	 */
	protected int themeIndex;
	
	public ThemeProviderInternal(Context context, String packageName, Resources resources) {
		super(context, packageName, resources);
		// The given package and resources are replaced with the app's own, so inherited lookups
		// search the core package.
		this.packageName = context.getPackageName();
		this.resources = context.getResources();
		
		themeIndex = 0;
		try {
			// Selector "3" gives palette 3, while "7", "-1" or a non-numeric package name give 0.
			themeIndex = Integer.parseInt(packageName);
			if (themeIndex < 0 || themeIndex > 4) {
				themeIndex = 0;
			}
		} catch (NumberFormatException ex) {
		}
	}
	
	/**
	 * Builds a new palette on each call. Any id other than 1 to 4 gets the default set, so 0 maps
	 * there.
	 */
	private ThemePalette getPalette(int paletteId) {
		ThemePalette result = new ThemePalette();
		switch (paletteId) {
		case 1:
			result.headerImage  = R.drawable.widget_header_bg_white;
			result.footerImage  = R.drawable.widget_footer_bg_white;
			result.background   = R.drawable.widget_background_white;
			result.headerShadow = R.drawable.widget_header_shadow;
			break;

		case 2:
			result.headerImage  = R.drawable.widget_header_bg_full_black;
			result.footerImage  = R.drawable.widget_footer_bg_full_black;
			// Some palettes use color resources for the background and shadow instead of
			// drawables.
			result.background   = R.color.black;
			result.headerShadow = R.color.transparent;
			break;

		case 3:
			result.headerImage = R.drawable.widget_header_bg_blue;
			result.footerImage = R.drawable.widget_footer_bg_blue;
			result.background = R.color.extra_lt_gray;
			result.headerShadow = R.drawable.widget_header_shadow_white;
			break;

		case 4:
			result.headerImage  = R.drawable.widget_header_bg_simplebw;
			result.footerImage  = R.drawable.widget_footer_bg_simplebw;
			result.background   = R.color.white;
			result.headerShadow = R.color.transparent;
			break;

		default:
			result.headerImage = R.drawable.widget_header_bg_default;
			result.footerImage = R.drawable.widget_footer_bg_default;
			result.background  = R.color.default_background;
			result.headerShadow = R.drawable.widget_header_shadow;
			break;
		}
		
		return result;
	}
	
	@Override
	public int resolveResourceId(String type, int resourceId) {
		// Ids already belong to the core resources, so no mapping is needed.
		return resourceId; 		
	}
	
	@Override
	public Drawable getDrawable(int resourceId) {
		// Default frame ids are swapped for the active palette's ids; for example, palette 2 turns
		// the default header into the full-black header. Other ids pass through unchanged.
		if (resourceId == R.drawable.widget_header_bg_default) {
			resourceId = getPalette(themeIndex).headerImage;
		} else if (resourceId == R.drawable.widget_footer_bg_default) {
			resourceId = getPalette(themeIndex).footerImage;
		} else if (resourceId == R.drawable.widget_background_default) {
			resourceId = getPalette(themeIndex).background;
		} else if (resourceId == R.drawable.widget_header_shadow) {
			resourceId = getPalette(themeIndex).headerShadow;
		}
		
		return super.getDrawable(resourceId);
	}
	
	@Override
	public Uri getResourceUri(String type, int resourceId, boolean alwaysReturn) {
		// Never returns a theme URI; without alwaysReturn the result is null.
		if (alwaysReturn) {
    		return Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), resourceId));
    	} else {
    		return null;
    	}
	}
	
	@Override
	public void applyTheme(int appWidgetId, RemoteViews views) {
		// Only palette 1 overrides the header text color.
		if (themeIndex == 1) {
			views.setTextColor(R.id.header_text, 0xff888888);
		}
		
		ThemePalette palette = getPalette(themeIndex);
		views.setImageViewResource(R.id.widget_header_image, palette.headerImage);
		views.setImageViewResource(R.id.widget_footer_image, palette.footerImage);
		views.setImageViewResource(R.id.widget_background, palette.background);
		views.setImageViewResource(R.id.widget_header_shadow, palette.headerShadow);
		
		// Transparency defaults to 0xFF, fully opaque.
		int alpha = PreferenceStore.getInt(context, appWidgetId, "ThemeTransparency-%d", 0xFF);
		
		// If alpha cannot be applied, the errors are ignored and the images already set stay in
		// place.
		try {
			applyAlpha(views, R.id.widget_background, alpha);
			applyAlpha(views, R.id.widget_header_image, alpha);
			applyAlpha(views, R.id.widget_footer_image, alpha);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public void setThemedImage(RemoteViews view, int resourceId, int drawableId) {
		view.setImageViewResource(resourceId, drawableId);
	}

	@Override
	public Boolean isDarkTextEnabled() {
		// Palettes 3 and 4 use dark text. The null return is reached only if themeIndex is changed
		// to a value outside 0..4 after construction.
		switch (themeIndex) {
		case 0:
		case 1:
		case 2:
			return false;
			
		case 3:
		case 4:	
			return true;
		}
		
		return null;
	}	
}
