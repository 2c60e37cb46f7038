/*
 * Runs the calendar widgets' button actions and builds their frame, keeping each widget in one of
 * two modes chosen by the stored CalendarAgendaVisible-%d flag: a month grid or an agenda list.
 * onHandleIntent routes the calendar actions to handlers that edit per-widget preferences and then
 * call updateWidget, and passes other actions to the base class. Each widget can have two cached
 * pagers, the month CalendarWidgetProvider under -widgetId and the agenda DefaultPager under
 * widgetId, and a requery drops both so getPageController rebuilds them. populateViews wires the
 * header and buttons 3 to 5 to PendingIntents that come back to this service as those same
 * actions.
 */
package com.ixnoto.widgets.core.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x2;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x5;

import java.net.URISyntaxException;

public class CalendarUpdateService extends PagedServiceBase {
	//---------------------------------------------------------------------------------------------
	public CalendarUpdateService() {
		super("CalendarUpdateService");
	}
	//---------------------------------------------------------------------------------------------
	private void refreshWidget(int widgetId, Context context) {
		// Used for refreshes coming from the list scroller; true makes updateWidget drop and
		// rebuild both pagers.
		updateWidget(context, widgetId, true);
	}
	//---------------------------------------------------------------------------------------------
	private void saveCalibration(Context context, int widgetId, Rect bounds, boolean landscape) {
		// Calibration needs a non-zero widget id and the source bounds of the tapped view; without
		// either, nothing is stored or redrawn.
		if (widgetId != 0 && bounds != null) {
			// Width and height go to the landscape or the portrait key set, and only that
			// orientation's calibrate flag is set to false; the other orientation's keys stay
			// untouched.
			if (landscape) {
				PreferenceStore.putInt(context, widgetId, "CalendarCalibrateLW-%d", bounds.width());
				PreferenceStore.putInt(context, widgetId, "CalendarCalibrateLH-%d", bounds.height());
				PreferenceStore.putBoolean(context, widgetId, "CalendarCalibrateL-%d", false);
			} else {
				PreferenceStore.putInt(context, widgetId, "CalendarCalibratePW-%d", bounds.width());
				PreferenceStore.putInt(context, widgetId, "CalendarCalibratePH-%d", bounds.height());
				PreferenceStore.putBoolean(context, widgetId, "CalendarCalibrateP-%d", false);
			}
			// The writes are committed before updateWidget rebuilds the widget.
			PreferenceStore.commit();
			updateWidget(context, widgetId, true);
		}
	}
	//---------------------------------------------------------------------------------------------
	private void handleHeaderClick(int[] widgetIds, Context context) {
		for (int widgetId : widgetIds) {
			// Only the month pager is a CalendarWidgetProvider; in agenda mode this is a
			// DefaultPager, so the widget is only redrawn, with no reset.
			PagerWidget ctrl = getPageController(context, widgetId);
			if (ctrl instanceof CalendarWidgetProvider) {
				((CalendarWidgetProvider)ctrl).resetToCurrentMonth();
			}
			// No requery here: the reset month is held in the cached pager, and a requery would
			// discard that pager.
			updateWidget(context, widgetId, false);
		}
	}
	//---------------------------------------------------------------------------------------------
	private void switchView(int[] widgetIds, Context context, Intent intent, Bundle bundle) {
		for (int widgetId : widgetIds) {
			// The extra keys are the preference key patterns used literally; a missing flag reads
			// as false, which selects month mode.
			boolean agendaVisible = bundle.getBoolean("CalendarAgendaVisible-%d");
			PreferenceStore.putBoolean(context, widgetId, "CalendarAgendaVisible-%d", agendaVisible);
			boolean reloadServiceData = false;
			// Entering agenda mode stores the tapped date if one was sent, or clears any old date;
			// both paths requery. Returning to month mode stores only the flag and redraws without
			// a requery.
			if (agendaVisible) {
				if (intent.hasExtra("CalendarAgendaDate-%d")) {
					long time = bundle.getLong("CalendarAgendaDate-%d");
					PreferenceStore.putLong(context, widgetId, "CalendarAgendaDate-%d", time);
					reloadServiceData = true;
				} else {
					PreferenceStore.removeKeys(context, widgetId, "CalendarAgendaDate-%d");
					reloadServiceData = true;
				}
			}
			PreferenceStore.commit();
			updateWidget(context, widgetId, reloadServiceData);
		}
	}
	//---------------------------------------------------------------------------------------------
	private void handlePagePrev(int[] widgetIds, Context context) {
		for (int widgetId : widgetIds) {
			// Clearing the stored year, month and agenda date, then requerying, leaves neither
			// mode with a stored position.
			PreferenceStore.removeKeys(context, widgetId, "CalendarYear-%d", "CalendarMonth-%d");
			PreferenceStore.removeKeys(context, widgetId, "CalendarAgendaDate-%d");
			updateWidget(context, widgetId, true);
		}
	}
	//---------------------------------------------------------------------------------------------
    @Override
    protected RemoteViews createFrame(Context context, int widgetId, ThemeProvider theme) {
    	int layoutId = theme.findIdentifier("layout", "widget_frame_calendar");
    	// A result of 0 means the theme has no widget_frame_calendar layout, and the base frame is
    	// used instead.
    	return layoutId != 0 ? new RemoteViews(theme.getPackageName(), layoutId) : super.createFrame(context, widgetId, theme); 
    }
	//---------------------------------------------------------------------------------------------
	@Override
	protected void populateViews(Context context, int widgetId, RemoteViews views, ThemeProvider theme) {
		Context appContext = getApplicationContext();
		boolean agendaVisible = PreferenceStore.getBoolean(appContext, widgetId, "CalendarAgendaVisible-%d", false);
		boolean isShortHeader = theme.getBoolean("calendar_short_header", false);
		int tvHeaderId = theme.resolveResourceId("id", R.id.header_text);
		int widget_button3 = theme.resolveResourceId("id", R.id.widget_button3);
		int widget_button4 = theme.resolveResourceId("id", R.id.widget_button4);
		int widget_button5 = theme.resolveResourceId("id", R.id.widget_button5);
		if (!agendaVisible) {
			// With the flag false, getPageController returns the pager cached under -widgetId, and
			// this class stores only CalendarWidgetProvider instances there, so the cast holds.
			CalendarWidgetProvider ctrl = (CalendarWidgetProvider) getPageController(context, widgetId);
			// A pager rebuilt after a requery is initialized here on its first draw.
			if (!ctrl.isInitialized()) {
				ctrl.init(null);
			}
			boolean isReady = ctrl.isReady();
			
			// When isReady is true the reset button is hidden; otherwise it is shown and sends
			// ACTION_RESET_MONTH, which handleHeaderClick turns into resetToCurrentMonth.
			if (isReady) {
				if (isShortHeader) {
					views.setTextViewText(tvHeaderId, DateTimeUtils.formatCurrentRange(context, true));
				} else {
					views.setTextViewText(tvHeaderId, ctrl.getMonthTitle());
				}
				views.setViewVisibility(widget_button3, View.GONE);
			} else {
				// The theme flag calendar_page_is_month_name picks the current-range text over the
				// pager's month title for the header.
				if (theme.getBoolean("calendar_page_is_month_name", false)) {
					views.setTextViewText(tvHeaderId, DateTimeUtils.formatCurrentRange(context, true));
				} else {
					views.setTextViewText(tvHeaderId, ctrl.getMonthTitle());
				}

				Intent intent = new Intent(context, getClass());
				intent.setAction("com.ixnoto.widgets.core.calendar.action.ACTION_RESET_MONTH");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// PendingIntents are matched on action, data and component but not on extras, so
				// putting the intent's own URI into its data keeps each widget's PendingIntent
				// apart; without it, FLAG_UPDATE_CURRENT would let the last widget's id overwrite
				// the others'.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(widget_button3, pending);
				theme.setThemedImage(views, widget_button3, R.drawable.button_now);
				views.setViewVisibility(widget_button3, View.VISIBLE);
			}
		} else {
			if (isShortHeader) {
				views.setTextViewText(tvHeaderId, DateTimeUtils.formatCurrentRange(context, true));
			} else {
				views.setTextViewText(tvHeaderId, context.getString(R.string.agenda));
			}
			views.setViewVisibility(widget_button3, View.GONE);
			// In agenda mode the reset button appears only when a specific agenda date is stored;
			// it sends ACTION_RESET_AGENDA, which handlePagePrev handles.
			long agendaItemTimestamp = PreferenceStore.getLong(context, widgetId, "CalendarAgendaDate-%d", 0);
			if (agendaItemTimestamp != 0) {
				Intent intent = new Intent(context, getClass());
				intent.setAction("com.ixnoto.widgets.core.calendar.action.ACTION_RESET_AGENDA");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(widget_button3, pending);
				theme.setThemedImage(views, widget_button3, R.drawable.button_now);
				views.setViewVisibility(widget_button3, View.VISIBLE);
			}
		}

		// The add button sends ITEM_CLICK with the URI form of the calendar open intent as its
		// data; handleItemClick parses it back and starts that activity. The differing data also
		// keeps this PendingIntent apart from the others.
		Intent intent = new Intent(context, getClass());
		intent.setAction("com.ixnoto.widgets.core.action.ITEM_CLICK");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		theme.setThemedImage(views, widget_button4, R.drawable.button_add);
		views.setViewVisibility(widget_button4, View.VISIBLE);
		// Example: with agenda date T stored, the new event spans T to T + 3,600,000 ms; in month
		// mode, or with no stored date, it spans 0 to 3,600,000.
		long agendaTimestamp = agendaVisible ? PreferenceStore.getLong(context, widgetId, "CalendarAgendaDate-%d", 0) : 0;
		long startTime = agendaTimestamp;
		long endTime = agendaTimestamp + DateUtils.HOUR_IN_MILLIS;
		Intent createNewEvent = CalendarProviderManager.buildOpenIntent(context, widgetId, startTime, endTime);
		String intentUri = createNewEvent.toUri(Intent.URI_INTENT_SCHEME);
		intent.setData(Uri.parse(intentUri));
		PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(widget_button4, pending);
		
		// Button 5 shows the icon of the other mode and sends SWITCHVIEW with the inverted flag,
		// which switchView then stores.
		theme.setThemedImage(views, widget_button5, agendaVisible ? R.drawable.button_calendar : R.drawable.button_agenda);
		views.setViewVisibility(widget_button5, View.VISIBLE);
		
		intent = new Intent(context, getClass());
		intent.setAction("com.ixnoto.widgets.core.calendar.action.SWITCHVIEW");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		boolean agendaVisibleNew = !agendaVisible;
		intent.putExtra("CalendarAgendaVisible-%d", agendaVisibleNew);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(widget_button5, pending);
		
		String logoViewId = theme.getString("logo_id");	
		// The logo is handled only when the theme names a view that exists and is not button 5, so
		// the switch button's icon is never replaced. The logo shows when logo_calendar exists and
		// ThemeShowIcon-%d is on (default true); otherwise it is hidden.
		if (logoViewId != null) {
			int calendarLogoViewId = theme.findIdentifier("id", logoViewId);
			if (calendarLogoViewId != 0 && calendarLogoViewId != widget_button5) {
				int calendarLogoResId = theme.findIdentifier("drawable", "logo_calendar");
				if (calendarLogoResId != 0 && PreferenceStore.getBoolean(context, widgetId, "ThemeShowIcon-%d", true)) {
					views.setImageViewResource(calendarLogoViewId, calendarLogoResId);
					views.setViewVisibility(calendarLogoViewId, View.VISIBLE);
				} else {
					views.setViewVisibility(calendarLogoViewId, View.GONE);
				}
			}
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void updateWidget(Context context, int widgetId, boolean needRequery) {
		if (needRequery) {
			// Both cached pagers are dropped so the next getPageController call builds fresh ones
			// for whichever mode is active.
			PagerWidget.removePager(-widgetId);
			PagerWidget.removePager(widgetId);
			
			boolean agendaVisible = PreferenceStore.getBoolean(context, widgetId, "CalendarAgendaVisible-%d", false);
			// In month mode this also broadcasts the intent from
			// CalendarWidget.buildRefreshIntent, a scroll close intent for this widget's agenda
			// URI.
			if (!agendaVisible) {
				Intent intent = CalendarWidget.buildRefreshIntent(context, widgetId);
				context.sendBroadcast(intent);
			}
		}
		
		super.updateWidget(context, widgetId, needRequery);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void handleItemClick(Intent intent, int[] widgetIds) {
		Uri uri = intent.getData();
		// A click with no data, or with Uri.EMPTY, has nothing to launch.
		if (uri == null)
			return;
		if (uri != null && uri.equals(Uri.EMPTY))
			return;
		Intent launch;
		try {
			// The data is expected to be an intent: URI like the one built in populateViews;
			// anything that fails to parse is ignored.
			launch = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return;
		}
		// The selector is cleared and both URI grant flags are stripped, so the activity is
		// resolved from the parsed intent itself and receives no URI permission grants from this
		// app.
		launch.setSelector(null);
		launch.setFlags(launch.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		try {
			Context context = getApplicationContext();
			ActivityInfo info = launch.resolveActivityInfo(context.getPackageManager(), 0);
			// An activity that resolves but is not exported is not started. If nothing resolves,
			// startActivity is still tried, and a missing activity or a denied permission is
			// dropped silently.
			if (info != null && !info.exported) {
				return;
			}
			context.startActivity(launch);
		} catch(ActivityNotFoundException e) {
		} catch(SecurityException e) {
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean launchSelectedApp(Context context, int widgetId) {
		// If the base class launches nothing, the calendar app opens at the current time in the
		// widget's current mode; the click counts as handled either way.
		if (!super.launchSelectedApp(context, widgetId)) {
			boolean agendaVisible = PreferenceStore.getBoolean(context, widgetId, "CalendarAgendaVisible-%d", false);
			CalendarProviderManager.openCalendarApp(context, widgetId, agendaVisible, System.currentTimeMillis());
		}
		return true;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected int[] getWidgetIds(Context context) {
		// All six calendar widget sizes share this service.
		return WidgetIdUtils.getAllWidgetIds(context, CalendarWidget3x3.class, CalendarWidget4x3.class, CalendarWidget4x4.class, CalendarWidget4x2.class, CalendarWidget5x4.class, CalendarWidget5x5.class);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected Class getConfigureActivity() {
		return CalendarPreferencesActivity.class;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void reloadWidgets(Context context, boolean needReloadTimer, int... widgetIds) {
		// Widgets are redrawn without a requery. The shared alarm uses global settings stored
		// under widget id 0 (one hour by default, delay until awake on) and is cancelled once no
		// calendar widgets remain.
		refreshWidgets(context, false, widgetIds);
		if (widgetIds.length > 0) {
			if (needReloadTimer) {
				long interval			= PreferenceStore.getLong(context, 0, "CALENDAR_UPDATE_INTERVAL", DateUtils.HOUR_IN_MILLIS);
				boolean delayUntilAwake	= PreferenceStore.getBoolean(context, 0, "CALENDAR_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true);
				WidgetBase.scheduleAlarm(context, interval, delayUntilAwake, getClass());
			}
		} else {
			WidgetBase.cancelAlarm(context, getClass());
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected PagerWidget getPageController(Context context, int widgetId) {
		PagerWidget ctrl;
		boolean agendaVisible = PreferenceStore.getBoolean(getApplicationContext(), widgetId, "CalendarAgendaVisible-%d", false); 
		if (agendaVisible) {
			// Agenda pager: a DefaultPager cached under the plain widget id and created on first
			// use.
			ctrl = PagerWidget.getPager(context, widgetId);
			if (ctrl == null) {
				ctrl = new DefaultPager(context, widgetId);
				PagerWidget.putPager(widgetId, ctrl);
			}
		} else {
			// the month view pager is cached under the negated widget id
			ctrl = PagerWidget.getPager(context, -widgetId);
			if (ctrl == null) {
				ctrl = new CalendarWidgetProvider(context, widgetId);
				PagerWidget.putPager(-widgetId, ctrl);
			}
		}
		return ctrl;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected Uri getDataUri(Context context, int widgetId) {
		boolean agendaVisible = PreferenceStore.getBoolean(getApplicationContext(), widgetId, "CalendarAgendaVisible-%d", false);
		// Only agenda mode has a data URI, list intent or refresh intent; in month mode these
		// three methods return null.
		return agendaVisible ? CalendarWidget.buildDataUri(context, widgetId) : null;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected Intent getListIntent(Context context, int widgetId) {
		boolean agendaVisible = PreferenceStore.getBoolean(getApplicationContext(), widgetId, "CalendarAgendaVisible-%d", false);
		return agendaVisible ? CalendarWidget.buildUpdateIntent(context, widgetId) : null;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected Intent getRefreshIntent(Context context, int widgetId) {
		boolean agendaVisible = PreferenceStore.getBoolean(getApplicationContext(), widgetId, "CalendarAgendaVisible-%d", false);
		return agendaVisible ? CalendarWidget.buildRefreshIntent(context, widgetId) : null;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Context context	= getApplicationContext();
			Bundle bundle	= intent.getExtras();
			// The target widget ids come from the intent's extras.
			int[] widgetIds	= WidgetIdUtils.getWidgetIdsFromBundle(context, bundle);
			String action	= intent.getAction();
			if (TextUtils.equals("com.ixnoto.widgets.core.calendar.action.SWITCHVIEW", action)) {
				switchView(widgetIds, context, intent, bundle);
			} else if (TextUtils.equals("com.ixnoto.widgets.core.calendar.action.ACTION_RESET_MONTH", action)) {
				handleHeaderClick(widgetIds, context);
			} else if (TextUtils.equals("com.ixnoto.widgets.core.calendar.action.ACTION_RESET_AGENDA", action)) {
				handlePagePrev(widgetIds, context);
			} else if (TextUtils.equals("com.ixnoto.widgets.core.calendar.action.ACTION_CALIBRATE", action)) {
				// Calibration and the scroller refresh expect at least one widget id, and they act
				// on the first one only.
				int widgetId = widgetIds[0];
				Rect bounds = intent.getSourceBounds();
				boolean landscape = bundle.getBoolean("isLandscape");
				saveCalibration(context, widgetId, bounds, landscape);
			} else if (TextUtils.equals("com.ixnoto.widgets.core.calendar.action.ACTION_REFRESH_FROM_SCROLLER", action)) {
				int widgetId = widgetIds[0];
				refreshWidget(widgetId, context);
			} else {
				// Any other action falls through to the base service.
				super.onHandleIntent(intent);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
}
