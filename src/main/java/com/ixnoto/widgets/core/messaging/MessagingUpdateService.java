/*
 * Background service that builds and refreshes the messaging widgets. It supplies each widget's
 * frame, header and buttons, its pager, its content-provider URI and its list and refresh intents,
 * the last three delegated to MessagingWidget. onHandleIntent adds one action of its own,
 * mark-as-read, which marks messages read through MyMessagingContentProvider and reports the count
 * in a toast posted to mainHandler. Every other non-null intent goes to the base handler. Reloads
 * refresh the given widget ids and keep one shared update alarm, configured from id 0 settings,
 * running while any widget exists.
 */
package com.ixnoto.widgets.core.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ToastRunnable;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget3x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x2;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x3;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x4;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget5x5;

public class MessagingUpdateService extends PagedServiceBase {
	public MessagingUpdateService() {
		super("MessagingUpdateService");
	}

	/**
	 * Bound to the looper of the thread that constructs the service; onHandleIntent posts its
	 * toasts through it.
	 */
	private Handler mainHandler = new Handler();
	
	@Override
	protected RemoteViews createFrame(Context context, int appWidgetId, ThemeProvider themeContext) {
		// Inflate custom frame or use default
		int frameID = themeContext.findIdentifier("layout", "widget_frame_messaging");
		// findIdentifier yields 0 when the theme has no messaging-specific frame, which falls
		// through to the base frame.
		if (frameID != 0)
		{
			return new RemoteViews(themeContext.getPackageName(), frameID);
		}
		
		return super.createFrame(context, appWidgetId, themeContext);
	}
	
