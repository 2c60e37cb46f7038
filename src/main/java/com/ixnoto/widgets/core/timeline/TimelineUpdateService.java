/*
 * Background service for the timeline widgets. It builds each widget's frame, header, compose
 * button and stream-toggle buttons, routes item clicks to the Facebook or Twitter services, and
 * schedules periodic reloads. Its own two actions switch a per-widget preference between the self
 * stream (0) and the friends stream (1) and refresh only that widget; every other intent goes to
 * the paged base service. populateViews reads the same preference to highlight the matching
 * button, so a toggle shows after the refresh. List data, list intents and paging come from
 * TimelineWidget and the timeline content provider.
 */
package com.ixnoto.widgets.core.timeline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookUpdateDataService;
import com.ixnoto.widgets.core.facebook.FacebookUpdateService;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x2;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x3;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x5;
import com.ixnoto.widgets.core.twitter.TwitterUpdateDataService;
import com.ixnoto.widgets.core.twitter.TwitterUpdateService;

public class TimelineUpdateService extends PagedServiceBase {

	public TimelineUpdateService() {
		super("TimelineUpdateService");
	}

	private void showSelfStream(Intent intent) {
		Context context = getApplicationContext();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The default of -1 never equals 0, so a widget with no stored view is always written and
		// refreshed. A widget already on view 0 is left alone, with no refresh.
		if (PreferenceStore.getInt(context, appWidgetId, "TimelineView-%d", -1) != 0) {
			PreferenceStore.putInt(context, appWidgetId, "TimelineView-%d", 0);
			PreferenceStore.commit();
			refreshWidgets(context, false, appWidgetId);
		}
	}

	private void showFriendsStream(Intent intent) {
		Context context = getApplicationContext();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The same check for view 1. populateViews treats a missing value as 1, but here -1 makes
		// the first tap store the value and refresh.
		if (PreferenceStore.getInt(context, appWidgetId, "TimelineView-%d", -1) != 1) {
			PreferenceStore.putInt(context, appWidgetId, "TimelineView-%d", 1);
			PreferenceStore.commit();
			refreshWidgets(context, false, appWidgetId);
		}
	}

	@Override
	protected int getProFeatureId() {
		return R.string.timeline_is_pro_only;
	}

	@Override
	protected RemoteViews createFrame(Context context, int appWidgetId, ThemeProvider themeProvider) {
		// A theme may supply its own frame layout; an identifier of 0 means it has none, and the
		// base frame is used.
		int layout = themeProvider.findIdentifier("layout", "widget_frame_timeline");
		if (layout != 0)
			return new RemoteViews(themeProvider.getPackageName(), layout);
		
		return super.createFrame(context, appWidgetId, themeProvider);
	}

