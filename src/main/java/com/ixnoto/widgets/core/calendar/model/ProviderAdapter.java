package com.ixnoto.widgets.core.calendar.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.util.List;

/**
 * A base adapter class for different calendar providers which as well as a
 * common interface also stores the appropriate urls and columns for the
 * provider
 * 
 */
public class ProviderAdapter {
	private final int id;
	private final String calendarUri;
	private final String eventUri;
	private final String instanceUri;
	private final String reminderUri;
	private final String mimeType;
	private final String packageName;
	private final String defaultActivity;
	private final String alternateActivity;
	private final String label;

	private CalendarColumnNames calendarColumns;
	private CalendarColumnSource eventColumns;
	private EventColumnNames instanceColumns;

	public ProviderAdapter(int id, String calendarUri, String eventUri,
			String instanceUri, String reminderUri, String mimeType,
			String packageName, String defaultActivity,
			String alternateActivity, String label,
			CalendarColumnNames calendarColumns,
			CalendarColumnSource eventColumns, EventColumnNames instanceColumns) {
		super();
		this.id = id;
		this.calendarUri = calendarUri;
		this.eventUri = eventUri;
		this.instanceUri = instanceUri;
		this.reminderUri = reminderUri;
		this.mimeType = mimeType;
		this.packageName = packageName;
		this.defaultActivity = defaultActivity;
		this.alternateActivity = alternateActivity;
		this.label = label;
		this.calendarColumns = calendarColumns;
		this.eventColumns = eventColumns;
		this.instanceColumns = instanceColumns;
	}

