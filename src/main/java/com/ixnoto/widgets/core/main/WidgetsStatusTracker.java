/*
 * Broadcast receiver that reports which widget families are placed on the home screen, but only
 * when the app-wide StatisticsEnabled flag is on. onReceive asks getActiveWidgetTypes for one
 * label per family that has at least one placed widget, sends a screen view per label, adds
 * calendar display-style events when a calendar widget exists, and sends whether the pro version
 * is installed. Placement is checked through AppWidgetManager ids per receiver class. Whatever the
 * flag, each call schedules the next report by storing nextUpdate one week ahead and committing
 * it.
 */
package com.ixnoto.widgets.core.main;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget2x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget3x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x3;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget4x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x4;
import com.ixnoto.widgets.core.bookmarks.receivers.BookmarksWidget5x5;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x2;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x5;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x2;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x3;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x5;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget3x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x2;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x5;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget2x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget3x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x5;
import com.ixnoto.widgets.core.say_what.receivers.SayWhatWidget4x1;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x2;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x3;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget4x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x4;
import com.ixnoto.widgets.core.timeline.receivers.TimelineWidget5x5;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x2;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x3;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x5;

import java.util.ArrayList;

public class WidgetsStatusTracker extends BroadcastReceiver {

	/**
	 * Checks families in a fixed order and adds each label at most once; for example, one placed
	 * CalendarWidget4x2 plus one TwitterWidget5x5 gives ["calendar", "twitter"], and no placed
	 * widgets gives an empty list.
	 */
	private ArrayList<String> getActiveWidgetTypes(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ArrayList<String> widgetTypes = new ArrayList<String>();
		if (hasAnyWidget(context, appWidgetManager, PeopleWidget2x4.class,PeopleWidget3x3.class, PeopleWidget4x3.class,
				PeopleWidget4x4.class, PeopleWidget5x4.class, PeopleWidget5x5.class)) {
			widgetTypes.add("people");
		}
		if (hasAnyWidget(context, appWidgetManager, BookmarksWidget2x4.class, BookmarksWidget3x3.class,
				BookmarksWidget4x3.class, BookmarksWidget4x4.class, BookmarksWidget5x4.class, BookmarksWidget5x5.class)) {
			widgetTypes.add("bookmarks");
		}
		if (hasAnyWidget(context, appWidgetManager, CalendarWidget3x3.class, CalendarWidget4x2.class,
				CalendarWidget4x3.class, CalendarWidget4x4.class, CalendarWidget5x4.class, CalendarWidget5x5.class)) {
			widgetTypes.add("calendar");
		}
		if (hasAnyWidget(context, appWidgetManager, MessagingWidget3x3.class, MessagingWidget4x2.class,
				MessagingWidget4x3.class, MessagingWidget4x4.class, MessagingWidget5x4.class, MessagingWidget5x5.class)) {
			widgetTypes.add("messaging");
		}
		if (hasAnyWidget(context, appWidgetManager, FacebookWidget4x2.class, FacebookWidget4x3.class, FacebookWidget4x4.class,
				FacebookWidget5x4.class, FacebookWidget5x5.class)) {
			widgetTypes.add("facebook");
		}
		if (hasAnyWidget(context, appWidgetManager, TwitterWidget4x2.class, TwitterWidget4x3.class, TwitterWidget4x4.class,
				TwitterWidget5x4.class, TwitterWidget5x5.class)) {
			widgetTypes.add("twitter");
		}
		if (hasAnyWidget(context, appWidgetManager, TimelineWidget4x2.class, TimelineWidget4x3.class, TimelineWidget4x4.class,
				TimelineWidget5x4.class, TimelineWidget5x5.class)) {
			widgetTypes.add("timeline");
		}
		
		if (hasAnyWidget(context, appWidgetManager, SayWhatWidget4x1.class)) {
			widgetTypes.add("say_what");
		}

		return widgetTypes;
	}

	/**
	 * Stops at the first class with a placed widget; a null or empty id array counts as none, and
	 * an empty class list returns false.
	 */
	private boolean hasAnyWidget(Context context, AppWidgetManager appWidgetManager, Class<?>... cls) {
		for (Class<?> clazz : cls) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz.getName()));
			if (appWidgetIds != null && appWidgetIds.length > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends one event per placed widget of each given class, labelled with its
	 * CalendarDisplayStyle-%d value, which defaults to 1 when unset; the value is read twice, once
	 * for the debug log and once for the label.
	 */
	private void logCalendarDisplayStyle(Context context,Class<?>... cls) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The application context is cast to this package's Application class to obtain the
		// Tracker.
		Tracker tracker = ((Application)context.getApplicationContext()).getTracker();
		for (Class<?> clazz : cls) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz.getName()));
			for(int i = 0;i < appWidgetIds.length;i++) {
				Log.d("label string", String.valueOf(PreferenceStore.getInt(context, appWidgetIds[i],
						"CalendarDisplayStyle-%d", 1)));
				tracker.send(new HitBuilders.EventBuilder().setCategory("calendar-pref").setAction("CALENDAR_DISPLAY_STYLE").setLabel(String.valueOf(
						PreferenceStore.getInt(context, appWidgetIds[i],
								"CalendarDisplayStyle-%d", 1))).build());
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("WidgetStatusTracker", "called");
		// Same global flag that AdvancedPreferencesActivity writes under id 0; when it is false no
		// hits are sent, but nextUpdate is still rescheduled.
		if(PreferenceStore.getBoolean(context, 0, "StatisticsEnabled", false)) {
			Tracker tracker = ((Application)context.getApplicationContext()).getTracker();
			ArrayList<String> widgetTypes= getActiveWidgetTypes(context);
			for (String widgetType : widgetTypes) {
				// The screen view carries the screen name currently set on the tracker, so each
				// hit is tagged with one widget type.
				tracker.setScreenName(widgetType);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			
			// Reuses the computed list rather than querying the calendar classes a second time.
			if(widgetTypes.contains("calendar")) {
				logCalendarDisplayStyle(context, CalendarWidget3x3.class, CalendarWidget4x2.class,
						CalendarWidget4x3.class, CalendarWidget4x4.class, CalendarWidget5x4.class, CalendarWidget5x5.class);
			}
			// The label is the text "true" or "false" from isProInstalled.
			tracker.send(new HitBuilders.EventBuilder().setCategory("widgets").setAction("ProInstalled")
					.setLabel(String.valueOf(ProVersionChecker.isProInstalled(context))).build());
		}
		// Next report is due one week from now
		PreferenceStore.putLong(context, 0, "nextUpdate", System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
		// WEEK_IN_MILLIS is 604800000 ms, so a call at time t stores t + 604800000 and commits it.
		PreferenceStore.commit();
	}
}
