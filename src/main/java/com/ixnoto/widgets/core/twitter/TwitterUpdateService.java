/*
 * Drives the Twitter home-screen widgets on top of PagedServiceBase. populateViews draws the
 * header, the compose button and three tab buttons. Their PendingIntents come back to this service
 * as show-home, show-mentions and show-messages actions. Those actions store the chosen view per
 * widget under "TwitterView-%d" and refresh the widget. Item clicks look up the stored post row
 * and hand it to a TwitterLauncher chosen by the "TwitterIntegrateWith-%d" preference, falling
 * back to the internal launcher. Reloads start TwitterUpdateDataService and keep the update alarm
 * scheduled or cancelled.
 */
package com.ixnoto.widgets.core.twitter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.ixnoto.widgets.core.timeline.PostComposer;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x2;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x3;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget4x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x4;
import com.ixnoto.widgets.core.twitter.receivers.TwitterWidget5x5;

public class TwitterUpdateService extends PagedServiceBase {
	private void showHomeView(Intent intent) {
		Context applicationContext = getApplicationContext();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Reads with default -1 so an unset preference counts as different from 0 and gets
		// written. The widget is refreshed only when the view actually changes.
		int current = PreferenceStore.getInt(applicationContext, widgetId, "TwitterView-%d", -1);

		if (current != 0) {
			PreferenceStore.putInt(applicationContext, widgetId, "TwitterView-%d", 0);
			PreferenceStore.commit();
			refreshWidgets(applicationContext, false, widgetId);
		}
	}

	public TwitterUpdateService() {
		super("TwitterUpdateService");
	}

	@Override
	protected RemoteViews createFrame(Context context, int widgetId, ThemeProvider themeProvider) {
		RemoteViews rv;
		int layoutId = themeProvider.findIdentifier("layout", "widget_frame_twitter");

		// A themed "widget_frame_twitter" layout wins; without one the base frame is used.
		if (layoutId != 0) {
			rv = new RemoteViews(themeProvider.getPackageName(), layoutId);
		} else {
			rv = super.createFrame(context, widgetId, themeProvider);
		}

		return rv;
	}

	@Override
	protected void populateViews(Context context, int widgetId, RemoteViews views, ThemeProvider themeProvider) {
		int headerId = themeProvider.resolveResourceId("id", R.id.header_text);
		int button1Id = themeProvider.resolveResourceId("id", R.id.widget_button1);
		int button2Id = themeProvider.resolveResourceId("id", R.id.widget_button2);
		int button3Id = themeProvider.resolveResourceId("id", R.id.widget_button3);
		int button4Id = themeProvider.resolveResourceId("id", R.id.widget_button4);

		if (headerId != 0) {
			views.setTextViewText(headerId, context.getString(R.string.twitter));
		}

		themeProvider.setThemedImage(views, button4Id, R.drawable.button_compose);
		views.setViewVisibility(button4Id, View.VISIBLE);
		Intent intent = new Intent(context, PostComposer.class);
		intent.putExtra("source", 2);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each intent gets its own intent-scheme URI as data. Intents differing only in extras
		// would otherwise match, and with request code 0 and FLAG_UPDATE_CURRENT, PendingIntents
		// for different widgets would replace each other.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(button4Id, pending);

		// Tab buttons map as button1 to mentions, button2 to home and button3 to messages; button4
		// is compose.
		views.setViewVisibility(button3Id, View.VISIBLE);
		intent = new Intent(context, getClass());
		intent.setAction("com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_MESSAGES");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(button3Id, pending);

		views.setViewVisibility(button2Id, View.VISIBLE);
		intent = new Intent(context, getClass());
		intent.setAction("com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_HOME");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(button2Id, pending);

		views.setViewVisibility(button1Id, View.VISIBLE);
		intent = new Intent(context, getClass());
		intent.setAction("com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_MENTIONS");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(button1Id, pending);
		
		int current = PreferenceStore.getInt(context, widgetId, "TwitterView-%d", 0);

		// 0 = home, 1 = mentions, 2 = messages
		switch (current) {
		case 0:
			themeProvider.setThemedImage(views, button3Id, R.drawable.button_messages_right);
			themeProvider.setThemedImage(views, button2Id, R.drawable.button_home_center_selected);
			themeProvider.setThemedImage(views, button1Id, R.drawable.button_mentions_left);
			break;

		case 1:
			themeProvider.setThemedImage(views, button3Id, R.drawable.button_messages_right);
			themeProvider.setThemedImage(views, button2Id, R.drawable.button_home_center);
			themeProvider.setThemedImage(views, button1Id, R.drawable.button_mentions_left_selected);
			break;

		case 2:
			themeProvider.setThemedImage(views, button3Id, R.drawable.button_messages_right_selected);
			themeProvider.setThemedImage(views, button2Id, R.drawable.button_home_center);
			themeProvider.setThemedImage(views, button1Id, R.drawable.button_mentions_left);
			break;
		}
		
		String logoIdString = themeProvider.getString("logo_id");

		if (logoIdString != null) {
			int logoId = themeProvider.findIdentifier("id", logoIdString);

			if (logoId != 0) {
				int logoDrawable = themeProvider.findIdentifier("drawable", "logo_twitter");

				// The logo is hidden when the theme has no Twitter logo drawable or the widget's
				// "ThemeShowIcon-%d" preference is false.
				if (logoDrawable != 0 && PreferenceStore.getBoolean(context, widgetId, "ThemeShowIcon-%d", true)) {
					views.setImageViewResource(logoId, logoDrawable);
					views.setViewVisibility(logoId, View.VISIBLE);
				} else {
					views.setViewVisibility(logoId, View.GONE);
				}
			}
		}
	}

