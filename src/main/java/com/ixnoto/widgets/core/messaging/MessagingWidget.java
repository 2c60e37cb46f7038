/*
 * Widget provider for the messaging widgets and builder of the intents that describe their
 * scrolling list. createListIntent combines a scroll-start intent with the per-widget content URI,
 * query extras and a seven-slot layout description. That description maps cursor fields to item
 * views, view types, defaults, font sizes and colours taken from theme and per-widget settings.
 * Clicks on list items reach handleViewClick: the contact image opens a quick-contact view, and
 * any other view forwards the item's URI to MessagingUpdateService as an ITEM_CLICK. onEnabled
 * turns on IncomingMessageReceiver and schedules reloads from the shared id 0 interval; onDisabled
 * cancels the reloads and turns the receiver off.
 */
package com.ixnoto.widgets.core.messaging;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedWidgetBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.messaging.receivers.IncomingMessageReceiver;

public class MessagingWidget extends PagedWidgetBase {
	/**
	 * Sends the content URI and projection; selection, selection arguments and sort order are sent
	 * as explicit nulls, so no filter or ordering is requested.
	 */
	protected static void putProviderExtras(Context context, int appWidgetId, Intent intent, String dataUri) {
		String[] selectionArgs = null;
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", dataUri);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", MyMessagingContentProvider.PROJECTION);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", (String) null);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", (String) null);
	}
	
	protected static void putListLayoutExtras(Context context, int appWidgetId, Intent intent) {
		// fieldCount must equal the number of slots filled below; all seven arrays are indexed in
		// step, slot i describing one item view.
		int fieldCount = 7;
		int[] cursorIndices = new int[fieldCount];
		int[] itemTypes = new int[fieldCount];
		int[] itemViewIds = new int[fieldCount];
		boolean[] itemClickable = new boolean[fieldCount];
		int[] itemDefaultValuesOrResources = new int[fieldCount];
		int[] itemFontSizes = new int[fieldCount];
		int[] itemFontColors = new int[fieldCount];
		boolean darkText;
		boolean textShadow;
		
		// Tells the list host which cursor column holds each row's click action URI.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX",
			WidgetField.ACTION.ordinal());
		
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID",
			R.layout.base_list_real);
		
		darkText = PreferenceStore.getBoolean(context, appWidgetId, "ThemeDarkText-%d", false);
		textShadow = PreferenceStore.getBoolean(context, appWidgetId, "ThemeTextShadow-%d", false);
		// Four layouts cover the combinations: dark text selects the light item layouts, and the
		// _ns variants are used when text shadow is off.
		if (darkText && textShadow)
		{
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
				R.layout.messaging_list_item_light);
		}
		else if (darkText)
		{
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
				R.layout.messaging_list_item_light_ns);
		}
		else if (textShadow)
		{
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
				R.layout.messaging_list_item);
		}
		else
		{
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
				R.layout.messaging_list_item_ns);
		}
		
		// With this flag the text slots switch to type 104, the background and separator to 99,
		// and the contact image is always listed.
		boolean sonyFix =
			WidgetBase.isScrollingEnabled(context, appWidgetId) && 
			WidgetBase.getScrollSupport(context, appWidgetId) == 1;
		
		float textSizeFactor = TextStyleUtils.getTextScale(context, appWidgetId, "TextSizeFactor-%d");
		int textColor = ThemeFactory.createThemeForWidget(context, appWidgetId).getColor("text_color", 0);
		// A per-widget colour overrides the theme's text_color, which itself defaults to 0.
		textColor = PreferenceStore.getInt(context, appWidgetId, "ThemeTextColor-%d", textColor);
		
		// View types: 100 text, 103 image, 903 hidden; with the Sony fix text uses 104 and images 99
		int i = 0;
		cursorIndices[i] = WidgetField.SENDER.ordinal();
		itemTypes[i] = 100;
		if (sonyFix) itemTypes[i] = 104;
		itemViewIds[i] = R.id.messaging_item_sender;
		itemClickable[i] = true;
		itemDefaultValuesOrResources[i] = R.string.empty;
		// Base size 12, scaled and rounded: a factor of 1.25 gives 15.0 + 0.5, truncated to 15; a
		// factor of 1.1 gives 13.2 + 0.5, truncated to 13.
		itemFontSizes[i] = (int) ((12.0F * textSizeFactor) + 0.5);
		itemFontColors[i] = textColor;
		
		++i;
		cursorIndices[i] = WidgetField.DATE.ordinal();
		itemTypes[i] = 100;
		itemViewIds[i] = R.id.messaging_item_date;
		if (sonyFix) itemTypes[i] = 104;
		itemClickable[i] = true;
		itemDefaultValuesOrResources[i] = R.string.empty;
		itemFontSizes[i] = (int) ((12.0F * textSizeFactor) + 0.5);
		itemFontColors[i] = textColor;
		
		++i;
		cursorIndices[i] = WidgetField.TITLE.ordinal();
		itemTypes[i] = 100;
		if (sonyFix) itemTypes[i] = 104;
		itemViewIds[i] = R.id.messaging_item_title;
		itemClickable[i] = true;
		itemDefaultValuesOrResources[i] = R.string.empty;
		itemFontSizes[i] = (int) ((12.0F * textSizeFactor) + 0.5);
		itemFontColors[i] = textColor;
		
		++i;
		cursorIndices[i] = WidgetField.TEXT.ordinal();
		itemTypes[i] = 100;
		if (sonyFix) itemTypes[i] = 104;
		itemViewIds[i] = R.id.messaging_item_text;
		itemClickable[i] = true;
		itemDefaultValuesOrResources[i] = R.string.empty;
		itemFontSizes[i] = (int) ((12.0F * textSizeFactor) + 0.5);
		itemFontColors[i] = textColor;
		
		++i;
		// The image slot is filled either way so later indices stay aligned; when hidden it has no
		// cursor column, type 903 and View.GONE as its default value.
		if (sonyFix || PreferenceStore.getBoolean(context, appWidgetId, "MessagingShowContactImage-%d", true))
		{
			cursorIndices[i] = WidgetField.IMAGE.ordinal();
			itemTypes[i] = 103;
			itemViewIds[i] = R.id.messaging_item_image;
			itemClickable[i] = true;
			itemDefaultValuesOrResources[i] = 0;
			// Image slots get no font colour, so itemFontColors stays 0 at indices 4 to 6.
			itemFontSizes[i] = 0;
		}
		else
		{
			cursorIndices[i] = -1;
			itemTypes[i] = 903;
			itemViewIds[i] = R.id.messaging_item_image;
			itemClickable[i] = false;
			itemDefaultValuesOrResources[i] = View.GONE;
			itemFontSizes[i] = 0;
		}
		
		++i;
		cursorIndices[i] = WidgetField.BACKGROUND_URI.ordinal();
		itemTypes[i] = 103;
		if (sonyFix) itemTypes[i] = 99;
		itemViewIds[i] = R.id.list_item_background;
		itemClickable[i] = true;
		itemDefaultValuesOrResources[i] = 0;
		itemFontSizes[i] = 0;
		
		++i;
		cursorIndices[i] = WidgetField.LIST_SEPARATOR_URI.ordinal();
		itemTypes[i] = 103;
		itemViewIds[i] = R.id.list_separator;
		if (sonyFix) itemTypes[i] = 99;
		itemClickable[i] = false;
		// The separator gets a divider drawable as its default resource and is the only slot that
		// is not clickable.
		itemDefaultValuesOrResources[i] = R.drawable.divider_horizontal_bright;
		itemFontSizes[i] = 0;
		
		// These arrays are sent as parallel extras, so each must keep the slot order built above.
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", itemViewIds);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", itemTypes);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", itemClickable);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
		intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DEFAULT_RESOURCES", itemDefaultValuesOrResources);
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_SIZE", itemFontSizes);
		intent.putExtra("com.ixnoto.widgets.EXTRA_FONT_COLOR", itemFontColors);
	}	
	
	public static Uri getContentUri(Context context, int appWidgetId) {
		// Appends the widget id as the last path segment, so for example widget 42 gets
		// CONTENT_URI/42 and each widget has its own URI.
		return MyMessagingContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
	}

	public static Intent createListIntent(Context context, int appWidgetId) {
		Intent intent = PagedWidgetBase.createScrollStartIntent(context, appWidgetId);
		Uri dataUri = getContentUri(context, appWidgetId);
		putProviderExtras(context, appWidgetId, intent, dataUri.toString());
		putListLayoutExtras(context, appWidgetId, intent);
		// Stamps the intent with the current elapsed time, so two list intents for the same widget
		// never carry identical extras.
		intent.putExtra("com.ixnoto.widget.unique", SystemClock.elapsedRealtime());
		return intent;
	}
	
	public static Intent createContentIntent(Context context, int appWidgetId) {
		Uri dataUri = getContentUri(context, appWidgetId);
		return PagedWidgetBase.createScrollCloseIntent(context, appWidgetId, dataUri.toString());
	}

	@Override
	protected Class getWidgetClass() {
		return MessagingUpdateService.class;
	}
	
	@Override
	protected void handleViewClick(Context context, Intent intent) {
		// EXTRA_ITEM_POS holds space-separated tokens: token 0 is the item URI and token 1 the
		// contact URI.
		int item = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
		String[] tokens = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS").split(" ");
		if (item == R.id.messaging_item_image &&
			tokens.length >= 2)
		{
			String contactUri = tokens[1];
			if (contactUri.length() != 0)
			{
				Rect r;
				int mode;
				
				if (intent.hasExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS"))
				{
					r = intent.getParcelableExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS");
				}
				else
				{
					r = intent.getSourceBounds();
				}
				
				// Without any bounds, the quick contact gets a fixed rectangle and the large mode;
				// real bounds use the small mode anchored to the tapped view.
				if (r == null)
				{
					r = new Rect(0, 250, 0, 250);
					mode = ContactsContract.QuickContact.MODE_LARGE;
				}
				else
				{
					mode = ContactsContract.QuickContact.MODE_SMALL;
				}
				
				try
				{
					// If the quick contact fails, the contact URI is opened with a plain
					// ACTION_VIEW, and if that cannot start either, the click is dropped.
					ContactsContract.QuickContact.showQuickContact(context, r, Uri.parse(contactUri), mode, null);
				}
				catch (Exception ex)
				{
					Log.e("MessagingWidget", ex.getMessage());
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactUri));
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						context.startActivity(viewIntent);
					}
					catch (ActivityNotFoundException aex) { }
					catch (SecurityException sex) { }
				}
			}
		}
		else if (item != R.id.messaging_item_image && tokens.length >= 1)
		{
			String itemUri = tokens[0];
			if (itemUri.length() != 0)
			{
				// The incoming click intent is reused: redirected to the update service as an
				// ITEM_CLICK, it keeps its extras and gains the widget ids read from them, with
				// the item URI as data.
				int[] ids = WidgetIdUtils.getWidgetIdsFromBundle(context, intent.getExtras());
				
				intent.setClass(context, this.getWidgetClass());
				intent.setAction("com.ixnoto.widgets.core.action.ITEM_CLICK");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				intent.setData(Uri.parse(itemUri));
				context.startService(intent);
			}
		}
	}

	@Override
	public void onDisabled(Context context) {
		// Reloads are cancelled and the incoming-message receiver disabled before the base class
		// handles the disable; DONT_KILL_APP keeps the process running.
		cancelReload(context);
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, IncomingMessageReceiver.class),
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		PackageManager pm = context.getPackageManager();
		// The receiver is enabled at the same point where reloads start, using the interval and
		// wake setting stored under id 0, which default to one hour with delay-until-awake on.
		pm.setComponentEnabledSetting(new ComponentName(context, IncomingMessageReceiver.class),
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP);
    
		scheduleReload(context,
			PreferenceStore.getLong(context, 0, "MESSAGING_UPDATE_INTERVAL", AlarmManager.INTERVAL_HOUR),
			PreferenceStore.getBoolean(context, 0, "MESSAGING_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true));
	}
}
