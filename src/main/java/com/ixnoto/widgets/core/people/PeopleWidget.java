/*
 * Builds the intents that drive a paged contacts widget and handles its clicks and lifecycle
 * events. createUpdateIntent starts from a scroll-start intent and adds the data URI and query
 * extras. applyLayout then picks the grid or list layout from the display-style preference. Each
 * layout method fills parallel arrays, one slot per item view, giving cursor column, view type,
 * view id, clickability, default resource, font size and color. handleViewClick loads the clicked
 * contact, then either opens the action editor or runs the contact's action. onEnabled schedules
 * periodic reloads, onDisabled cancels them and wipes provider data, and onDeleted removes each
 * deleted widget's action rows.
 */
package com.ixnoto.widgets.core.people;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class PeopleWidget extends PagedWidgetBase {

	/**
	 * Selection, selection arguments and sort order are all null, so every row under dataUri is
	 * listed in the provider's default order. Item height and width are both set to 90.
	 */
	protected static void setupListExtras(Context widgetContext, int widgetId, Intent remoteIntent, String dataUri) {
		final String[] listProjection = PeopleContentProvider.PEOPLE_PROJECTION;
		final String sortOrder = null;

		final String listSelection = null;
		final String[] listSelectionArgs = null;
		final int itemHeight = 90;
		final int itemWidth = 90;
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", listProjection);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", listSelection);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", listSelectionArgs);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		remoteIntent.putExtra("com.ixnoto.widgets.core.grid.itemHeight", itemHeight);
		remoteIntent.putExtra("com.ixnoto.widgets.core.grid.itemWidth", itemWidth);
	}

	/**
	 * Style 0 selects the grid; any other stored value, such as 1, falls through to the list
	 * layout.
	 */
	protected static void applyLayout(Context widgetContext, int widgetId, Intent remoteIntent) {
		boolean useGridView = getDisplayStyle(widgetContext, widgetId) == 0;

		//Apply the appropriate layout depending on the preferences
		if (useGridView) {
			applyGridLayout(widgetContext, widgetId, remoteIntent);
		} else {
			applyListLayout(widgetContext, widgetId, remoteIntent);
		}
	}

	/**
	 * Builds the five view slots for the list layout. Index i describes the same view in every
	 * array, so all the arrays must keep the same order and length.
	 */
	private static void applyListLayout(Context widgetContext, int widgetId, Intent remoteIntent) {
		int VIEW_COUNT = 5;
		int[] cursorIndices = new int[VIEW_COUNT];
		int[] viewTypes = new int[VIEW_COUNT];
		int[] viewIds = new int[VIEW_COUNT];
		boolean[] viewClickable = new boolean[VIEW_COUNT];
		int[] defaultResources = new int[VIEW_COUNT];
		int[] fontSizes = new int[VIEW_COUNT];
		int[] fontColors = new int[VIEW_COUNT];
		int i = 0;

		//Tell the view what's the item id
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", ContactsColumns._ID.ordinal());

		//We must setup the ListView and the layout for each item in the list explicitly
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);

		boolean useDarkTheme = PreferenceStore.getBoolean(widgetContext, widgetId, "ThemeDarkText-%d", false);
		boolean useShadows = PreferenceStore.getBoolean(widgetContext, widgetId, "ThemeTextShadow-%d", false);

		// The dark-text preference selects the light variants, and the shadow preference chooses
		// between the shadowed layouts and the _ns layouts. For example, dark text without shadows
		// gives people_list_item_light_ns.
		int layoutId;
		if (useDarkTheme) {
			if (useShadows)
				layoutId = R.layout.people_list_item_light;
			else
				layoutId = R.layout.people_list_item_light_ns;
		} else if (useShadows)
			layoutId = R.layout.people_list_item;
		else
			layoutId = R.layout.people_list_item_ns;

		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", layoutId);

		// Scrolling counts as active only when it is allowed and scroll support equals 1; this
		// flag switches several view types below.
		boolean allowsScroll = 
			WidgetBase.isScrollAllowed(widgetContext, widgetId) &&
			WidgetBase.getScrollSupport(widgetContext, widgetId) == 1;

		float textSizeFactor = TextStyleUtils.getTextScale(widgetContext, widgetId, "TextSizeFactor-%d");
		// The stored text color wins; without one, the theme's text_color is used, with 0 as the
		// lookup default.
		int textColor = PreferenceStore.getInt(widgetContext, widgetId, "ThemeTextColor-%d", ThemeFactory.createThemeForWidget(widgetContext, widgetId).getColor("text_color", 0));

		// People Photo
		cursorIndices[i] = ContactsColumns.PHOTO_URI.ordinal();
		viewTypes[i] = 103;
		viewIds[i] = R.id.people_item_photo;
		viewClickable[i] = true;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Action Photo
		i++;
		cursorIndices[i] = ContactsColumns.ACTION_TYPE_IMAGE.ordinal();
		viewTypes[i] = 102;
		viewIds[i] = R.id.people_item_action_photo;
		viewClickable[i] = true;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Display Name
		i++;
		cursorIndices[i] = ContactsColumns.DISPLAY_NAME.ordinal();
		viewTypes[i] = 100;
		if (allowsScroll)
			viewTypes[i] = 104;
		viewIds[i] = R.id.people_item_displayname;
		viewClickable[i] = true;
		defaultResources[i] = R.string.empty;
		// Base size 14 is scaled and rounded to the nearest integer. A factor of 1.2 gives 16.8 +
		// 0.5 = 17.3, which is truncated to 17.
		fontSizes[i] = (int)(14 * textSizeFactor + 0.5);
		// Only the name slot gets a color; the other entries keep the array default of 0.
		fontColors[i] = textColor;

		// Background
		i++;
		cursorIndices[i] = ContactsColumns.BACKGROUND_URI.ordinal();
		viewTypes[i] = 103;
		if (allowsScroll)
			viewTypes[i] = 99;
		viewIds[i] = R.id.list_item_background;
		viewClickable[i] = true;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Separator
		i++;
		cursorIndices[i] = ContactsColumns.LIST_SEPARATOR_URI.ordinal();
		viewTypes[i] = 103;
		if (allowsScroll)
			viewTypes[i] = 99;
		viewIds[i] = R.id.list_separator;
		// The separator is the only slot in the list that is not clickable; its font size stays at
		// the array default of 0.
		viewClickable[i] = false;
		defaultResources[i] = R.drawable.divider_horizontal_bright;

		//Write the layout parameters into the remote intent 
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
		remoteIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSizes);
		remoteIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", fontColors);
	}

	/**
	 * Builds the six view slots for the grid layout. Unlike in the list, the photo, action photo,
	 * name and name-background slots are clickable only while scrolling is active, while the
	 * background slot is always clickable.
	 */
	private static void applyGridLayout(Context widgetContext, int widgetId, Intent remoteIntent) {
		int VIEW_COUNT = 6;
		int[] cursorIndices = new int[VIEW_COUNT];
		int[] viewTypes = new int[VIEW_COUNT];
		int[] viewIds = new int[VIEW_COUNT];
		boolean[] viewClickable = new boolean[VIEW_COUNT];
		int[] defaultResources = new int[VIEW_COUNT];
		int[] fontSizes = new int[VIEW_COUNT];
		int[] fontColors = new int[VIEW_COUNT];
		int i = 0;

		boolean useDarkTheme = PreferenceStore.getBoolean(widgetContext, widgetId, "ThemeDarkText-%d", false);

		//Tell the view what's the item id
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", ContactsColumns._ID.ordinal());

		//We must setup the GridView and the layout for each item in the list explicitly
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_grid_real_no_scrollbar);
		else
			remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_grid_real);

		int layoutId;
		// Only the dark-text preference picks the grid item layout; the shadow preference is not
		// read here.
		if (useDarkTheme)
			layoutId = R.layout.people_grid_item_light;
		else
			layoutId = R.layout.people_grid_item;

		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", layoutId);

		boolean allowsScroll = 
			WidgetBase.isScrollAllowed(widgetContext, widgetId) &&
			WidgetBase.getScrollSupport(widgetContext, widgetId) == 1;

		float textSizeFactor = TextStyleUtils.getTextScale(widgetContext, widgetId, "TextSizeFactor-%d");
		int textColor = PreferenceStore.getInt(widgetContext, widgetId, "ThemeTextColor-%d", ThemeFactory.createThemeForWidget(widgetContext, widgetId).getColor("text_color", 0));

		// People Photo
		cursorIndices[i] = ContactsColumns.PHOTO_URI.ordinal();
		viewTypes[i] = 103;
		viewIds[i] = R.id.people_item_photo;
		viewClickable[i] = allowsScroll;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Action Photo
		i++;
		cursorIndices[i] = ContactsColumns.ACTION_TYPE_IMAGE.ordinal();
		viewTypes[i] = 102;
		viewIds[i] = R.id.people_item_action_photo;
		viewClickable[i] = allowsScroll;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Display Name
		i++;
		cursorIndices[i] = ContactsColumns.DISPLAY_NAME.ordinal();
		viewTypes[i] = 100;
		if (allowsScroll)
			viewTypes[i] = 104;
		viewIds[i] = R.id.people_item_displayname;
		viewClickable[i] = allowsScroll;
		defaultResources[i] = R.string.empty;
		// Grid names start from 13 rather than 14. A factor of 1.0 gives 13 + 0.5 = 13.5, which is
		// truncated to 13.
		fontSizes[i] = (int)(13 * textSizeFactor + 0.5);
		fontColors[i] = textColor;

		// Display Name Background
		i++;
		cursorIndices[i] = ContactsColumns.DISPLAY_NAME_BACKGROUND.ordinal();
		viewTypes[i] = 99;
		viewIds[i] = R.id.people_item_displayname_background;
		viewClickable[i] = allowsScroll;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Display Name Visibility
		i++;
		cursorIndices[i] = ContactsColumns.DISPLAY_NAME_VISIBILITY.ordinal();
		// Type 903 survives only when scrolling is inactive and the hide-names preference is on.
		// For example, hide-names with scrolling active still ends up as 99.
		viewTypes[i] = 903;
		if (allowsScroll || !PreferenceStore.getBoolean(widgetContext, widgetId, "PeopleHideNames-%d", false))
			viewTypes[i] = 99;
		viewIds[i] = R.id.people_item_name_bar;
		viewClickable[i] = false;
		defaultResources[i] = 0;
		fontSizes[i] = 0;

		// Background
		i++;
		cursorIndices[i] = ContactsColumns.BACKGROUND_URI.ordinal();
		viewTypes[i] = 103;
		if (allowsScroll)
			viewTypes[i] = 99;
		viewIds[i] = R.id.list_item_background;
		viewClickable[i] = true;
		// When nothing is loaded, the background falls back to the picture border that matches the
		// text theme.
		if (useDarkTheme)
			defaultResources[i] = R.drawable.people_picture_border_light;
		else
			defaultResources[i] = R.drawable.people_picture_border;
		fontSizes[i] = 0;

		//Write the layout parameters into the remote intent 
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		remoteIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", defaultResources);
		remoteIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", fontSizes);
		remoteIntent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", fontColors);
	}

	public static Uri getContentUri(Context widgetContext, int widgetId) {
		// The widget id is appended as a path segment, so each widget reads its own rows from the
		// provider.
		return PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
	}

	public static Intent createUpdateIntent(Context context, int widgetId) {
		// The steps must run in this order: the scroll-start base intent, then the query extras,
		// then the layout arrays.
		final Intent remoteIntent = PagedWidgetBase.createScrollStartIntent(context, widgetId);

		//Call sub-method to populate the intent
		setupListExtras(context, widgetId, remoteIntent, getContentUri(context, widgetId).toString());

		//Apply the layout
		applyLayout(context, widgetId, remoteIntent);

		// An elapsed-time stamp, in milliseconds since boot, gives consecutive update intents a
		// different value under this key.
		long now = SystemClock.elapsedRealtime();
		remoteIntent.putExtra("com.ixnoto.widget.unique", now);

		return remoteIntent;
	}

	public static Intent createIntentForUri(Context context, int widgetId) {
		// The URI is built the same way as in getContentUri, converted to a string for the
		// scroll-close intent.
		return PagedWidgetBase.createScrollCloseIntent(context, widgetId, PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).toString());
	}

	protected static int getDisplayStyle(Context widgetContext, int widgetId) {
		// The style is stored as a string preference and parsed to an int; the default 0 selects
		// the grid.
		return PreferenceStore.getIntFromString(widgetContext, widgetId, "PeopleDisplayStyle-%d", 0);
	}

	@Override
	protected Class getWidgetClass() {
		return PeopleUpdateService.class;
	}

	@Override
	protected void handleViewClick(Context widgetContext, Intent intent) {
		// viewId is -1 when the extra is missing, which never equals the photo id checked below.
		int viewId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
		// Only the first widget id found in the bundle is used.
		int widgetId = WidgetIdUtils.getWidgetIdsFromBundle(widgetContext, intent.getExtras())[0];
		// This carries the _ID value set up by the layout methods, and is used as the selection
		// argument.
		String itemUri = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
		boolean isValidContact = false;

		ContactInfo contact = new ContactInfo();

		Cursor c = null;
		try {
			c = widgetContext.getContentResolver().query(
					PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build(),
					PeopleContentProvider.PEOPLE_PROJECTION, // projection 
					"main." + ContactsColumns._ID.toString() + "=?", // selection
					new String[]{itemUri}, // selection arguments
					null // default ascending sort order
					);

			// The contact counts as valid only if a row exists and every column loads.
			// Short-circuiting keeps loadFromCursor from running on an empty cursor.
			if (c != null && 
					c.moveToFirst() && 
					contact.loadFromCursor(c)) {
				isValidContact = true;
			}
		} finally {
			// The cursor is closed even when the query or the loading throws.
			if (c != null)
				c.close();
		}

		// A click on a row that is missing or cannot be read does nothing.
		if (!isValidContact)
			return;

		//Check if we are in edit mode. If we are we don't execute the action
		if (PreferenceStore.getBoolean(widgetContext, widgetId, "PeopleEditModeOn-%d", false))
		{
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that
			// is not an Activity. The lookup key tells the editor which contact to set an action
			// for.
			Intent editActionsActivity = new Intent(widgetContext, ActionSetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra(ActionsColumns.ACTIONS_LOOKUP_KEY.name(), contact.lookupKey)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			widgetContext.startActivity(editActionsActivity);
			return;
		}

		/* In the list version clicking on the photo opens the
		 * contact's lookup URI through the default action.
		 */

		if (viewId == R.id.people_item_photo && getDisplayStyle(widgetContext, widgetId) == 1)
			itemUri = contact.lookupUri;
		else {
			// If there is no action type set for the contact, use the default widget action type
			int action = contact.actionType;
			// With no per-contact action, the widget-wide preference is used, defaulting to 0.
			if (action == -1)
				action = PreferenceStore.getIntFromString(widgetContext, widgetId, "PeopleClickAction-%d", 0);

			//Check if the contact has a phone number - if not, change the action to something that is supported
			if (contact.hasPhone == 0 && (action == 1 || action == 2))
				action = 0;

			switch (action) 
			{
				case 1:
					// Numbers containing "@" get a sip: scheme and all others get tel:, so "12345"
					// becomes "tel:12345".
					if (contact.phoneNumber.contains("@")) {
						itemUri = "sip:" + contact.phoneNumber;
					} else {
						itemUri = "tel:" + contact.phoneNumber;
					}
					break;
				case 2:
					itemUri = "sms:" + contact.phoneNumber;
					break;
				case 3: 
				{
					// Action 3 opens the contact itself, and the method returns so the base
					// handler never runs.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(contact.lookupUri));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Silently ignore activities that cannot be started
					try 
					{
						widgetContext.startActivity(i);
					} catch (ActivityNotFoundException ex) {
					} catch (SecurityException ex2) {
					}
					return;
				}
				// Covers action 0 and any unknown value.
				default:
					// The host's source-bounds extra is preferred; without it, the bounds come
					// from the intent itself.
					Rect bounds = intent.hasExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS") ? (Rect) intent.getParcelableExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS") : intent.getSourceBounds();
					int mode = ContactsContract.QuickContact.MODE_MEDIUM;

					// Without source bounds, fall back to fixed bounds and the large mode
					if (bounds == null) {
						// Rect(0, 250, 0, 250) has zero width and zero height at y 250, and the
						// large mode is used in this case.
						bounds = new Rect(0, 250, 0, 250);
						mode = ContactsContract.QuickContact.MODE_LARGE;
					}

					try {
						ContactsContract.QuickContact.showQuickContact(
								widgetContext, 
								bounds, 
								Uri.parse(contact.lookupUri), 
								mode,
								null
								);
					} catch (Exception ex2) {
						// If the quick contact cannot be shown, the error is logged and the
						// contact's lookup URI is opened with a plain view intent instead.
						Log.e("PeopleWidget", ex2.getMessage());

						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(contact.lookupUri));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Silently ignore activities that cannot be started
						try 
						{
							widgetContext.startActivity(i);
						} catch (ActivityNotFoundException ex) {
						} catch (SecurityException ex) {
						}
					}

					return;
			}
		}

		// Mod the intent and use default action
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", itemUri);
		super.handleViewClick(widgetContext, intent);
	}

	// Delete all 'actions' which belong to a deleted widget
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Delete all actions records for the deleted widget ids
		for (int appWidgetId: appWidgetIds)
			context.getContentResolver().delete(PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("actions").build(), ActionsColumns.ACTIONS_WIDGET_ID + "=?", new String[]{String.valueOf(appWidgetId)});
	}

	// Cancel the scheduled reload and delete all contact records from the content provider
	@Override
	public void onDisabled(Context context)
	{
		// The scheduled reload is cancelled before the rows are deleted. The delete uses the bare
		// CONTENT_URI with no selection, so it covers all widgets' data at once.
		this.cancelReload(context);
		context.getContentResolver().delete(PeopleContentProvider.CONTENT_URI, null, null);
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Both settings are global, read under INVALID_APPWIDGET_ID. The interval defaults to 12 *
		// 60 * 60 * 1000 = 43,200,000 ms, or 12 hours, and delaying until the device is awake
		// defaults to true.
		scheduleReload(
				context, 
				PreferenceStore.getLong(context, AppWidgetManager.INVALID_APPWIDGET_ID, "PEOPLE_UPDATE_INTERVAL", 12 * 60 * 60 * 1000), 
				PreferenceStore.getBoolean(context, AppWidgetManager.INVALID_APPWIDGET_ID, "PEOPLE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true));
	}
}
