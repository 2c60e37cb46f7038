/*
 * Wraps a ProviderAdapter and falls back to generic content-provider queries whenever the
 * adapter's own event or calendar query returns null. forType hands out one cached instance per
 * ProviderType, which matters because event filtering compares a calendar's provider with this
 * instance. queryEvents builds a SQL selection from its flags and the selected calendars, then
 * queries the adapter's instance URI for the date window. It maps each row by column position into
 * a CalendarEventInstance, and queryCalendars does the same for CalendarInfo rows. The remaining
 * methods delegate to the adapter.
 */
package com.ixnoto.widgets.core.calendar.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarProvider {
	/**
	 * Created lazily in forType and keyed by ProviderType; it holds only types whose adapter was
	 * non-null, so a type with no adapter on this device is looked up again on every call and
	 * keeps returning null.
	 */
	private static HashMap providerCache;
	private ProviderAdapter adapter;
	
	@SuppressWarnings("unchecked")
	public static CalendarProvider forType(ProviderType type) {
		if (providerCache == null)
			providerCache = new HashMap();
		CalendarProvider provider = (CalendarProvider) providerCache.get(type);
		if (provider == null) {
			ProviderAdapter adapter = ProviderAdapter.forType(type);
			if (adapter != null) {
				provider = new CalendarProvider(adapter);
				providerCache.put(type, provider);
			}
		}
		return provider;
	}
	
	public CalendarProvider(ProviderAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int getId() {
		return adapter.getId();
	}
	
	public Intent createEditIntent(CalendarEventInstance event) {
		return adapter.createEditIntent(event);
	}

	/**
	 * Insert reuses the edit intent; with a null event the adapter's createEditIntent sets only
	 * the MIME type, giving a new-event form.
	 */
	public Intent getInsertIntent(CalendarEventInstance event) {
		return createEditIntent(event);
	}

	ProviderAdapter getAdapter() {
		return adapter;
	}
	
	public Uri insertEvent(Context context, CalendarEventInstance event, long reminder) {
		return adapter.insertEvent(context, event, reminder);
	}

	public List<CalendarEventInstance> queryEvents(Context context, long startDate, int daysToLoad, boolean hideRecurring, boolean excludeDeclined, boolean expandRecurrences, List<CalendarInfo> selectedCalendars) {
		// A null result means the adapter has no query of its own, so the generic query below
		// runs; a non-null list, even an empty one, is returned as it is.
		List result = adapter.queryEvents(this, context, startDate, daysToLoad, hideRecurring, excludeDeclined, expandRecurrences, selectedCalendars);
		if (result == null) {
			// Use a default representation
			
		    CalendarColumnSource eventColumns = adapter.getEventColumns();
		    EventColumnNames instanceColumns = adapter.getInstanceColumns();
		    
			// Order is fixed: the cursor reads below use positions 0 to 22 of this array, so
			// adding or moving a column needs the matching getter index changed too.
			String[] eventsProjection = new String[] {
					eventColumns.getAllDayColumn(),
			        instanceColumns.getBeginColumn(),
			        eventColumns.getCalendarIdColumn(),
			        eventColumns.getColorColumn(),
			        eventColumns.getStartTimeColumn(),
			        eventColumns.getEndTimeColumn(),
			        eventColumns.getDescriptionColumn(),
			        eventColumns.getOriginalInstanceTimeColumn(),
			        instanceColumns.getEndColumn(),
			        instanceColumns.getStartMinuteColumn(),
			        instanceColumns.getEndMinuteColumn(),
			        eventColumns.getOrganizerColumn(),
			        instanceColumns.getEventIdColumn(),
			        eventColumns.getAvailabilityColumn(),
			        eventColumns.getLocationColumn(),
					eventColumns.getRecurrenceExceptionColumn(),	
					eventColumns.getRecurrenceRuleColumn(),    
					instanceColumns.getStartDayColumn(),
			        instanceColumns.getEndDayColumn(),
			        eventColumns.getLastDateColumn(),			        
			        eventColumns.getAccountNameColumn(),
			        eventColumns.getTitleColumn(),
			        instanceColumns.getInstanceIdColumn()
		    };
			
		    // Starts as an always-true term so each optional filter can simply append an AND
		    // clause.
		    String where = "1=1";
	
		    if (excludeDeclined)
	        {
				where += String.format(" AND %s!=%d", 
			        eventColumns.getSelfAttendeeStatusColumn(), 
			        adapter.getDeclinedStatus());
	        }

		    if (hideRecurring)
	        {
	            where += String.format(" AND (%s IS NULL OR %s='') AND (%s IS NULL OR %s='')", 
		            eventColumns.getRecurrenceRuleColumn(), 
		            eventColumns.getRecurrenceRuleColumn(), 
		            eventColumns.getRecurrenceExceptionColumn(), 
		            eventColumns.getRecurrenceExceptionColumn());
	        }
	
		    if (selectedCalendars != null)
	        {
	            // Calendar terms are ORed inside (1=0 ...), so a list with no calendar from this
	            // provider matches no rows; ids 3 and 7 give (1=0 OR id=3 OR id=7). Without a
	            // list, only visible calendars are read.
	            String calendarWhere = where + " AND (1=0 ";
	            for (CalendarInfo cal : selectedCalendars) {
	            	// equals is not overridden in this class, so only the same instance matches;
	            	// providers made through forType's cache satisfy this.
	            	if (cal.getProvider().equals(this))
	            		calendarWhere += " OR " + eventColumns.getCalendarIdColumn() + "=" + cal.getCalendarId(); 
	            }
	            where = calendarWhere + ")";    
	        }
		    else
		    {
		    	where += " AND (" + eventColumns.getVisibleColumn() + " = 1) ";                	                	
		    }
		    
	        Time time = new Time();
	        
	        time.set(startDate);
	        // startDay is the Julian day of the moment one day after startDate, in the offset held
	        // by time; recurrence expansion below keeps only days from it on.
	        long dateCutoff = startDate + DateUtils.DAY_IN_MILLIS;
	        int startDay = Time.getJulianDay(dateCutoff, time.gmtoff);
	        // normalize rolls an overflowing monthDay into the next month, so Jan 30 plus 5 days
	        // gives Feb 4 at the same time of day; millis is the end of the window.
	        time.monthDay += daysToLoad;
	        long millis = time.normalize(true);        
	        Uri.Builder builder = Uri.parse(adapter.getInstanceUri()).buildUpon();
	        // The instances URI takes the begin and end millis as two trailing path segments, in
	        // that order.
	        ContentUris.appendId(builder, startDate);
	
	        ContentUris.appendId(builder, millis);
	
		    // Earliest begin first; for equal begins, the column literally named end sorts the
		    // longest instance first.
		    String sortOrder = String.format("%s ASC, end DESC, %s ASC, %s ASC", instanceColumns.getBeginColumn(), eventColumns.getAllDayColumn(), eventColumns.getTitleColumn());        	    	
	
	        Cursor cursor = context.getContentResolver().query(builder.build(), eventsProjection, where, null, sortOrder);
	        result = new ArrayList<CalendarEventInstance>();
	
	        if (cursor != null) {
				while (cursor.moveToNext()) {
					CalendarEventInstance calEvent = new CalendarEventInstance();
					calEvent.setProvider(this);
					calEvent.setAllDay(cursor.getInt(0) != 0);
					calEvent.setInstanceBegin(cursor.getLong(1));
					calEvent.setCalendarId(cursor.getString(2));
					calEvent.setColor(cursor.getInt(3));
					calEvent.setStartTime(cursor.getLong(4));
					calEvent.setEndTime(cursor.getLong(5));
					calEvent.setDescription(cursor.getString(6));
					calEvent.setOriginalInstanceTime(cursor.getLong(7));
					calEvent.setInstanceEnd(cursor.getLong(8));
					calEvent.setStartMinute(cursor.getInt(9));
					calEvent.setEndMinute(cursor.getInt(10));
					calEvent.setOrganizer(cursor.getString(11));
					calEvent.setEventId(cursor.getString(12));
					calEvent.setAvailability(cursor.getInt(13));
					calEvent.setLocation(cursor.getString(14));
					calEvent.setRecurrenceException(cursor.getString(15));
					calEvent.setRecurrenceRule(cursor.getString(16));
					calEvent.setStartDay(cursor.getInt(17));
					calEvent.setEndDay(cursor.getInt(18));
					calEvent.setLastDate(cursor.getLong(19));
					calEvent.setAccountName(cursor.getString(20));
	                calEvent.setTitle(cursor.getString(21));
	                calEvent.setInstanceId(cursor.getLong(22));
					
					// Each copy is cloned before startDay is bumped, so the copies carry
					// successive start days; days 100 to 102 with startDay 101 give two copies,
					// for 101 and 102. A failed clone drops only that day. Without expansion, each
					// row is added once whatever its start day.
					if (expandRecurrences) {
						// Add one copy per day the event spans, from the start day on
						while (calEvent.getStartDay() <= calEvent.getEndDay()) {
							try {
								if (calEvent.getStartDay() >= startDay) {
									result.add((CalendarEventInstance) calEvent.clone());
								}
							} catch (CloneNotSupportedException e) {}
							calEvent.setStartDay(calEvent.getStartDay() + 1);
						}
					}
					else {
						result.add(calEvent);
					}
				}

				cursor.close();
	        }
		}
		return result;
	}
	
	public void launchCalendar(Context c, boolean useActivity2, long beginTimeMillis) {
		adapter.launchCalendar(c, useActivity2, beginTimeMillis);
	}
	public boolean isAvailable(Context context, boolean checkPackage) {
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is missing; that is
			// caught and the method returns false, while other exceptions propagate.
			if (checkPackage) {
				pm.getPackageInfo(adapter.getPackageName(),
						PackageManager.GET_PROVIDERS);
			}
			// The 0=1 selection returns no rows; only a non-null cursor, showing that the calendar
			// URI resolves, counts as available.
			Cursor cursor = context.getContentResolver().query(
					Uri.parse(adapter.getCalendarUri()),
					new String[] { "_ID" }, "0=1", null, null);
			if (cursor != null) {
				result = true;
				cursor.close();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	public Intent createViewIntent(CalendarEventInstance event) {
		return adapter.createViewIntent(event);
	}
	
	@Override
	public String toString() {
		// This is the adapter id, the same number CalendarInfo.toUniqueId puts before the
		// underscore.
		return Integer.toString(getId());
	}
	
	public String getLabel() {
		return adapter.getLabel();
	}

	public String getName() {
		return getLabel();
	}

	public List<CalendarInfo> queryCalendars(Context context, boolean includeHidden) {
		List result = adapter.queryCalendars(this, context, includeHidden);
		if (result == null) {
			// Not is a provider specified query so use generic query
			CalendarColumnNames calendarColumns = adapter.getCalendarColumns();
			String[] calendarVisProjection = new String[] {
				calendarColumns.getCalendarTypeColumn(),
		        calendarColumns.getColorColumn(),
		        calendarColumns.getDisplayNameColumn(),
				calendarColumns.getAccountNameColumn(),
				calendarColumns.getOwnerAccountColumn(),
				calendarColumns.getTimezoneColumn(),
				calendarColumns.getVisibleColumn(),
				calendarColumns.getSyncEventsColumn(),
				"_ID" 
		    };
			
		    String where = null;
		    String[] selectionArgs = null;
		    // Hidden calendars are excluded by requiring the visible column to equal 1;
		    // selectionArgs stays null because the clause has no placeholders.
		    if (!includeHidden) {
		        where = calendarColumns.getVisibleColumn() + " = 1";                    
		    }
		
		    // Calendars are sorted by timezone, then by display name, each using localized
		    // collation.
		    String sort = calendarColumns.getTimezoneColumn() + " COLLATE LOCALIZED ASC, " + calendarColumns.getDisplayNameColumn() + " COLLATE LOCALIZED ASC";
			Cursor cursor = context.getContentResolver().query(Uri.parse(adapter.getCalendarUri()), calendarVisProjection, where, selectionArgs, sort);
			result = new ArrayList<CalendarInfo>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					
					// No selected flag is set, so isSelected on these objects falls back to the
					// visible value read from position 6; the _ID at position 8 becomes the
					// calendar id as a string.
					CalendarInfo cal = new CalendarInfo();
					cal.setCalendarType(cursor.getInt(0));
					cal.setColor(cursor.getInt(1));
					cal.setDisplayName(cursor.getString(2));
					cal.setAccountName(cursor.getString(3));
					cal.setOwnerAccount(cursor.getString(4));
					cal.setTimezone(cursor.getString(5));
					cal.setVisibility(cursor.getInt(6));
					cal.setSyncEvents(cursor.getInt(7));
					cal.setCalendarId(cursor.getString(8));
					cal.setProvider(this);
					result.add(cal);
				}
				cursor.close();
			}
		}
		return result;
	}
}
