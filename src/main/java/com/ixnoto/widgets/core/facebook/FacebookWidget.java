/*
 * Connects the Facebook widget family to FacebookUpdateService and builds the intents a list host
 * uses to show each widget's feed. onEnabled schedules the periodic reload and onDisabled cancels
 * it, both with global settings stored under widget id 0. buildUpdateIntent combines a
 * scroll-start intent with query extras (the widget's own content URI, the provider projection,
 * sorted by time descending) and view extras: eighteen parallel arrays that bind cursor columns to
 * views in the list item layout. buildConfigIntent builds the matching close intent for the same
 * URI, and FacebookUpdateService returns these intents from getListIntent and getRefreshIntent.
 */
package com.ixnoto.widgets.core.facebook;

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

/**
 * Routines common to all Facebook-related widgets.
 * 
 */
public class FacebookWidget extends PagedWidgetBase {
	/** {@inheritDoc} */
	@Override
	protected Class getWidgetClass() {
		// The service named here is the one that reloads these widgets and handles clicks on their
		// buttons and list items.
		return FacebookUpdateService.class;
	}

	/**
	 * Cancels the scheduled reload, then disables the widget.
	 * 
	 * @param ctx
	 *            The context.
	 */
	@Override
	public void onDisabled(final Context ctx) {
		// Android calls onDisabled when the last instance of this provider is removed, so the
		// periodic reload alarm stops here instead of firing with no widgets to feed.
		cancelReload(ctx);

		super.onDisabled(ctx);
	}

