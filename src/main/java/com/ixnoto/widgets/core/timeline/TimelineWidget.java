/*
 * Widget provider for the timeline whose static helpers build the intents a scrollable list host
 * needs. These cover the per-widget content URI, the query extras (full projection, newest first
 * by TIME) and parallel arrays that map cursor columns to item views. Index i of every array
 * describes one binding, so all seven arrays must keep the same length and stay aligned.
 * TimelineUpdateService calls these helpers for its list and refresh intents. Reloads are
 * scheduled when the provider is enabled and cancelled when it is disabled.
 */
package com.ixnoto.widgets.core.timeline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class TimelineWidget extends PagedWidgetBase {

	protected static void putQueryExtras(Context context, int appWidgetId, Intent intent, String uri) {
		// A null selection and null arguments request every row under the widget's URI.
		String[] whereVals = null;
		
		String sortOrder = TimelineColumn.TIME.toString() + " DESC";
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", uri);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", TimelineContentProvider.columns);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String) null);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", whereVals);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
	}

	protected static void putViewLayoutExtras(Context context, int appWidgetId, Intent intent) {
		// There are nineteen bindings; adding one means growing all seven arrays and filling the
		// same new index in each.
		int[] ids = new int[19];
		int[] types = new int[19];
		int[] viewIds = new int[19];
		boolean[] clickable = new boolean[19];
		int[] defaultResource = new int[19];
		int[] fontSize = new int[19];
		int[] fontColors = new int[19];
		
		// The ordinal of _ID is passed as the column index for item action URIs.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", TimelineColumn._ID.ordinal());
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
		
		boolean dark = PreferenceStore.getBoolean(context, appWidgetId, "ThemeDarkText-%d", false);
		boolean shadow = PreferenceStore.getBoolean(context, appWidgetId, "ThemeTextShadow-%d", false);
		// Four layouts cover the dark/shadow combinations; when shadow is off, the _ns variant of
		// each layout is used.
		if (dark && shadow){
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.timeline_list_item_light);
		} else if (dark){
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.timeline_list_item_light_ns);
		} else if (shadow){
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.timeline_list_item);
		} else {
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.timeline_list_item_ns);
		}

		// Scrolling counts only when it is allowed and scroll support reports exactly 1. It then
		// makes most entries clickable, switches text entries from type 100 to 104, and switches
		// the background and separator from type 103 to 99.
		boolean canScroll = WidgetBase.isScrollAllowed(context, appWidgetId) && 
				WidgetBase.getScrollSupport(context, appWidgetId) == 1;
		float factor = TextStyleUtils.getTextScale(context, appWidgetId, "TextSizeFactor-%d");
		
		ThemeProvider themeProvider = ThemeFactory.createThemeForWidget(context, appWidgetId);
		// Theme colours default to 0 when absent, and per-widget preferences override them.
		int defaultLinkColor = themeProvider.getColor("links_color", 0);
		int linkColor = PreferenceStore.getInt(context, appWidgetId, "ThemeLinkColor-%d", defaultLinkColor);
		int defaultTextColor = themeProvider.getColor("text_color", 0);
		int textColor = PreferenceStore.getInt(context, appWidgetId, "ThemeTextColor-%d", defaultTextColor);
		
		ids[0] = TimelineColumn.FROM_PIC.ordinal();
		types[0] = 103;
		viewIds[0] = R.id.timeline_from_pic;
		clickable[0] = true;
		defaultResource[0] = 0;
		fontSize[0] = 0;
		
		ids[1] = TimelineColumn.SOURCE_PIC.ordinal();
		types[1] = 102;
		viewIds[1] = R.id.timeline_source_pic;
		clickable[1] = canScroll;
		defaultResource[1] = 0;
		fontSize[1] = 0;

		ids[2] = TimelineColumn.HEADER.ordinal();
		types[2] = 100;
		if (canScroll) types[2] = 104;
		viewIds[2] = R.id.facebook_item_header;
		clickable[2] = canScroll;
		defaultResource[2] = R.string.empty;
		// Sizes scale from a base point size and round half up. For example, factor 1.25 gives
		// 14*1.25+0.5=18 for the header, and 12*1.25+0.5=15.5, truncated to 15, for the message.
		fontSize[2] = (int) (14 * factor + 0.5); //+0.5 for rounding
		fontColors[2] = textColor;

		ids[3] = TimelineColumn.MESSAGE.ordinal();
		types[3] = 100;
		if (canScroll) types[3] = 104;
		viewIds[3] = R.id.facebook_item_message;
		clickable[3] = canScroll;
		defaultResource[3] = R.string.empty;
		fontSize[3] = (int) (12 * factor + 0.5);
		fontColors[3] = textColor;
		
		ids[4] = TimelineColumn.LINK_PIC.ordinal();
		types[4] = 103;
		viewIds[4] = R.id.facebook_link_pic;
		clickable[4] = canScroll;
		defaultResource[4] = 0;
		fontSize[4] = 0;
		
		ids[5] = TimelineColumn.LINK_NAME.ordinal();
		types[5] = 100;
		if (canScroll) types[5] = 104;
		viewIds[5] = R.id.facebook_link_name;
		clickable[5] = canScroll;
		defaultResource[5] = R.string.empty;
		fontSize[5] = (int) (12 * factor + 0.5);
		fontColors[5] = textColor;

		// LINK_VISIBILITY is bound three times, to the link name, caption and description views,
		// so one column value controls all three.
		ids[6] = TimelineColumn.LINK_VISIBILITY.ordinal();
		types[6] = 903;
		viewIds[6] = R.id.facebook_link_name;
		clickable[6] = false;
		defaultResource[6] = 0;
		fontSize[6] = 0;
		
		ids[7] = TimelineColumn.LINK_CAPTION.ordinal();
		types[7] = 100;
		if (canScroll) types[7] = 104;
		viewIds[7] = R.id.facebook_link_caption;
		clickable[7] = canScroll;
		defaultResource[7] = R.string.empty;
		fontSize[7] = (int) (8 * factor + 0.5);
		fontColors[7] = textColor;

		ids[8] = TimelineColumn.LINK_VISIBILITY.ordinal();
		types[8] = 903;
		viewIds[8] = R.id.facebook_link_caption;
		clickable[8] = false;
		defaultResource[8] = 0;
		fontSize[8] = 0;
		
		ids[9] = TimelineColumn.LINK_DESCRIPTION.ordinal();
		types[9] = 100;
		if (canScroll) types[9] = 104;
		viewIds[9] = R.id.facebook_link_description;
		clickable[9] = canScroll;
		defaultResource[9] = R.string.empty;
		fontSize[9] = (int) (12 * factor + 0.5);
		fontColors[9] = textColor;

		ids[10] = TimelineColumn.LINK_VISIBILITY.ordinal();
		types[10] = 903;
		viewIds[10] = R.id.facebook_link_description;
		clickable[10] = false;
		defaultResource[10] = 0;
		fontSize[10] = 0;
		
		ids[11] = TimelineColumn.TYPE_ICON.ordinal();
		types[11] = 103;
		viewIds[11] = R.id.facebook_type_icon;
		clickable[11] = canScroll;
		defaultResource[11] = 0;
		fontSize[11] = 0;
		
		ids[12] = TimelineColumn.TIME.ordinal();
		types[12] = 100;
		if (canScroll) types[12] = 104;
		viewIds[12] = R.id.facebook_update_time;
		clickable[12] = canScroll;
		defaultResource[12] = R.string.empty;
		fontSize[12] = (int) (12 * factor + 0.5);
		fontColors[12] = textColor;

		ids[13] = TimelineColumn.COMMENTS_ICON.ordinal();
		types[13] = 102;
		viewIds[13] = R.id.facebook_comments_icon;
		clickable[13] = canScroll;
		defaultResource[13] = 0;
		fontSize[13] = 0;
		
		ids[14] = TimelineColumn.COMMENTS.ordinal();
		types[14] = 100;
		if (canScroll) types[14] = 104;
		viewIds[14] = R.id.facebook_comments;
		clickable[14] = canScroll;
		defaultResource[14] = R.string.empty;
		fontSize[14] = (int) (12 * factor + 0.5);
		// The comment and like counts use the link colour, other text uses the text colour, and
		// non-text entries keep colour 0.
		fontColors[14] = linkColor;

		ids[15] = TimelineColumn.LIKES_ICON.ordinal();
		types[15] = 102;
		viewIds[15] = R.id.facebook_like_icon;
		clickable[15] = canScroll;
		defaultResource[15] = 0;
		fontSize[15] = 0;
		
		ids[16] = TimelineColumn.LIKES.ordinal();
		types[16] = 100;
		if (canScroll) types[16] = 104;
		viewIds[16] = R.id.facebook_likes;
		clickable[16] = canScroll;
		defaultResource[16] = R.string.empty;
		fontSize[16] = (int) (12 * factor + 0.5);
		fontColors[16] = linkColor;
		
		ids[17] = TimelineColumn.BACKGROUND_URI.ordinal();
		types[17] = 103;
		if (canScroll) types[17] = 99;
		viewIds[17] = R.id.list_item_background;
		// The background stays clickable even without scrolling, as the sender picture does. The
		// separator is never clickable and falls back to a divider drawable.
		clickable[17] = true;
		defaultResource[17] = 0;
		fontSize[17] = 0;
		
		ids[18] = TimelineColumn.LIST_SEPARATOR_URI.ordinal();
		types[18] = 103;
		if (canScroll) types[18] = 99;
		viewIds[18] = R.id.list_separator;
		clickable[18] = false;
		defaultResource[18] = R.drawable.divider_horizontal_bright;
		fontSize[18] = 0;
		
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", types);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", ids);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResource);
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSize);
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", fontColors);
	}
	
	public static Uri buildContentUri(Context context, int appWidgetId) {
		// Appends the widget id as a path segment, so widget 42 gets the provider's content URI
		// plus /42 and queries only its own rows.
		return TimelineContentProvider.contentUri.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
	}
	
	public static Intent createWidgetIntent(Context context, int appWidgetId) {
		Intent intent = PagedWidgetBase.createScrollStartIntent(context, appWidgetId);

		putQueryExtras(context, appWidgetId, intent, buildContentUri(context, appWidgetId).toString());
		putViewLayoutExtras(context, appWidgetId, intent);
		
		// A fresh elapsed-time value gives each created intent a distinct extra.
		intent.putExtra("com.ixnoto.widget.unique", SystemClock.elapsedRealtime());
		return intent;
	}
	
	public static Intent createPagedIntent(Context context, int appWidgetId){
		// Builds the same per-widget URI as buildContentUri, so the close intent names the same
		// data the list opened.
		String widgetUri = TimelineContentProvider.contentUri.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build().toString();
		return PagedWidgetBase.createScrollCloseIntent(context, appWidgetId, widgetUri);
	}

	@Override
	protected Class getWidgetClass() {
		return TimelineUpdateService.class;
	}
	
	@Override
	public void onDisabled(Context context) {
		// Pending reloads are cancelled before the base class disables the provider.
		cancelReload(context);
		super.onDisabled(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Uses the same global settings and one-hour default that TimelineUpdateService reads when
		// it reschedules.
		long updateInterval = PreferenceStore.getLong(context, 0, "TIMELINE_UPDATE_INTERVAL", 3600000L);
		boolean waitUntilAwake = PreferenceStore.getBoolean(context, 0, "TIMELINE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
		scheduleReload(context, updateInterval, waitUntilAwake);
	}
}