	@Override
	protected void populateViews(Context context, int appWidgetId, RemoteViews views, ThemeProvider themeContext) {
		Intent external;
		PendingIntent pIntent;
		
		// Ids are resolved through the theme; button3 becomes the mark-as-read button and button4
		// the compose button.
		int iconImageID = themeContext.resolveResourceId("id", R.id.widget_button3);
		int composeImageID = themeContext.resolveResourceId("id", R.id.widget_button4);
		int headerID = themeContext.resolveResourceId("id", R.id.header_text);
		
		if (headerID != 0)
		{
			String header = context.getString(R.string.messaging);
			views.setTextViewText(headerID, header);
		}
		
		themeContext.setThemedImage(views, iconImageID, R.drawable.button_check);
		views.setViewVisibility(iconImageID, View.VISIBLE);
		external = new Intent(context, this.getClass());
		external.setAction("com.ixnoto.widgets.core.messaging.action.ACTION_MARK_AS_READ");
		// Request code 0 and an intent with no extras give one mark-as-read PendingIntent shared
		// by all widgets, which fits an action that applies to all messages.
		pIntent = PendingIntent.getService(context, 0, external, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(iconImageID, pIntent);
		
		external = new Intent(context, this.getClass());
		external.setAction("com.ixnoto.widgets.core.action.ITEM_CLICK");
		external.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		themeContext.setThemedImage(views, composeImageID, R.drawable.button_compose);
		views.setViewVisibility(composeImageID, View.VISIBLE);
		Intent message = new Intent(Intent.ACTION_VIEW);
		message.setType("vnd.android-dir/mms-sms");
		message.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The compose intent is serialised with toUri and carried as the data URI of an ITEM_CLICK
		// request to this service; the differing data also keeps this PendingIntent distinct from
		// the mark-as-read one.
		external.setData(Uri.parse(message.toUri(Intent.URI_INTENT_SCHEME)));
		pIntent = PendingIntent.getService(context, 0, external, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(composeImageID, pIntent);
		
		String logoIdStr = themeContext.getString("logo_id");
		// The logo is optional: a theme without a logo_id string, or whose id is not found, leaves
		// the view untouched; otherwise it is shown only if the theme has logo_messaging and the
		// widget's ThemeShowIcon setting (default true) allows it.
		if (logoIdStr != null)
		{
			int logoID = themeContext.findIdentifier("id", logoIdStr);
			if (logoID != 0)
			{
				int iconID = themeContext.findIdentifier("drawable", "logo_messaging");
				if (iconID != 0 &&
					PreferenceStore.getBoolean(context, appWidgetId, "ThemeShowIcon-%d", true))
				{
					views.setImageViewResource(logoID, iconID);
					views.setViewVisibility(logoID, View.VISIBLE);
				}
				else
				{
					views.setViewVisibility(logoID, View.GONE);
				}
			}
		}
	}
	
	@Override
	protected boolean launchSelectedApp(Context context, int appWidgetId) {
		// When the base class launches nothing, the default messaging app is opened by its MIME
		// type; a failed start is only logged, and true is returned in every case.
		if (!super.launchSelectedApp(context, appWidgetId))
		{
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setType("vnd.android-dir/mms-sms");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			try
			{
				context.startActivity(i);
			}
			catch (Exception ex)
			{
				Log.e("MessagingUpdateService", ex.getMessage());
			}
		}
		
		return true;
	}
	
	@Override
	protected int[] getWidgetIds(Context context) {
		// Gathers ids from all six size providers, so this one service refreshes every widget
		// size.
		return WidgetIdUtils.getAllWidgetIds(context,
			MessagingWidget3x3.class,
			MessagingWidget4x3.class,
			MessagingWidget4x4.class,
			MessagingWidget4x2.class,
			MessagingWidget5x4.class,
			MessagingWidget5x5.class);
	}
	
	@Override
	protected Class getConfigureActivity() {
		return MessagingPreferencesActivity.class;
	}
	
	@Override
	protected void reloadWidgets(Context context, boolean resetAlarm, int... widgetIds) {
		refreshWidgets(context, !resetAlarm, widgetIds);
		
		// With no widgets left the alarm is cancelled. The interval and wake setting are read
		// under id 0, so they apply to all widgets; the default is one hour.
		if (widgetIds.length > 0)
		{
			if (resetAlarm)
			{
				WidgetBase.scheduleAlarm(
					context,
					PreferenceStore.getLong(context, 0, "MESSAGING_UPDATE_INTERVAL", AlarmManager.INTERVAL_HOUR),
					PreferenceStore.getBoolean(context, 0, "MESSAGING_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true),
					this.getClass());
			}
		}
		else
		{
			WidgetBase.cancelAlarm(context, this.getClass());
		}
	}
	
	@Override
	protected PagerWidget getPageController(Context context, int appWidgetId) {
		// Pagers are cached per widget id; the first call creates a DefaultPager and registers it,
		// so later calls reuse the same instance.
		PagerWidget p = PagerWidget.getPager(context, appWidgetId);
		if (p == null)
		{
			p = new DefaultPager(context, appWidgetId);
			PagerWidget.putPager(appWidgetId, p);
		}
		return p;
	}
	
	@Override
	protected Uri getDataUri(Context context, int appWidgetId) {
		return MessagingWidget.getContentUri(context, appWidgetId);
	}
	
	@Override
	protected Intent getListIntent(Context context, int appWidgetId) {
		return MessagingWidget.createListIntent(context, appWidgetId);
	}
	
	@Override
	protected Intent getRefreshIntent(Context context, int appWidgetId) {
		return MessagingWidget.createContentIntent(context, appWidgetId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and is not passed to the base handler.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (TextUtils.equals(action, "com.ixnoto.widgets.core.messaging.action.ACTION_MARK_AS_READ"))
			{
				Context context = getApplicationContext();
				// A result of -1 suppresses the toast; otherwise, for example, 3 gives "3 messages
				// marked as read".
				int rowCount = MyMessagingContentProvider.markAllAsRead(context);
				if (rowCount != -1)
				{
					String message = Integer.toString(rowCount) + " messages marked as read";
					// Android shows toasts only from a thread with a looper, so the toast is
					// posted to mainHandler rather than shown here.
					mainHandler.post(new ToastRunnable(context, message));
				}
			}
			else
			{
				super.onHandleIntent(intent);
			}
		}
	}
}