	/**
	 * Schedules the data update alarm.
	 * 
	 * @param ctx
	 *            The context.
	 */
	@Override
	public void onEnabled(final Context ctx) {
		// The interval defaults to 3600000 ms (one hour) and delay-until-awake defaults to true.
		// FacebookUpdateService.reloadWidgets reschedules with the same keys and defaults after a
		// manual reload, so both places must stay in step.
		super.onEnabled(ctx);

		// Start updates now.
		scheduleReload(ctx, PreferenceStore.getLong(ctx, 0,
				"FACEBOOK_UPDATE_INTERVAL",
				3600000L),
				PreferenceStore.getBoolean(ctx, 0,
						"FACEBOOK_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true));
	}

	/**
	 * Puts the Intent extras describing the list item views: layouts, view
	 * types, cursor columns, default resources, font sizes and colors.
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            The app widget ID.
	 * @param intent
	 *            The {@code PagedServiceBase} Intent.
	 */
	protected static void putViewExtras(final Context ctx,
			final int appWidgetId, final Intent intent) {
		// Index i in all seven arrays describes one view binding, and the receiver matches them by
		// position. Adding a binding means raising this count and filling every array at the new
		// index. textColorOverrides stays 0 for image entries.
		final int itemCount = 18;
		final int[] cursorIndices = new int[itemCount];
		final int[] viewTypes = new int[itemCount];
		final int[] viewIds = new int[itemCount];
		final boolean[] viewClickable = new boolean[itemCount];
		final int[] defaultResources = new int[itemCount];
		final int[] fontSizeOverrides = new int[itemCount];
		final int[] textColorOverrides = new int[itemCount];
		final ThemeProvider theme = ThemeFactory
				.createThemeForWidget(ctx, appWidgetId);
		// The link color is used only for the comment and like counts (entries 13 and 15). All
		// other text uses themeTextColor. Each preference falls back to the theme color, and to 0
		// if the theme has none.
		final int themeLinkColor = PreferenceStore.getInt(ctx, appWidgetId,
				"ThemeLinkColor-%d", theme.getColor("links_color", 0));
		final int themeTextColor = PreferenceStore.getInt(ctx, appWidgetId,
				"ThemeTextColor-%d", theme.getColor("text_color", 0));

		// Cursor column holding the item URI.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", FacebookColumn._ID
				.ordinal());

		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID",
				R.layout.base_list_real);

		// Select one of four possible layouts for this item.
		final boolean hasPretty = PreferenceStore.getBoolean(ctx, appWidgetId,
				"ThemeDarkText-%d", false);
		final boolean hasShadow = PreferenceStore.getBoolean(ctx, appWidgetId,
				"ThemeTextShadow-%d", false);

		// The two flags pick the layout: dark text plus shadow gives facebook_list_item_light,
		// dark text alone gives the _light_ns variant, shadow alone gives facebook_list_item, and
		// neither gives facebook_list_item_ns.
		if (hasPretty && hasShadow) {
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.facebook_list_item_light);
		} else if (hasPretty) {
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.facebook_list_item_light_ns);
		} else if (hasShadow) {
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.facebook_list_item);
		} else {
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.facebook_list_item_ns);
		}

		boolean scrollable;
		// The flag is true only when scrolling is allowed and the scroll support value is exactly
		// 1. When it is true, text entries switch from type 100 to 104, background and separator
		// switch from 103 to 99, and most entries become clickable.
		if (!WidgetBase.isScrollAllowed(ctx, appWidgetId)
				|| WidgetBase.getScrollSupport(ctx, appWidgetId) != 1) {
			scrollable = false;
		} else {
			scrollable = true;
		}

		// The text scale.
		final float textScale = TextStyleUtils.getTextScale(ctx, appWidgetId,
				"TextSizeFactor-%d");

		// The sender picture and the background (entry 16) are clickable whether or not the list
		// scrolls. The separator (entry 17) never is.
		cursorIndices[0] = FacebookColumn.FROM_PIC.ordinal();
		viewTypes[0] = 103;
		viewIds[0] = R.id.facebook_from_pic;
		viewClickable[0] = true;
		defaultResources[0] = 0;
		fontSizeOverrides[0] = 0;

		cursorIndices[1] = FacebookColumn.HEADER.ordinal();
		viewTypes[1] = 100;
		if (scrollable)
			viewTypes[1] = 104;
		viewIds[1] = R.id.facebook_item_header;
		viewClickable[1] = scrollable;
		defaultResources[1] = R.string.empty;
		// Adding 0.5 before the int cast rounds to the nearest size. With a scale of 1.25, 14 ×
		// 1.25 = 17.5, plus 0.5 gives 18.0, so the size is 18. Base sizes are 14 for the header, 8
		// for the link caption and 12 for the other text.
		fontSizeOverrides[1] = (int) ((14.0f * textScale) + 0.5);
		textColorOverrides[1] = themeTextColor;

		cursorIndices[2] = FacebookColumn.MESSAGE.ordinal();
		viewTypes[2] = 100;
		if (scrollable)
			viewTypes[2] = 104;
		viewIds[2] = R.id.facebook_item_message;
		viewClickable[2] = scrollable;
		defaultResources[2] = R.string.empty;
		fontSizeOverrides[2] = (int) ((12.0f * textScale) + 0.5);
		textColorOverrides[2] = themeTextColor;

		cursorIndices[3] = FacebookColumn.LINK_PIC.ordinal();
		viewTypes[3] = 103;
		viewIds[3] = R.id.facebook_link_pic;
		viewClickable[3] = scrollable;
		defaultResources[3] = 0;
		fontSizeOverrides[3] = 0;

		cursorIndices[4] = FacebookColumn.LINK_NAME.ordinal();
		viewTypes[4] = 100;
		if (scrollable)
			viewTypes[4] = 104;
		viewIds[4] = R.id.facebook_link_name;
		viewClickable[4] = scrollable;
		defaultResources[4] = R.string.empty;
		fontSizeOverrides[4] = (int) ((12.0f * textScale) + 0.5);
		textColorOverrides[4] = themeTextColor;

		// Entries 5, 7 and 9 add a second binding to the views of entries 4, 6 and 8. This binding
		// is driven by the LINK_VISIBILITY column rather than the content column, so one column
		// value acts on the whole link block.
		cursorIndices[5] = FacebookColumn.LINK_VISIBILITY.ordinal();
		viewTypes[5] = 903;
		viewIds[5] = R.id.facebook_link_name;
		viewClickable[5] = false;
		defaultResources[5] = 0;
		fontSizeOverrides[5] = 0;

		cursorIndices[6] = FacebookColumn.LINK_CAPTION.ordinal();
		viewTypes[6] = 100;
		if (scrollable)
			viewTypes[6] = 104;
		viewIds[6] = R.id.facebook_link_caption;
		viewClickable[6] = scrollable;
		defaultResources[6] = R.string.empty;
		fontSizeOverrides[6] = (int) ((8.0f * textScale) + 0.5);
		textColorOverrides[6] = themeTextColor;

		cursorIndices[7] = FacebookColumn.LINK_VISIBILITY.ordinal();
		viewTypes[7] = 903;
		viewIds[7] = R.id.facebook_link_caption;
		viewClickable[7] = false;
		defaultResources[7] = 0;
		fontSizeOverrides[7] = 0;

		cursorIndices[8] = FacebookColumn.LINK_DESCRIPTION.ordinal();
		viewTypes[8] = 100;
		if (scrollable)
			viewTypes[8] = 104;
		viewIds[8] = R.id.facebook_link_description;
		viewClickable[8] = scrollable;
		defaultResources[8] = R.string.empty;
		fontSizeOverrides[8] = (int) ((12.0f * textScale) + 0.5);
		textColorOverrides[8] = themeTextColor;

		cursorIndices[9] = FacebookColumn.LINK_VISIBILITY.ordinal();
		viewTypes[9] = 903;
		viewIds[9] = R.id.facebook_link_description;
		viewClickable[9] = false;
		defaultResources[9] = 0;
		fontSizeOverrides[9] = 0;

		cursorIndices[10] = FacebookColumn.TYPE_ICON.ordinal();
		viewTypes[10] = 103;
		viewIds[10] = R.id.facebook_type_icon;
		viewClickable[10] = scrollable;
		defaultResources[10] = 0;
		fontSizeOverrides[10] = 0;

		cursorIndices[11] = FacebookColumn.TIME.ordinal();
		viewTypes[11] = 100;
		if (scrollable)
			viewTypes[11] = 104;
		viewIds[11] = R.id.facebook_update_time;
		viewClickable[11] = scrollable;
		defaultResources[11] = R.string.empty;
		fontSizeOverrides[11] = (int) ((12.0f * textScale) + 0.5);
		textColorOverrides[11] = themeTextColor;

		cursorIndices[12] = FacebookColumn.COMMENTS_ICON.ordinal();
		// The comment and like icons use type 102, unlike the other image entries, which use 103.
		viewTypes[12] = 102;
		viewIds[12] = R.id.facebook_comments_icon;
		viewClickable[12] = scrollable;
		defaultResources[12] = 0;
		fontSizeOverrides[12] = 0;

		cursorIndices[13] = FacebookColumn.COMMENTS.ordinal();
		viewTypes[13] = 100;
		if (scrollable)
			viewTypes[13] = 104;
		viewIds[13] = R.id.facebook_comments;
		viewClickable[13] = scrollable;
		defaultResources[13] = R.string.empty;
		fontSizeOverrides[13] = (int) ((12.0f * textScale) + 0.5);
		textColorOverrides[13] = themeLinkColor;

		cursorIndices[14] = FacebookColumn.LIKES_ICON.ordinal();
		viewTypes[14] = 102;
		viewIds[14] = R.id.facebook_like_icon;
		viewClickable[14] = scrollable;
		defaultResources[14] = 0;
		fontSizeOverrides[14] = 0;

		cursorIndices[15] = FacebookColumn.LIKES.ordinal();
		viewTypes[15] = 100;
		if (scrollable)
			viewTypes[15] = 104;
		viewIds[15] = R.id.facebook_likes;
		viewClickable[15] = scrollable;
		defaultResources[15] = R.string.empty;
		fontSizeOverrides[15] = (int) ((textScale * 12.0f) + 0.5);
		textColorOverrides[15] = themeLinkColor;

		cursorIndices[16] = FacebookColumn.BACKGROUND_URI.ordinal();
		viewTypes[16] = 103;
		if (scrollable)
			viewTypes[16] = 99;
		viewIds[16] = R.id.list_item_background;
		viewClickable[16] = true;
		defaultResources[16] = 0;
		fontSizeOverrides[16] = 0;

		cursorIndices[17] = FacebookColumn.LIST_SEPARATOR_URI.ordinal();
		viewTypes[17] = 103;
		if (scrollable)
			viewTypes[17] = 99;
		viewIds[17] = R.id.list_separator;
		viewClickable[17] = false;
		// When the row supplies no separator URI, the default resource falls back to the bright
		// horizontal divider. Text entries fall back to R.string.empty.
		defaultResources[17] = R.drawable.divider_horizontal_bright;
		fontSizeOverrides[17] = 0;

		// All seven arrays have itemCount entries, which the receiver needs because it pairs them
		// by index.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES",
				defaultResources);
		// The font size and color extras are under this app's own keys, not the
		// mobi.intuitit.android.hpp keys used for the other extras.
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSizeOverrides);
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", textColorOverrides);
	}

	/**
	 * Puts the query extras (data URI, projection, selection and sort order).
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            The app widget ID.
	 * @param intent
	 *            The intent.
	 * @param dataUri
	 *            The data URI to query.
	 */
	protected static void putQueryExtras(final Context ctx,
			final int appWidgetId, final Intent intent, final String dataUri) {
		// With no selection and no arguments, every row under the widget's URI is listed, newest
		// first. The sort clause is the TIME column's string form followed by " DESC".
		final String[] selectionArguments = null;
		final String direction = " DESC";
		final String sortOrder = FacebookColumn.TIME.toString() + direction;

		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION",
				FacebookContentProvider.PROJECTION);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION",
				(String) null); // WHERE
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS",
				selectionArguments);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
	}

	/**
	 * Returns the content URI for the given widget.
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            The app widget ID.
	 * @return The {@code Content} URI.
	 */
	public static Uri getContentUri(final Context ctx, final int appWidgetId) {
		// Each widget gets its own path segment. For example, widget 42 queries CONTENT_URI/42.
		// Item clicks in FacebookUpdateService look up rows under the separate "main" path
		// instead.
		return FacebookContentProvider.CONTENT_URI.buildUpon()
				.appendEncodedPath(
						Integer.toString(appWidgetId))
				.build();
	}

	/**
	 * Creates the list start intent for the given app widget ID.
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            The app widget ID.
	 * @return The intent.
	 */
	public static Intent buildUpdateIntent(final Context ctx, final int appWidgetId) {
		// This intent is used to reload data into our list or page.
		final Intent intent = createScrollStartIntent(ctx, appWidgetId);

		// Put list query extras.
		putQueryExtras(ctx, appWidgetId, intent, getContentUri(ctx,
				appWidgetId).toString());

		// Put view extras.
		putViewExtras(ctx, appWidgetId, intent);

		// Make each intent unique.
		intent.putExtra("com.ixnoto.widget.unique", SystemClock
				.elapsedRealtime());

		// FacebookUpdateService.getListIntent returns this intent. Its elapsed-time extra gives
		// every build a different value.
		return intent;
	}

	/**
	 * Creates the list close intent for the given widget.
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            The app widget ID.
	 * @return The intent.
	 */
	public static Intent buildConfigIntent(final Context ctx, final int appWidgetId) {
		// The URI is built the same way as in getContentUri, so the close intent names the same
		// data URI that buildUpdateIntent opened. FacebookUpdateService returns this intent from
		// getRefreshIntent.
		return PagedWidgetBase.createScrollCloseIntent(ctx, appWidgetId,
				FacebookContentProvider.CONTENT_URI.buildUpon()
						.appendEncodedPath(Integer.toString(appWidgetId))
						.build().toString());
	}
}
