/*
 * Widget provider for a scrolling list of Twitter posts. buildIntent takes the base class's
 * scroll-start intent and adds query extras (per-instance content URI, provider projection,
 * newest-first order) and layout extras (item layout plus per-view ids, types, columns, fonts and
 * colors) that describe how list rows bind to provider data. buildIntentForUri builds the close
 * intent for the same URI. onEnabled schedules periodic reloads from stored interval settings, and
 * onDisabled cancels them.
 */
package com.ixnoto.widgets.core.twitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class TwitterWidget extends PagedWidgetBase {
	@Override
	protected Class getWidgetClass() {
		return TwitterUpdateService.class;
	}
	
    /**
     * Selection and its arguments stay null, so every row under the instance URI is returned,
     * newest first by the TIME column.
     */
    static protected void putQueryExtras(Context context, int instanceId, Intent buildIntent, String uri) {
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = PostColumn.TIME.toString() + " DESC";
		
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", uri);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", TwitterContentProvider.projection);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
    }
    
    static protected void putLayoutExtras(Context context, int instanceId, Intent buildIntent) {
    	// The seven arrays are parallel: slot i describes one view of the item layout by id, type,
    	// source cursor column, clickability, default resource, font size and color, so all must
    	// keep the same length and order.
    	int viewId[] = new int[7];
		int viewType[] = new int[7];
		int cursorColumnIndex[] = new int[7];
		boolean clickable[] = new boolean[7];
		int defaultResources[] = new int[7];
		int fontSizes[] = new int[7];
		int fontColors[] = new int[7];

		// base layout
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", PostColumn._ID.ordinal());
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
		
		// item layout based on widget settings
		boolean darkText = PreferenceStore.getBoolean(context, instanceId, "ThemeDarkText-%d", false);
		boolean textShadow = PreferenceStore.getBoolean(context, instanceId, "ThemeTextShadow-%d", false);

		// Dark text picks the light layouts, and the _ns layouts are used without shadow; for
		// example, dark text without shadow gives twitter_list_item_light_ns.
		if (darkText && textShadow)
			buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.twitter_list_item_light);
		else if (darkText)
			buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.twitter_list_item_light_ns);
		else if (textShadow)
			buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.twitter_list_item);
		else
			buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.twitter_list_item_ns);

		// font color
		ThemeProvider theme = ThemeFactory.createThemeForWidget(context, instanceId);
		// Falls back to the theme's text_color, then to transparent, when the instance has no
		// stored color.
		int entryTextColor = PreferenceStore.getInt(context, instanceId, "ThemeTextColor-%d", theme.getColor("text_color", Color.TRANSPARENT));

		int divider = R.drawable.divider_horizontal_bright;
		
		// Both the allow check and support level 1 are required.
		boolean scrollingSupported = WidgetBase.isScrollAllowed(context, instanceId) &&
			(WidgetBase.getScrollSupport(context, instanceId) == 1);
		
		// Base sizes 14 and 12 are scaled and rounded: factor 1.25 gives (int)(17.5+0.5)=18 for
		// the header and 15 for the rest.
		float scaleFactor = TextStyleUtils.getTextScale(context, instanceId, "TextSizeFactor-%d");
		
		// populate view arrays
		cursorColumnIndex[0] = PostColumn.FROM_PIC.ordinal();
		// The picture slot is always clickable and has no font, so its fontColors entry keeps the
		// array default of 0.
		viewType[0] = 103;
		viewId[0] = R.id.twitter_from_pic;
		clickable[0] = true;
		defaultResources[0] = 0;
		fontSizes[0] = 0;

		cursorColumnIndex[1] = PostColumn.SENDER_NAME.ordinal();
		viewType[1] = 100;
		// Each text slot switches its type from 100 to 104 and becomes clickable only when
		// scrolling is supported.
		if (scrollingSupported) viewType[1] = 104;
		viewId[1] = R.id.twitter_item_header;
		clickable[1] = scrollingSupported;
		defaultResources[1] = R.string.empty;
		fontSizes[1] = (int)(14 * scaleFactor + 0.5);
		fontColors[1] = entryTextColor;

		cursorColumnIndex[2] = PostColumn.SOURCE.ordinal();
		viewType[2] = 100;
		if (scrollingSupported) viewType[2] = 104;
		viewId[2] = R.id.twitter_item_source;
		clickable[2] = scrollingSupported;
		defaultResources[2] = R.string.empty;
		fontSizes[2] = (int)(12 * scaleFactor + 0.5);
		fontColors[2] = entryTextColor;

		cursorColumnIndex[3] = PostColumn.MESSAGE.ordinal();
		viewType[3] = 100;
		if (scrollingSupported) viewType[3] = 104;
		viewId[3] = R.id.twitter_item_message;
		clickable[3] = scrollingSupported;
		defaultResources[3] = R.string.empty;
		fontSizes[3] = (int)(12 * scaleFactor + 0.5);
		fontColors[3] = entryTextColor;

		cursorColumnIndex[4] = PostColumn.TIME.ordinal();
		viewType[4] = 100;
		if (scrollingSupported) viewType[4] = 104;
		viewId[4] = R.id.twitter_update_time;
		clickable[4] = scrollingSupported;
		defaultResources[4] = R.string.empty;
		fontSizes[4] = (int)(12 * scaleFactor + 0.5);
		fontColors[4] = entryTextColor;

		cursorColumnIndex[5] = PostColumn.BACKGROUND_URI.ordinal();
		viewType[5] = 103;
		// Background and separator switch their type from 103 to 99 when scrolling is supported;
		// the background stays clickable either way.
		if (scrollingSupported) viewType[5] = 99;
		viewId[5] = R.id.list_item_background;
		clickable[5] = true;
		defaultResources[5] = 0;
		fontSizes[5] = 0;

		cursorColumnIndex[6] = PostColumn.LIST_SEPARATOR_URI.ordinal();
		viewType[6] = 103;
		if (scrollingSupported) viewType[6] = 99;
		viewId[6] = R.id.list_separator;
		clickable[6] = false;
		defaultResources[6] = divider;
		fontSizes[6] = 0;
		
		// attach extras
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewId);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewType);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorColumnIndex);
		buildIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
		// Font sizes and colors travel under this package's own keys, separate from the other
		// extras.
		buildIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSizes);
		buildIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", fontColors);
    }

    
    /**
     * Appends the instance id as an encoded path segment; for example, instance 7 adds /7 to the
     * provider URI.
     */
    public static Uri getContentUri(Context context, int instanceId) {
		// data uri
		return TwitterContentProvider.contentUri.buildUpon().appendEncodedPath(Integer.toString(instanceId)).build();
	}

    public static Intent buildIntent(Context context, int instanceId) {
		// The extras below are added on top of the base scroll-start intent.
		Intent buildIntent = createScrollStartIntent(context, instanceId);

		// add Twitter-specific bundle data
		putQueryExtras(context, instanceId, buildIntent, getContentUri(context, instanceId).toString());
		putLayoutExtras(context, instanceId, buildIntent);

		// unique extra so each built intent differs without changing the data uri
		buildIntent.putExtra("com.ixnoto.widget.unique", SystemClock.elapsedRealtime());

		return buildIntent;
	}

    public static Intent buildIntentForUri(Context context, int instanceId) {
		// Builds the same URI as getContentUri, so the two must stay in step.
		Uri uri = TwitterContentProvider.contentUri.buildUpon().appendEncodedPath(Integer.toString(instanceId)).build();
    	
    	return createScrollCloseIntent(context, instanceId, uri.toString());
    }

	@Override
	public void onDisabled(Context context) {
		// Pending reloads are cancelled before the base class handles the disable.
		cancelReload(context);
		super.onDisabled(context);
	}
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		// Read with instance id 0 rather than a widget's id; the default of 3600000 ms is one
		// hour.
		long updateInterval = PreferenceStore.getLong(context, 0, "TWITTER_UPDATE_INTERVAL", 3600000L);

		// Passed to scheduleReload as its wakeup flag; defaults to true.
		boolean wakeup = PreferenceStore.getBoolean(context, 0, "TWITTER_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);

		scheduleReload(context, updateInterval, wakeup);
	}
}
