/*
 * Fills in the PagedServiceBase hooks for the bookmarks widgets. It builds the themed frame and
 * header, handles taps on widget items, launches a browser app, lists the widget ids of the six
 * bookmarks receiver sizes, schedules or cancels the update alarm and picks a pager type for each
 * display style. A tap on a folder URI changes the widget's stored current folder and redraws the
 * widget. Any other tap opens the item through the configured content provider and falls back to a
 * generic view intent. Data and intent URIs come from BookmarksWidget for each widget id.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.CursorPagerWidget;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget2x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget3x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x5;

public class BookmarksUpdateService extends PagedServiceBase {
	
	public BookmarksUpdateService() {
		super("BookmarksUpdateService");
	}

	@Override
	protected RemoteViews createFrame(Context context, int appWidgetId, ThemeProvider theme) {
		
		// A theme may ship its own bookmarks frame; findIdentifier returns 0 when it does not, and
		// the base frame is used instead.
		int layout = theme.findIdentifier("layout", "widget_frame_bookmarks");
		RemoteViews frame = null;
    	if(layout != 0) {
    		frame = new RemoteViews(theme.getPackageName(), layout);
    	}
    	
    	if(frame == null) {
    		frame = super.createFrame(context, appWidgetId, theme);
    	}
		
		return frame;
	}

	@Override
	protected void populateViews(Context context, int appWidgetId, RemoteViews frame, ThemeProvider theme) {
		
		// Theme lookups return 0 when a resource is absent, and a view is only changed when its id
		// is found.
		int header = theme.resolveResourceId("id", R.id.header_text);
		if(header != 0) {
			frame.setTextViewText(header, context.getString(R.string.bookmarks));
		}
		
		// The logo is shown only if the theme names a logo view, both that view and a
		// logo_bookmarks drawable exist, and the widget's ThemeShowIcon setting (default true) is
		// on. Otherwise a found logo view is hidden.
		String logoProp = theme.getString("logo_id");
		if(logoProp != null) {
			header = theme.findIdentifier("id", logoProp);
			
			if(header != 0) {
				int drawable = theme.findIdentifier("drawable", "logo_bookmarks");
				if(drawable != 0 && PreferenceStore.getBoolean(context, appWidgetId, "ThemeShowIcon-%d", true)) {
					frame.setImageViewResource(header, drawable);
					frame.setViewVisibility(header, View.VISIBLE);
				} else {
					frame.setViewVisibility(header, View.GONE);
				}
			}
		}
		
	}
	
	@Override
	protected void handleItemClick(Intent intent, int[] appWidgetIds) {
		boolean error = false;
		Uri selectionUri = intent.getData();
		
		// Taps with no data, or with Uri.EMPTY, do nothing.
		if(selectionUri == null || selectionUri.equals(Uri.EMPTY)) {
			return;
		}
		
		// Only the first widget id is used for preference reads, even when several ids are given.
		int appWidgetId = appWidgetIds[0];
		
		int providerType = PreferenceStore.getIntFromString(this, appWidgetId, "BookmarksContentProvider-%d", 0);
		
		// Folder navigation happens only for a single widget. The id is the text after the first
		// underscore, so "folder_42" gives 42, and it becomes the current folder. Widgets that
		// allow scrolling are redrawn by a change notification on their data URI; other widgets
		// get a full refresh.
		if(appWidgetIds.length == 1 && selectionUri.toString().startsWith("folder")) { // folder
			
			long folderId = Integer.valueOf(selectionUri.toString().split("_")[1]);
			PreferenceStore.putLong(this, appWidgetId, "BookmarksCurrentFolder-%d", folderId);
			PreferenceStore.commit();
			
			if(WidgetBase.isScrollAllowed(this, appWidgetId)) {
				getContentResolver().notifyChange(getDataUri(this, appWidgetId), null);
			} else {
				refreshWidgets(getApplicationContext(), true, appWidgetIds);
			}
			
		} else {
			
			// Any other tap treats the data as a URL and opens it through the configured
			// provider's view intent. If that throws, a plain ACTION_VIEW marked browsable and
			// started in a new task is tried, and a second failure is only logged.
			ThumbnailProvider provider = ThumbnailProvider.forType(providerType);
			
			try {
				startActivity(provider.getViewIntent(this, selectionUri.toString()));
			} catch(Exception e) {
				Log.e("BookmarksUpdateService", e.getMessage());
				error = true;
			}
			
			if(error) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, selectionUri);
				browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(browserIntent);
				} catch(Exception e2) {
					Log.e("BookmarksUpdateService", e2.getMessage());
				}
			}
		}
	}

	@Override
	protected boolean launchSelectedApp(Context context, int appWidgetId) {
		
		// A launch by the base class comes first. Otherwise the configured provider's launch
		// intent is used, and then a default web page in any browser. The method returns true in
		// every case, even when both attempts fail.
		if(super.launchSelectedApp(context, appWidgetId)) {
			return true;
		}
		
		boolean error = false;
		int providerType = PreferenceStore.getIntFromString(context, appWidgetId, "BookmarksContentProvider-%d", 0);
		ThumbnailProvider provider = ThumbnailProvider.forType(providerType);
		
		try {
			context.startActivity(provider.getLaunchIntent(context));
		} catch(Exception e) {
			Log.e("BookmarksUpdateService", e.getMessage());
			error = true;
		}
		
		if(error) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch(Exception e) {
				Log.e("BookmarksUpdateService", e.getMessage());
			}
		}
		
		return true;
	}
	
	@Override
	protected int[] getWidgetIds(Context context) {
		// Ids are gathered across all six bookmarks receiver sizes, so alarms and refreshes cover
		// every placed bookmarks widget.
		return WidgetIdUtils.getAllWidgetIds(
				context,
				BookmarksWidget2x4.class,
				BookmarksWidget4x3.class, BookmarksWidget4x4.class,
				BookmarksWidget3x3.class, BookmarksWidget5x4.class, BookmarksWidget5x5.class);
	}

	@Override
	protected Class getConfigureActivity() {
		return BookmarksPreferencesActivity.class;
	}

	@Override
	protected void reloadWidgets(Context context, boolean noAlarm, int... appWidgetIds) {
		
		// The refresh runs first. When ids are present and noAlarm is true, the alarm is scheduled
		// here from the global settings stored under widget id 0; the defaults are half a day and
		// delay-until-awake. With no ids left, the alarm is cancelled.
		refreshWidgets(context, !noAlarm, appWidgetIds);
		
		if(appWidgetIds.length > 0) {
			if(noAlarm) {
				long updateInterval = PreferenceStore.getLong(context, 0, "BOOKMARKS_UPDATE_INTERVAL", AlarmManager.INTERVAL_HALF_DAY);
				boolean delayUntilAwake = PreferenceStore.getBoolean(context, 0, "BOOKMARKS_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
				WidgetBase.scheduleAlarm(context, updateInterval, delayUntilAwake, getClass());
			}
		} else {
			WidgetBase.cancelAlarm(context, getClass());
		}
	}

	@Override
	protected PagerWidget getPageController(Context context, int appWidgetId) {
		
		// The cached pager for this widget, if any, is checked below against the current display
		// style.
		PagerWidget pager = PagerWidget.getPager(context, appWidgetId);
		
		// Style 0 (the grid) uses CursorPagerWidget and other styles use DefaultPager. A cached pager of the
		// wrong type is replaced, so style changes apply on the next update.
		if(BookmarksWidget.getDisplayStyle(context, appWidgetId) == 0) {

			if(!(pager instanceof CursorPagerWidget)) {
				PagerWidget.removePager(appWidgetId);
				pager = null;
			}
			if(pager == null) {
				pager = new CursorPagerWidget(context, appWidgetId);
				PagerWidget.putPager(appWidgetId, pager);
			}

		} else {

			if(!(pager instanceof DefaultPager)) {
				PagerWidget.removePager(appWidgetId);
				pager = null;
			}
			if(pager == null) {
				pager = new DefaultPager(context, appWidgetId);
				PagerWidget.putPager(appWidgetId, pager);
			}

		}
		
		return pager;
	}

	@Override
	protected Uri getDataUri(Context context, int appWidgetId) {
		// The data URI, list intent and refresh intent all come from BookmarksWidget for this
		// widget id.
		return BookmarksWidget.getContentUri(context, appWidgetId);
	}

	@Override
	protected Intent getListIntent(Context context, int appWidgetId) {
		return BookmarksWidget.createWidgetIntent(context, appWidgetId);
	}

	@Override
	protected Intent getRefreshIntent(Context context, int appWidgetId) {
		return BookmarksWidget.createUriIntent(context, appWidgetId);
	}
	
}