	@Override
	protected void handleItemClick(Intent intent, int[] appWidgetIds) {
		Uri data = intent.getData();

		// Only a single-widget click whose data is a real, non-intent-scheme URI is handled here.
		// Intent-scheme data, as set on the frame buttons, and all other cases go to the base
		// class.
		if (data != null && appWidgetIds != null && appWidgetIds.length == 1 && !data.equals(Uri.EMPTY) && (data.getScheme() == null || !data.getScheme().equals("intent"))) {
			String uri = data.toString();
			TwitterLauncher launcher = TwitterLauncher.launcherFor(PreferenceStore.getIntFromString(this, appWidgetIds[0], "TwitterIntegrateWith-%d", 0));

			// The clicked URI string is matched against the row _ID of the main Twitter table.
			Cursor cursor = getContentResolver().query(TwitterContentProvider.contentUri.buildUpon().appendEncodedPath("main").build(),
					new String[] { PostColumn._TYPE.name(), PostColumn.POST_ID.name(), PostColumn.SENDER_ID.name(), PostColumn.SENDER_NAME.name(),
							PostColumn.RETWEET_POST_ID.name(), PostColumn.RETWEET_SENDER_ID.name(), PostColumn.RETWEET_SENDER_NAME.name(), PostColumn.TIME.name(),
							PostColumn.MESSAGE.name(), }, PostColumn._ID + "=?", new String[] { uri }, null);

			if (cursor != null && cursor.moveToFirst()) {
				String senderName;

				int type = cursor.getInt(0);
				String postId = cursor.getString(1);
				String senderId = cursor.getString(2);
				String name = cursor.getString(3);
				String rtPostId = cursor.getString(4);
				String rtSenderId = cursor.getString(5);
				String rtSenderName = cursor.getString(6);
				long time = cursor.getLong(7);
				String message = cursor.getString(8);
				String screenName = null;

				// direct messages store "sender > recipient" as the name
				if (name == null) {
					senderName = null;
				} else {
					// Example: "alice > bob" gives "alice"; names without " > " pass through
					// whole.
					senderName = name.split(" > ")[0];
				}

				if (senderId == null) {
					senderId = senderName;
				}

				// A row with an empty or missing POST_ID launches nothing.
				if (postId != null && !postId.equals("")) {
					// For the PLUME launchers, screenName carries the signed-in user's id as a
					// string.
					if (launcher.getType() == LaunchType.PLUME.ordinal() || launcher.getType() == LaunchType.PLUME_PREMIUM.ordinal()) {
						screenName = String.valueOf(TwitterSession.getUserId(this, null));
						senderId = senderName;
					}

					if (launcher.getType() == LaunchType.INTERNAL.ordinal()) {
						// The internal launcher receives the row URI instead of the remote post
						// id.
						postId = uri;
					}

					// For SEESMIC, a row with complete retweet data is opened by its retweet post
					// id and retweeter name.
					if ((launcher.getType() == LaunchType.SEESMIC.ordinal()) && (rtPostId != null) && !rtPostId.equals("") && (rtSenderId != null) && (rtSenderName != null)) {
						postId = rtPostId;
						senderName = rtSenderName;
					}

					// If an external launcher fails, the post is opened internally using the row
					// URI rather than any substituted id.
					if (!launcher.launchStatus(this, screenName, senderName, postId, time, message, type) && (launcher.getType() != LaunchType.INTERNAL.ordinal())) {
						launcher = TwitterLauncher.launcherFor(LaunchType.INTERNAL.ordinal());
						launcher.launchStatus(this, screenName, senderName, uri, time, message, type);
					}
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} else {
			super.handleItemClick(intent, appWidgetIds);
		}
	}

	@Override
	protected boolean launchSelectedApp(Context context, int widgetId) {
		// Runs only when the base class did not launch an app, and always reports true. The
		// launcher opens the screen matching the widget's current view. If it fails and is not
		// type 0, the type 0 launcher is tried.
		if (!super.launchSelectedApp(context, widgetId)) {
			TwitterLauncher launcher = TwitterLauncher.launcherFor(PreferenceStore.getIntFromString(context, widgetId, "TwitterIntegrateWith-%d", 0));

			int current = PreferenceStore.getInt(context, widgetId, "TwitterView-%d", 0);

			switch (current) {
			case 1:
				if (!launcher.launchMentions(context)) {
					if (launcher.getType() != 0) {
						launcher = TwitterLauncher.launcherFor(0);
						launcher.launchMentions(context);
					}
				}
				
				break;
				
			case 2:
				if (!launcher.launchMessages(context)) {
					if (launcher.getType() != 0) {
						launcher = TwitterLauncher.launcherFor(0);
						launcher.launchMessages(context);
					}
				}
				
				break;
				
			default:
				if (!launcher.launch(context)) {
					if (launcher.getType() != 0) {
						launcher = TwitterLauncher.launcherFor(0);
						launcher.launch(context);
					}
				}
				
				break;
			}
		}
		
		return true;
	}

	@Override
	protected int[] getWidgetIds(Context context) {
		// Covers the five Twitter widget receiver sizes.
		return WidgetIdUtils.getAllWidgetIds(context, TwitterWidget4x2.class, TwitterWidget4x3.class, TwitterWidget4x4.class, TwitterWidget5x4.class, TwitterWidget5x5.class);
	}

	@Override
	protected Class getConfigureActivity() {
		return TwitterPreferencesActivity.class;
	}

	@Override
	protected void reloadWidgets(Context context, boolean manualReload, int... appWidgetIds) {
		// Every reload starts a data fetch, passing along whether it was manual so the data
		// service can throttle and toast.
		context.startService(new Intent(context, TwitterUpdateDataService.class).setAction(Intent.ACTION_MAIN).putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", manualReload));
		
		// With widgets present, the alarm is rescheduled only on manual reloads. The interval
		// defaults to 3600000 ms, one hour, and is read under widget id 0. With no widgets the
		// alarm is cancelled.
		if (appWidgetIds.length > 0) {
			if (manualReload) {
				long interval = PreferenceStore.getLong(context, 0, "TWITTER_UPDATE_INTERVAL", 3600000L);
				boolean wakeup = PreferenceStore.getBoolean(context, 0, "TWITTER_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
				WidgetBase.scheduleAlarm(context, interval, wakeup, getClass());
			}
		} else {
			WidgetBase.cancelAlarm(context, getClass());
		}
	}

	@Override
	protected PagerWidget getPageController(Context context, int appWidgetId) {
		// Pagers are cached per widget id; a DefaultPager is created and stored on first use.
		PagerWidget controller = PagerWidget.getPager(context, appWidgetId);

		if (controller == null) {
			controller = new DefaultPager(context, appWidgetId);
			PagerWidget.putPager(appWidgetId, controller);
		}

		return controller;
	}
	
	@Override
	protected Uri getDataUri(Context context, int widgetId) {
		return TwitterWidget.getContentUri(context, widgetId);
	}
	
	@Override
	protected Intent getListIntent(Context context, int widgetId) {
		return TwitterWidget.buildIntent(context, widgetId);
	}

	@Override
	protected Intent getRefreshIntent(Context context, int widgetId) {
		return TwitterWidget.buildIntentForUri(context, widgetId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// The three tab actions are handled here, before any base class handling; every other
			// action goes to the base class.
			if (TextUtils.equals(action, "com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_HOME")) {
				showHomeView(intent);
			} else if (TextUtils.equals(action, "com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_MENTIONS")) {
				showMentionsView(intent);
			} else if (TextUtils.equals(action, "com.ixnoto.widgets.core.twitter.action.ACTION_SHOW_MESSAGES")) {
				showMessagesView(intent);
			} else {
				super.onHandleIntent(intent);
			}
		}
	}

	private void showMentionsView(Intent intent) {
		Context applicationContext = getApplicationContext();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Same pattern as showHomeView with view 1, mentions.
		int current = PreferenceStore.getInt(applicationContext, widgetId, "TwitterView-%d", -1);

		if (current != 1) {
			PreferenceStore.putInt(applicationContext, widgetId, "TwitterView-%d", 1);
			PreferenceStore.commit();
			refreshWidgets(applicationContext, false, widgetId);
		}
	}

	private void showMessagesView(Intent intent) {
		Context applicationContext = getApplicationContext();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Same pattern as showHomeView with view 2, messages.
		int current = PreferenceStore.getInt(applicationContext, widgetId, "TwitterView-%d", -1);

		if (current != 2) {
			PreferenceStore.putInt(applicationContext, widgetId, "TwitterView-%d", 2);
			PreferenceStore.commit();
			refreshWidgets(applicationContext, false, widgetId);
		}
	}
}
