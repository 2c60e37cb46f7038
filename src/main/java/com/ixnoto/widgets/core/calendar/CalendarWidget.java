/*
 * Describes the agenda list to an external list-scroller host and manages the calendar widget
 * lifecycle. buildUpdateIntent starts from a scroll start intent and adds the query from
 * setQueryExtras and the per-row view bindings from setViewExtras as mobi.intuitit.android.hpp
 * extras. buildDataUri and buildRefreshIntent both append the widget id as the last path segment
 * of agendaInstancesUri. Lifecycle callbacks delete cache files and schedule or cancel the
 * periodic reload; getWidgetClass names CalendarUpdateService as the service class.
 */
package com.ixnoto.widgets.core.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.CacheUtils;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class CalendarWidget extends PagedWidgetBase {
	//---------------------------------------------------------------------------------------------
	protected static void setQueryExtras(Context context, int widgetId, Intent intent) {
		if (intent != null) {
			// Selection, selection arguments and sort order are sent as null, so the widget id in
			// the data URI is the only filter passed to the provider.
			String selection = null;
			String sortOrder = null;
			String selectionArgs[] = null;
			
			String strDataUri = CalendarWidget.buildDataUri(context, widgetId).toString();
			
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", strDataUri);
			// The cursor indices below are CalendarEventColumns ordinals, so they rely on this
			// projection listing its columns in that enum's order.
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", CalendarContentProvider.projection);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);	
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		}
	}
	//---------------------------------------------------------------------------------------------
	protected static void setViewExtras(Context context, int widgetId, Intent intent) {
		if (intent != null) {
			// Seven parallel arrays with one slot per bound view: slot i in every array describes
			// the same view, so adding a binding means raising columnCount and filling each array
			// at the new index.
			int columnCount = 7;
			int[]	viewIds = new int[columnCount];
			int[]	viewTypes = new int[columnCount];
			int[]	cursorIndices = new int[columnCount];
			boolean[]	viewClickable = new boolean[columnCount];
			int[]	imageResources = new int[columnCount];
			int[]	fontSize = new int[columnCount];
			int[]	fontColor = new int[columnCount];
			
			// Tapping a row uses the clickAction column as the URI to view.
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", CalendarEventColumns.clickAction.ordinal());
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
			
			boolean darkText = PreferenceStore.getBoolean(context, widgetId, "ThemeDarkText-%d", false);
			boolean textShadow = PreferenceStore.getBoolean(context, widgetId, "ThemeTextShadow-%d", false);
			int itemLayoutId;
			// Dark text with shadow selects agenda_list_item_light, dark text alone the light_ns
			// variant, shadow alone agenda_list_item, and neither agenda_list_item_ns.
			if (darkText && textShadow) {
				itemLayoutId = R.layout.agenda_list_item_light;
			} else if (darkText) {
				itemLayoutId = R.layout.agenda_list_item_light_ns;
			} else if (textShadow) {
				itemLayoutId = R.layout.agenda_list_item;
			} else {
				itemLayoutId = R.layout.agenda_list_item_ns;
			}
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", itemLayoutId);

			// Scrolling list mode needs scrolling to be allowed and scroll support level 1; it
			// switches the three text bindings and the color mark to view type 104.
			boolean listViewScroll = WidgetBase.isScrollAllowed(context, widgetId) && (WidgetBase.getScrollSupport(context, widgetId) == 1);
			
			float textSizeFactor = TextStyleUtils.getTextScale(context, widgetId, "TextSizeFactor-%d");
			
			// The theme's text_color, or 0 if it is missing, is only the default; a stored
			// ThemeTextColor-%d takes precedence.
			int defaultTextColor = ThemeFactory.createThemeForWidget(context, widgetId).getColor("text_color", 0);
			int textColor = PreferenceStore.getInt(context, widgetId, "ThemeTextColor-%d", defaultTextColor);
			int index = 0;
			cursorIndices[index] = CalendarEventColumns.header.ordinal();
			viewTypes[index] = 100;
			if (listViewScroll)	viewTypes[index] = 104;
			viewIds[index] = R.id.agenda_item_header;
			viewClickable[index] = true;
			imageResources[index] = R.string.empty;
			// Font sizes are scaled and rounded to nearest: with a factor of 1.1, 16 becomes
			// (int)(17.6 + 0.5) = 18, and 12 below becomes (int)(13.2 + 0.5) = 13.
			fontSize[index] = (int)(16*textSizeFactor+0.5);
			fontColor[index] = textColor;
			
			index++;
			cursorIndices[index] = CalendarEventColumns.text.ordinal();
			viewTypes[index] = 100;
			if (listViewScroll)	viewTypes[index] = 104;
			viewIds[index] = R.id.agenda_item_text;
			viewClickable[index] = true;
			imageResources[index] = R.string.empty;
			fontSize[index] = (int)(16*textSizeFactor+0.5);
			fontColor[index] = textColor;
			
			index++;
			cursorIndices[index] = CalendarEventColumns.text2.ordinal();
			viewTypes[index] = 100;
			if (listViewScroll)	viewTypes[index] = 104;
			viewIds[index] = R.id.agenda_item_text2;
			viewClickable[index] = true;
			imageResources[index] = R.string.empty;
			fontSize[index] = (int)(12*textSizeFactor+0.5);
			fontColor[index] = textColor;
			
			index++;
			cursorIndices[index] = CalendarEventColumns.color_mark.ordinal();
			viewTypes[index] = 99;
			if (listViewScroll)	viewTypes[index] = 104;
			viewIds[index] = R.id.agenda_item_color;
			viewClickable[index] = true;
			imageResources[index] = R.string.empty;
			fontSize[index] = 0;

			index++;
			// This second binding targets the same agenda_item_color view as the slot before it,
			// feeding it the color column with type 901, and it keeps type 901 even in scrolling
			// mode; like the remaining slots, it leaves fontColor at 0.
			cursorIndices[index] = CalendarEventColumns.color.ordinal(); 
			viewTypes[index] = 901;
			viewIds[index] = R.id.agenda_item_color;
			viewClickable[index] = true;
			imageResources[index] = R.string.empty;
			fontSize[index] = 0;

			index++;
			cursorIndices[index] = CalendarEventColumns.background.ordinal(); 
			// On API levels above 7 outside scrolling mode, the background and separator use type
			// 103; otherwise they fall back to 102 and 99.
			if (Build.VERSION.SDK_INT > 7 && !listViewScroll) {
				viewTypes[index] = 103;
			} else {
				viewTypes[index] = 102;
			}
			viewIds[index] = R.id.agenda_item_background;
			viewClickable[index] = true;
			imageResources[index] = 0;
			fontSize[index] = 0;
			
			index++;
			cursorIndices[index] = CalendarEventColumns.LIST_SEPARATOR_URI.ordinal();
			if (Build.VERSION.SDK_INT > 7 && !listViewScroll) {
				viewTypes[index] = 103;
			} else {
				viewTypes[index] = 99;
			}
			viewIds[index] = R.id.list_separator;
			// The separator is the only binding that is not clickable and the only one with a
			// drawable default; the background's default is 0 and the other slots use
			// R.string.empty.
			viewClickable[index] = false;
			imageResources[index] = R.drawable.divider_horizontal_bright;
			fontSize[index] = 0;
			
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", imageResources);
			intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSize);
			intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", fontColor);
		}
	}
	//---------------------------------------------------------------------------------------------
	public static Intent buildUpdateIntent(Context context, int widgetId) {
		Intent intent = createScrollStartIntent(context, widgetId);
		setQueryExtras(context, widgetId, intent);
		setViewExtras(context, widgetId, intent);
		long elapsedTime = SystemClock.elapsedRealtime();
		// The elapsed-time extra gives each update intent a distinct value.
		intent.putExtra("com.ixnoto.widget.unique", elapsedTime);
		return intent;
	}
	//---------------------------------------------------------------------------------------------
	public static Uri buildDataUri(Context context, int widgetId) {
		// Example: widget 17 gives agendaInstancesUri/17, the same string buildRefreshIntent
		// passes to the scroll close intent.
		return CalendarContentProvider.agendaInstancesUri.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
	}
	//---------------------------------------------------------------------------------------------
	public static Intent buildRefreshIntent(Context context, int widgetId) {
		Uri.Builder builder = CalendarContentProvider.agendaInstancesUri.buildUpon().appendEncodedPath(Integer.toString(widgetId));
		Intent intent = createScrollCloseIntent(context, widgetId, builder.toString());
		return intent;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected Class getWidgetClass() {
		return CalendarUpdateService.class;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void saveSpan(Context context, int widgetId, Intent intent) {
		super.saveSpan(context, widgetId, intent);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			// The trailing dot keeps prefixes apart: widget 4's calendar.4. is not a prefix of
			// widget 42's calendar.42. files.
			String cachePrefix = String.format("calendar.%d.", appWidgetId);
			CacheUtils.deleteCacheFiles(context, cachePrefix, null);
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onDisabled(Context context) {
		// When the last calendar widget is gone, the reload is cancelled and every file starting
		// with calendar. is removed before the base class runs.
		cancelReload(context);
		
		String cachePrefix = String.format("calendar.");
		CacheUtils.deleteCacheFiles(context, cachePrefix, null);
		
		super.onDisabled(context);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// These are the same global interval and delay settings, under widget id 0, that
		// CalendarUpdateService.reloadWidgets reads.
		long interval			= PreferenceStore.getLong(context, 0, "CALENDAR_UPDATE_INTERVAL", DateUtils.HOUR_IN_MILLIS);
		boolean delayUntilAwake	= PreferenceStore.getBoolean(context, 0, "CALENDAR_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
		scheduleReload(context, interval, delayUntilAwake);
	}
	//---------------------------------------------------------------------------------------------
}