	/**
	 * Returns null when the type does not belong to the running OS version range, e.g.
	 * GOOGLE_API_8 on API 14.
	 */
	public static ProviderAdapter forType(ProviderType type) {
		// Depending on the installed version of the OS create the appropriate
		// provider, the vendor specific providers are created on any version.
		ProviderAdapter result = null;
		if (android.os.Build.VERSION.SDK_INT <= 7) {
			switch (type) {
			case GOOGLE_API_1:
				result = new GoogleApi1Provider();
				break;
			case MOTOROLA_DROID_CORP:
				result = new MotorolaCorporateProvider();
				break;
			case HTC_API_1:
				result = new HtcApi1Provider();
				break;
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 8
				&& android.os.Build.VERSION.SDK_INT < 14) {
			switch (type) {
			case GOOGLE_API_8:
				result = new GoogleApi8Provider();
				break;
			case HTC_API_8:
				result = new HtcApi8Provider();
				break;
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 14) {
			switch (type) {
			case GOOGLE_API_14:
				result = new GoogleApi14Provider();
				break;
			}
		}
		// Runs after the version switches and only assigns for the two version-independent types,
		// so it never clears a result set above.
		switch (type) {
		case LG_CALENDAR:
			result = new LgCalendarProvider();
			break;
		case TOUCHDOWN:
			result = new TouchDownProvider();
			break;
		}
		return result;
	}

	public int getId() {
		return id;
	}

	/**
	 * Create an intent that will be used to view an event by this provider
	 * 
	 * @param eventInstance
	 *            the event to view
	 * @return the intent
	 */
	public Intent createViewIntent(CalendarEventInstance eventInstance) {
		// The event id is appended as an already-encoded path segment.
		Uri uri = Uri.parse(getEventUri()).buildUpon()
				.appendEncodedPath(Long.toString(eventInstance.getEventId())).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.putExtra("beginTime", eventInstance.getBeginMillis());
		intent.putExtra("endTime", eventInstance.getEndMillis());
		intent.putExtra("allDay", eventInstance.isAllDay());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * Inserts an event and, when reminder is positive, a reminder row for it. Returns the new
	 * event URI, or null if the provider rejected the values.
	 */
	public Uri insertEvent(Context context, CalendarEventInstance event, long reminder) {
		
		long startTime = event.getBeginMillis();
        long endTime = event.getEndMillis();
        String rrule = event.getRecurrenceRule();
		
		ContentValues values = new ContentValues();
		values.put("calendar_id", event.getName());
		values.put("allDay", !event.isAllDay() ? 0 : 1);
		String title = event.getTitle();
		// A null or empty title leaves the column unset.
		if (title != null && !title.equals("")) {
		  values.put("title", title);
		}
		values.put("dtstart", startTime);
		values.put("dtend", endTime);
		values.put("eventLocation", event.getLocation());
		values.put("eventTimezone", event.getTimeZone());
		values.put("description", event.getDescription());
		values.put("transparency", 0);
		values.put("visibility", 0);

		// Below API 14 on one manufacturer's devices, the sync account columns are copied from the
		// target calendar row onto the event.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
				String[] projection = new String[] { "_id", "_sync_account", "_sync_account_type" };
				Cursor cursor = context.getContentResolver().query(Uri.parse(getCalendarUri()), projection, "_id=" + event.getName(), null, null);
				if(cursor != null) {
					if(cursor.moveToNext()) {
						String _sync_account = cursor.getString(1);
						String _sync_account_type = cursor.getString(2);
						values.put("_sync_account", _sync_account);
						values.put("_sync_account_type", _sync_account_type);
					}
					cursor.close();
				}
			}			
		}

		if (reminder > 0) {
			values.put("hasAlarm", 1);
		}

		// A recurring event also stores a duration. All-day durations round up to whole days, so
		// 36 hours gives "P2D"; others are in seconds, so 90 minutes gives "P5400S".
		if (!(rrule == null || rrule.length() == 0)) {
			values.put("rrule", rrule);
			if (event.isAllDay()) {
				long days = (endTime - startTime + DateUtils.DAY_IN_MILLIS - 1)
						/ DateUtils.DAY_IN_MILLIS;
				values.put("duration", "P" + days + "D");
			} else {
				values.put("duration",
						"P" + ((endTime - startTime) / DateUtils.SECOND_IN_MILLIS) + "S");
			}
		}

		ContentResolver cr = context.getContentResolver();
		Uri uri = null;
		// An IllegalArgumentException leaves uri null, which also skips the reminder insert.
		try {
			uri = cr.insert(Uri.parse(getEventUri()), values);
		} catch (IllegalArgumentException e) {
			// The uri stays null when the provider rejects the values
		}

		if (reminder > 0 && uri != null) {
			// The new event's row id is the last path segment of the returned URI.
			long id = Long.parseLong(uri.getLastPathSegment());

			ContentValues reminderValues = new ContentValues();
			reminderValues.put("event_id", id);
			reminderValues.put("method", CalendarContract.Reminders.METHOD_ALERT);
			reminderValues.put("minutes", reminder);

			cr.insert(Uri.parse(getReminderUri()), reminderValues);
		}

		return uri;
	}

	/**
	 * Query the provider for a list of events
	 * 
	 * @param context
	 *            the applications context
	 * @param startDate
	 *            the start time of the events to load
	 * @param selectedCalendars
	 *            the selected calendars
	 * @return the list of events or null if the provider should use a generic
	 *         query
	 */
	public List<CalendarEventInstance> queryEvents(CalendarProvider provider,
			Context context, long startDate, int daysToLoad,
			boolean hideRecurring, boolean excludeDeclined,
			boolean expandRecurrences, List<CalendarInfo> selectedCalendars) {
		// Null tells CalendarProvider to run its generic instance query.
		return null;
	}

	/**
	 * Query the provided for the calendars that it holds
	 * 
	 * @param context
	 *            the application context
	 * @param includeHidden
	 *            if true include hidden calendars from the results
	 * @return the calendars or null if the provider should use a generic
	 *         provider adapter equivalent
	 */
	public List<CalendarInfo> queryCalendars(CalendarProvider provider,
			Context context, boolean includeHidden) {
		// Null tells CalendarProvider to run its generic calendar query.
		return null;
	}

	/**
     * Open the calendar app, showing the week from the current time.
     * 
     * @param context
     *            the application context
     * @param startMillis
     *            not used, the current time is used instead
     */
    public void launchCalendar(Context context, boolean useActivity2, long startMillis) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		
		// The activity value is appended directly to the package name to form the class name.
		if (useActivity2)
			intent.setClassName(getPackageName(), getPackageName() + getAlternateActivity());		
		else intent.setClassName(getPackageName(), getPackageName() + getDefaultActivity());
		
		// startMillis is ignored; the range is always now to one week ahead.
		long time = System.currentTimeMillis();
		intent.putExtra("beginTime", time);
		intent.putExtra("endTime", time + DateUtils.WEEK_IN_MILLIS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	
		// Launch failures, such as a missing activity, are ignored.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
			
    }


	/**
	 * Create an edit intent which will return a result to the app (when
	 * supported)
	 * 
	 * @param event
	 *            the existing calendar event instance or null for new event
	 * @return the intent
	 */
	public Intent createEditIntent(CalendarEventInstance event) {
		Intent result = new Intent(Intent.ACTION_EDIT);
		result.setType(getMimeType());
		// For a new event only the action and type are set, with no task flags.
		if (event != null) {
			result.putExtra("calendar_id", event.getCalendarId());
			result.putExtra("description", event.getDescription());
			result.putExtra("allDay", event.isAllDay());
			if (event.getTitle() != null && !event.getTitle().equals("")) {
			  result.putExtra("title", event.getTitle());
			}
			
			result.putExtra("beginTime", event.getBeginMillis());
			result.putExtra("endTime", event.getEndMillis());
			result.putExtra("eventLocation", event.getLocation());
			String rrule = event.getRecurrenceRule();
			if (rrule != null) {
				result.putExtra("rrule", rrule);
			}
			result.putExtra("eventTimezone", event.getTimezone());
			result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return result;
	}

	/**
	 * @return the calendarUri
	 */
	public String getCalendarUri() {
		return calendarUri;
	}

	/**
	 * @return the eventUri
	 */
	public String getEventUri() {
		return eventUri;
	}

	/**
	 * @return the instancesUri
	 */
	public String getInstanceUri() {
		return instanceUri;
	}
	
	/**
	 * @return the reminderUri
	 */
	public String getReminderUri() {
		return reminderUri;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @return the defaultActivity
	 */
	public String getDefaultActivity() {
		return defaultActivity;
	}

	/**
	 * @return the alternateActivity
	 */
	public String getAlternateActivity() {
		return alternateActivity;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the calendarColumns
	 */
	public CalendarColumnNames getCalendarColumns() {
		return calendarColumns;
	}

	/**
	 * @return the eventColumns
	 */
	public CalendarColumnSource getEventColumns() {
		return eventColumns;
	}

	/**
	 * @return the instanceColumns
	 */
	public EventColumnNames getInstanceColumns() {
		return instanceColumns;
	}

	public int getDeclinedStatus() {
		// Compared against the self attendee status column when declined events are excluded.
		return CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
	}

}
