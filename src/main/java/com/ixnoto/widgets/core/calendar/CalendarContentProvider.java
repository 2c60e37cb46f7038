/*
 * Serves a read-only cursor of agenda rows for each calendar widget and schedules agenda
 * refreshes. On creation the provider stores a static context, initialises preferences and
 * registers one content observer that watches every provider type with an adapter. A query on
 * agenda_instances/<widgetId> builds an in-memory cursor from that widget's preferences, its
 * calendar events and, optionally, contact birthdays. scheduleRefresh either notifies that
 * per-widget URI, so a scrolling collection reloads, or sets a wake-up alarm that starts the
 * update service for the widget.
 */
package com.ixnoto.widgets.core.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarEventInstance;
import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;
import com.ixnoto.widgets.core.calendar.model.ExtendedCalendarEvent;
import com.ixnoto.widgets.core.calendar.model.ProviderAdapter;
import com.ixnoto.widgets.core.calendar.model.ProviderType;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x2;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x4;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget5x5;
import com.ixnoto.widgets.core.people.ContactHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CalendarContentProvider extends ContentProvider {
	private static final String TAG = "CalendarContentProvider";
	
	/**
	 * Base authority URI; agendaInstancesUri gets a widget id appended to form the per-widget URI
	 * that queries and change notifications use.
	 */
	public static final Uri providerUri = Uri.parse("content://com.ixnoto.widgets.core.calendar.provider");
	public static final Uri agendaInstancesUri = providerUri.buildUpon().appendEncodedPath("agenda_instances").build();
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 0 matches only a numeric segment after agenda_instances, for example
		// agenda_instances/42.
		uriMatcher.addURI("com.ixnoto.widgets.core.calendar.provider", "agenda_instances/#", 0);
	}
	
	/**
	 * The row arrays built in buildAgendaCursor fill these columns by position, so reordering an
	 * entry here means reordering every row array as well.
	 */
	public static final String[] projection = new String[] {
		/*0 */CalendarEventColumns._id.toString(),
		/*1 */CalendarEventColumns.event_id.toString(),
		/*2 */CalendarEventColumns.calendar_id.toString(),
		/*3 */CalendarEventColumns.color.toString(),
		/*4 */CalendarEventColumns.color_mark.toString(),
		/*5 */CalendarEventColumns.begin.toString(),
		/*6 */CalendarEventColumns.end.toString(),
		/*7 */CalendarEventColumns.allDay.toString(),
		/*8 */CalendarEventColumns.header.toString(),
		/*9 */CalendarEventColumns.text.toString(),
		/*10*/CalendarEventColumns.text2.toString(),
		/*11*/CalendarEventColumns.clickAction.toString(),
		/*12*/CalendarEventColumns.background.toString(),
		/*13*/CalendarEventColumns.LIST_SEPARATOR_URI.toString()
		};
	
	/**
	 * Static and set only once, so scheduleRefresh and query use the first provider instance's
	 * context.
	 */
	static Context context = null;
	
	/**
	 * Static, so the observer and its source watches are set up once per process even if onCreate
	 * runs again.
	 */
	private static CalendarContentObserver registry = null;
	
	@Override
	public boolean onCreate() {
		if (context == null) context = getContext();
		
		PreferenceStore.init(context, null);
		
		if (registry != null) return true;
		
		registry = new CalendarContentObserver(this);
		for (ProviderType type : ProviderType.values()) {
			ProviderAdapter adapter = ProviderAdapter.forType(type);
			// Provider types that return no adapter are skipped rather than watched.
			if (adapter != null) registry.watchSource(adapter);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor result = null;
		// The widget id is parsed before matching, so a last segment that isn't an integer throws
		// NumberFormatException instead of reaching the log below.
		int appWidgetId = Integer.parseInt(uri.getLastPathSegment());
		switch (uriMatcher.match(uri)) {
		case 0:
			result = buildAgendaCursor(context, appWidgetId);
			break;
		default:
			// Unmatched URIs are logged and yield a null cursor.
			Log.e(TAG, "Unsupported URI: " + uri);
			break;
		}

		return result;
	}
	
	void scheduleRefresh(long when) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        int[] appWidgetIds = WidgetIdUtils.getAllWidgetIds(context, CalendarWidget3x3.class, CalendarWidget4x3.class, CalendarWidget4x4.class, CalendarWidget4x2.class, CalendarWidget5x4.class, CalendarWidget5x5.class);
        for (int appWidgetId : appWidgetIds) {
        	// Only widgets whose agenda is visible and scroll is allowed take this branch. Their
        	// pager entries, both positive and negative ids, are dropped, and their URI is
        	// notified instead of setting an alarm.
        	if (PreferenceStore.getBoolean(context, appWidgetId, "CalendarAgendaVisible-%d", false)) {
        		if (WidgetBase.isScrollAllowed(context, appWidgetId)) {
        			PagerWidget.removePager(-appWidgetId);
        			PagerWidget.removePager(appWidgetId);
        			this.getContext().getContentResolver().notifyChange(agendaInstancesUri.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build(), null);
        			continue;
        		}
        	}
        	
	        Intent intent = new Intent(context, CalendarUpdateService.class);
	        intent.setAction("com.ixnoto.widgets.core.action.REFRESH");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI into its data makes each widget's PendingIntent
            // distinct, because extras are ignored when pending intents are matched.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        		
	        // Cancelling first replaces any earlier alarm for this widget, so only the latest
	        // refresh time stays pending.
	        alarmManager.cancel(pendingIntent);
			alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }
    }

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 0:
			// Every matched URI reports the same single-item MIME type.
			return "vnd.android.cursor.item/vnd.rdr.calendar";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, delete and update do nothing, so the provider can only be read.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	static public Cursor buildAgendaCursor(Context context, int appWidgetId) {
		Uri backgroundDivider = null;
		
		boolean isDarkTheme = PreferenceStore.getBoolean(context, appWidgetId, "ThemeDarkText-%d", false);
		// In resident-size mode backgrounds stay plain resource ids, and text is wrapped with the
		// widget's text-size factor.
		boolean residentSize = WidgetBase.isScrollAllowed(context, appWidgetId) && WidgetBase.getScrollSupport(context, appWidgetId) == 1;
		
		int backgroundHeaderID = (isDarkTheme ? R.drawable.agenda_item_header_background_light : R.drawable.agenda_item_header_background);
		// Either a drawable resource id or a themed drawable Uri
		Object backgroundItem = R.drawable.agenda_item_background;
		Object backgroundHeader = backgroundHeaderID;
		
		// On SDK 8 and later, outside resident-size mode, backgrounds become themed drawable URIs
		// and a divider URI is added. Otherwise the divider stays null.
		if (Build.VERSION.SDK_INT > 7 && !residentSize) {
			ThemeProvider widgetThemeProvider = ThemeFactory.createThemeForWidget(context, appWidgetId);
			backgroundHeader = widgetThemeProvider.getResourceUri("drawable", backgroundHeaderID, true);
			backgroundItem = widgetThemeProvider.getResourceUri("drawable", R.drawable.agenda_item_background, true);
			backgroundDivider = widgetThemeProvider.getResourceUri("drawable", R.drawable.agenda_item_divider, false);
		}
		
		int rightTextSize = -1;
		if (residentSize) rightTextSize = PreferenceStore.getInt(context, appWidgetId, "TextSizeFactor-%d", 0);
		boolean hideDeclined = PreferenceStore.getBoolean(context, appWidgetId, "AgendaHideDeclined-%d", true);
		boolean hideRecurring = PreferenceStore.getBoolean(context, appWidgetId, "AgendaHideRecurring-%d", false);
		boolean showLocation = PreferenceStore.getBoolean(context, appWidgetId, "AgendaShowLocation-%d", false);
		boolean hideDateIfAllDay = PreferenceStore.getBoolean(context, appWidgetId, "AgendaHideDateIfAllDay-%d", true);
		boolean showCountdown = PreferenceStore.getBoolean(context, appWidgetId, "AgendaShowCountdown-%d", false);
		boolean compactRowHeight = PreferenceStore.getBoolean(context, appWidgetId, "AgendaCompactRowHeight-%d", false);
		String allDayText = context.getString(R.string.allday);
				
		long agendaDate = PreferenceStore.getLong(context, appWidgetId, "CalendarAgendaDate-%d", 0L);
		Time eventTime = new Time();
		int dateView = 1, amountDays, lookBehind;
		boolean splitMultiDay;
		// A stored date of 0 means live mode from now. Any other stored date shows that single day
		// with no look-behind and no splitting.
		if (agendaDate == 0L) {
			lookBehind = PreferenceStore.getInt(context, appWidgetId, "AgendaLookBehind-%d", 0);
			amountDays = PreferenceStore.getInt(context, appWidgetId, "AgendaLoadDays-%d", 30);
			splitMultiDay = PreferenceStore.getBoolean(context, appWidgetId, "AgendaSplitMultiDayEvents-%d", false);
			
			eventTime.setToNow();
			// Start the agenda lookBehind minutes before now
			if (lookBehind != -1 && lookBehind != 0) {
				eventTime.minute -= lookBehind;
				amountDays++;
			}
			agendaDate = eventTime.normalize(true);
		} else {
			dateView = 0;
			splitMultiDay = false;
			amountDays = 1;
			lookBehind = -1;
		}
		
		// Events are fetched from one day before agendaDate for amountDays + 1 days. For example,
		// 31 days gives a 32-day window, which is narrowed later by the Julian-day filter.
		List<CalendarEventInstance> events = CalendarProviderManager.getEvents(context, appWidgetId,
			agendaDate - DateUtils.DAY_IN_MILLIS, amountDays + 1, hideRecurring, hideDeclined, splitMultiDay);
		
		if (PreferenceStore.getBoolean(context, appWidgetId, "CalendarShowContactsEvents-%d", false)) {
			try {
				events.addAll(ContactHelper.getBirthdayEvents(context, appWidgetId, agendaDate - DateUtils.DAY_IN_MILLIS, amountDays + 1));
			} catch (Exception e) {
				String message = e.getMessage();
				if (message != null) Log.e(TAG, message);
			}
		}
		// Sorting groups events by day so each day header below is emitted once before its events.
		Collections.sort(events);
		
		MatrixCursor c = new MatrixCursor(projection);
		
		if (WidgetBase.isSonyScrollFix(context, appWidgetId)) {
			// Adds one leading placeholder row whose only text is in the header column, when the
			// widget's scroll-fix preference is on.
			c.addRow(new Object[] {
					0,
					0,
					0,
					0,
					"",
					0,
					0,
					0,
					"I am an hidden Sony Home workaround.\nIf you see me disable it from preferences",
					"",
					"",
					"",
					null,
					null
					});
		}
		
		String descriptionSeparator = (compactRowHeight ? "" : "\n");
		
		eventTime = new Time();
		eventTime.set(agendaDate);
		// The local GMT offset is passed so the Julian day matches the local date of agendaDate.
		int startJulianDate = Time.getJulianDay(agendaDate, eventTime.gmtoff);
		
		// Starting at 0 makes the first kept event always emit a header.
		int lastHeaderDate = 0;
		if (events != null) {
			for (CalendarEventInstance event : events) {
				// Keeps events that overlap the days from startJulianDate up to startJulianDate +
				// amountDays, and in live mode drops timed events that ended more than lookBehind
				// minutes before now.
				if (!(event.getBeginJulianDay() < startJulianDate + amountDays && event.getEndJulianDay() >= startJulianDate ) || lookBehind != -1 && !event.isAllDay() && System.currentTimeMillis() - event.getEndMillis() > lookBehind * DateUtils.MINUTE_IN_MILLIS) continue;
				
				// Header rows carry zeros and empty strings except for the title in column 8 and
				// the two background columns.
				if (event.getBeginJulianDay() != lastHeaderDate) {
					String headerTitle = DateTimeUtils.formatDay(context, event.getBeginJulianDay());
					if (rightTextSize != -1) headerTitle = TextStyleUtils.wrapInSizeTag(headerTitle, rightTextSize);
					c.addRow(new Object[] {
						0,
						0,
						0,
						0,
						"",
						0,
						0,
						0,
						headerTitle,
						"",
						"",
						"",
						backgroundHeader,
						backgroundDivider
						});
					lastHeaderDate = event.getBeginJulianDay();
					// In single-date mode this marks that the chosen day already has a header.
					if (dateView == 0 && lastHeaderDate == startJulianDate) dateView = 1;
				}
				
				Intent fillInIntent;
				if (event instanceof ExtendedCalendarEvent) {
					ExtendedCalendarEvent birthday = (ExtendedCalendarEvent)event;
					// Birthday rows open the contact: the calendar name is parsed as a contact id
					// and the extra text is used as the lookup key.
					fillInIntent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(Long.parseLong(event.getCalendarName()), birthday.getExtraText())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					fillInIntent = event.getAccount().createEditIntent(event);
				}
				
				String title = event.getAccountName();
				if (title == null || title.equals("")) title = "<No title>";
				String subtitle = "";
				
				// Unless rows are compact, the title starts with a newline.
				title = descriptionSeparator.concat(title);
				if (showLocation && event.getLocation() != null && !event.getLocation().trim().equals("")) {
					subtitle = subtitle.concat(event.getLocation().trim());
				}
				
				// The date range is left out only when hideDateIfAllDay is on and the event is
				// all-day and either lies on one day or is split. An unsplit multi-day all-day
				// event still shows its range.
				if (!hideDateIfAllDay || !event.isAllDay() || (event.getBeginJulianDay() != event.getEndJulianDay() && !splitMultiDay)) {
					if (!subtitle.equals("")) subtitle = subtitle.concat(compactRowHeight ? ", " : "\n");
					subtitle = subtitle.concat(DateTimeUtils.formatDateRange(context, event.getTimeZone(), event.isAllDay(),event.getBeginMillis(), event.getEndMillis(), false));
				}
				// The countdown goes on the subtitle when one exists, otherwise on the title. An
				// empty countdown adds nothing.
				if (showCountdown) {
					String countdownText = DateTimeUtils.formatElapsed(event.getBeginMillis(), event.isAllDay());
					if (!countdownText.equals("")) {
						if (subtitle.equals("")) {
							title = title.concat(" (" + countdownText + ")");
						} else {
							subtitle = subtitle.concat(" (" + countdownText + ")");
						}
					}
				}
				// In compact mode an empty subtitle becomes the allday string. In normal mode it
				// stays empty.
				if (!subtitle.equals("")) subtitle = subtitle.concat(descriptionSeparator);
				else if (compactRowHeight) subtitle = allDayText;
				
				if (rightTextSize != -1) {
					title = TextStyleUtils.wrapInSizeTag(title, rightTextSize);
					subtitle = TextStyleUtils.wrapInSizeTag(subtitle, rightTextSize);
				}
				c.addRow(new Object[] {
					event.getEventId(),
					event.getCalendarName(),
					event.getName(),
					event.getStatus(),
					String.format(Locale.US, "<B><font color='%d' size='10'>%c</font></B>", event.getStatus(), (char)0x2588),
					event.getBeginMillis(),
					event.getEndMillis(),
					event.isAllDay() ? 1 : 0,
					"",
					title,
					subtitle,
					fillInIntent.toUri(Intent.URI_INTENT_SCHEME),
					backgroundItem,
					backgroundDivider
					});
			}
		}
		
		// Single-date mode with no events on the chosen day still gets a header for that day. It
		// is appended after any other rows.
		if (dateView == 0) {
			CalendarEventInstance temp = new CalendarEventInstance();
			temp.setAllDay(false);
			temp.setBeginMillis(agendaDate);
			temp.setBeginJulianDay(startJulianDate);
			
			String headerTitle = DateTimeUtils.formatDay(context, temp.getBeginJulianDay());
			if (rightTextSize != -1) headerTitle = TextStyleUtils.wrapInSizeTag(headerTitle, rightTextSize);
			c.addRow(new Object[] {
				0,
				0,
				0,
				0,
				"",
				0,
				0,
				0,
				headerTitle,
				"",
				"",
				"",
				backgroundHeader,
				backgroundDivider
				});
		}
		
		return c;
	}
}