	@Override
	protected void populateViews(Context context, int appWidgetId, RemoteViews views, ThemeProvider themeProvider) {
		int headerId = themeProvider.resolveResourceId("id", R.id.header_text);
		int buttonLeftId = themeProvider.resolveResourceId("id", R.id.widget_button1);
		int buttonRightId = themeProvider.resolveResourceId("id", R.id.widget_button2);
		int buttonComposeId = themeProvider.resolveResourceId("id", R.id.widget_button4);
		if (headerId != 0)
			views.setTextViewText(headerId, context.getString(R.string.timeline));
		
		themeProvider.setThemedImage(views, buttonComposeId, R.drawable.button_compose);
		views.setViewVisibility(buttonComposeId, View.VISIBLE);
		Intent buildIntent = new Intent(context, PostComposer.class);
		buildIntent.putExtra("source", 0);
		buildIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Placing the intent's own URI in its data makes intents with different extras unequal as
		// PendingIntents, so entries sharing request code 0 are not merged and their extras are
		// not overwritten by FLAG_UPDATE_CURRENT.
		buildIntent.setData(Uri.parse(buildIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setOnClickPendingIntent(buttonComposeId, PendingIntent.getActivity(context, 0, buildIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		views.setViewVisibility(buttonRightId, View.VISIBLE);
		Intent friendsIntent = new Intent(context, getClass());
		friendsIntent.setAction("com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_FRIENDS_STREAM");
		friendsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data now includes the widget id extra, so each widget gets its own PendingIntent for
		// this action.
		friendsIntent.setData(Uri.parse(friendsIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setOnClickPendingIntent(buttonRightId, PendingIntent.getService(context, 0, friendsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		views.setViewVisibility(buttonLeftId, View.VISIBLE);
		Intent selfIntent = new Intent(context, getClass());
		selfIntent.setAction("com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_SELF_STREAM");
		selfIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		selfIntent.setData(Uri.parse(selfIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setOnClickPendingIntent(buttonLeftId, PendingIntent.getService(context, 0, selfIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		// A missing value counts as the friends stream (1). Only exactly 1 highlights the right
		// button; any other stored value, including 0, highlights the left one.
		int shownStream = PreferenceStore.getInt(context, appWidgetId, "TimelineView-%d", 1);
		if (shownStream == 1){
			themeProvider.setThemedImage(views, buttonLeftId, R.drawable.button_wall_left);
			themeProvider.setThemedImage(views, buttonRightId, R.drawable.button_home_right_selected);
		} else {
			themeProvider.setThemedImage(views, buttonLeftId, R.drawable.button_wall_left_selected);
			themeProvider.setThemedImage(views, buttonRightId, R.drawable.button_home_right);
		}
		
		// The logo appears only if the theme names a logo view that exists, the theme has a
		// logo_timeline drawable, and the per-widget ThemeShowIcon setting (default true) is on. A
		// named view that lacks the drawable, or has the setting off, is hidden.
		String idName = themeProvider.getString("logo_id");
		if (idName != null){
			int imageId = themeProvider.findIdentifier("id", idName);
			if (imageId != 0){
				int drawableId = themeProvider.findIdentifier("drawable", "logo_timeline");
				if (drawableId != 0 && PreferenceStore.getBoolean(context, appWidgetId, "ThemeShowIcon-%d", true)){
					views.setImageViewResource(imageId, drawableId);
					views.setViewVisibility(imageId, View.VISIBLE);
				} else {
					views.setViewVisibility(imageId, View.GONE);
				}
			}
		}
	}
	
	@Override
	protected void handleItemClick(Intent data, int[] appWidgetIds) {
		Uri value = data.getData();
		// A link id is a non-empty data URI whose scheme is not "intent". URIs written with
		// URI_INTENT_SCHEME carry that scheme and fall through to the base click handling.
		boolean isLinkId = value != null && !value.equals(Uri.EMPTY) && (value.getScheme() == null || !value.getScheme().equals("intent"));
		if (!isLinkId){
			super.handleItemClick(data, appWidgetIds);
			return;
		}

		String link = value.toString();
		// The data must be a source code and a target separated by one space. For example, "1
		// <uri>" goes to FacebookUpdateService and "0 <uri>" to TwitterUpdateService; any other
		// shape or code is dropped with no action. The incoming intent is reused with its data
		// replaced, so its action and extras reach the target service.
		String[] vals = link.split(" ");
		if (vals.length == 2){
			if(vals[0].equals(Integer.toString(1))){
				startService(data.setData(Uri.parse(vals[1])).setComponent(new ComponentName(this, FacebookUpdateService.class)));
			} else if (vals[0].equals(Integer.toString(0))){
				startService(data.setData(Uri.parse(vals[1])).setComponent(new ComponentName(this, TwitterUpdateService.class)));
			}
		}
	}

	@Override
	protected int[] getWidgetIds(Context context) {
		return WidgetIdUtils.getAllWidgetIds(context,
				TimelineWidget4x2.class,
				TimelineWidget4x3.class,
				TimelineWidget4x4.class,
				TimelineWidget5x4.class,
				TimelineWidget5x5.class);
	}

	@Override
	protected Class getConfigureActivity() {
		return TimelinePreferencesActivity.class;
	}

	@Override
	protected void reloadWidgets(Context context, boolean reschedule, int... appWidgetIds) {
		// Both data services are started on every call, even when no widgets remain, and the
		// reschedule flag is passed to them as the manual-reload extra.
		context.startService(new Intent(context, FacebookUpdateDataService.class)
		.setAction(Intent.ACTION_MAIN)
		.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", reschedule));

		context.startService(new Intent(context, TwitterUpdateDataService.class)
		.setAction(Intent.ACTION_MAIN)
		.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", reschedule));

		// With widgets present, the alarm is rescheduled only when reschedule is true; with none
		// left, it is cancelled.
		if (appWidgetIds.length > 0) {
			if (reschedule) {
				// Global settings are stored under widget id 0; the default interval of 3600000 ms
				// is one hour.
				long updateInterval = PreferenceStore.getLong(context, 0, "TIMELINE_UPDATE_INTERVAL", 3600000L);
				boolean waitUntilAwake = PreferenceStore.getBoolean(context, 0, "TIMELINE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
				WidgetBase.scheduleAlarm(context, updateInterval, waitUntilAwake, getClass());
			}
		} else {
			WidgetBase.cancelAlarm(context, getClass());
		}
	}

	@Override
	protected PagerWidget getPageController(Context context, int appWidgetId) {
		// Pagers are cached per widget id. The first request creates a DefaultPager and stores it,
		// so later calls reuse the same instance.
		PagerWidget pager = PagerWidget.getPager(context, appWidgetId);
		if (pager == null){
			pager = new DefaultPager(context, appWidgetId);
			PagerWidget.putPager(appWidgetId, pager);
		}
		
		return pager;
	}

	@Override
	protected Uri getDataUri(Context context, int appWidgetId) {
		return TimelineWidget.buildContentUri(context, appWidgetId);
	}

	@Override
	protected Intent getListIntent(Context context, int appWidgetId) {
		return TimelineWidget.createWidgetIntent(context, appWidgetId);
	}

	@Override
	protected Intent getRefreshIntent(Context context, int appWidgetId) {
		return TimelineWidget.createPagedIntent(context, appWidgetId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored rather than passed to the base class.
		if (intent != null) {
			String action = intent.getAction();
			if (TextUtils.equals(action, "com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_SELF_STREAM")) {
				showSelfStream(intent);
			} else if (TextUtils.equals(action, "com.ixnoto.widgets.core.timeline.action.ACTION_SHOW_FRIENDS_STREAM")) {
				showFriendsStream(intent);
			} else {
				super.onHandleIntent(intent);
			}
		}
	}
	
}
