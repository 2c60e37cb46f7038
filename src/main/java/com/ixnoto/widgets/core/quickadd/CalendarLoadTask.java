/*
 * Loads the calendar list off the main thread and fills the QuickAdd activity's calendar spinner
 * with it. doInBackground fetches a map from provider to calendar list, and onPostExecute passes
 * that map to showCalendars on the main thread. showCalendars keeps only the calendars that accept
 * new events, restores the previously chosen calendar and enables the OK button. The task also
 * listens for spinner selections and stores the chosen calendar's unique id under the same
 * preference key that showCalendars reads, so that choice is preselected on the next load.
 */
package com.ixnoto.widgets.core.quickadd;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;
import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CalendarLoadTask extends AsyncTask implements AdapterView.OnItemSelectedListener {

	final QuickAdd activity;

	CalendarLoadTask(QuickAdd activity) {

		this.activity = activity;
	}

	protected Map loadCalendars(Void... params) {

		// Without a valid widget id, the calendars are fetched grouped by provider alone. With an
		// id, the provider map is fetched for that widget.
		if (activity.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return CalendarProviderManager.getCalendarsByProvider(activity.getApplicationContext(), activity.widgetId);
		}

		return CalendarProviderManager.getProviderCalendarMap(activity.getApplicationContext(), activity.widgetId, false);
	}

	protected void showCalendars(Map  calendarsMap) { 

		super.onPostExecute(calendarsMap);

		// A null or empty map shows one disabled entry asking the user to pick a calendar
		// provider. The OK button is not enabled on this path.
		if (calendarsMap == null || calendarsMap.size() == 0) {
			activity.setProgressVisible(false);
			ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, 
					new String[] { activity.getString(R.string.select_calendar_provider) });
			
			activity.calendarSpinner.setAdapter(adapter);
			activity.calendarSpinner.setEnabled(false);
			return;
		}

		// Past this point, the activity's views are changed only while the activity is not
		// closing.
		if (activity.isFinishing()) {
			return;
		}

		activity.setProgressVisible(false);
		activity.calendarSpinner.setEnabled(true);

		CalendarAdapter adapter = new CalendarAdapter(activity);
		activity.calendarSpinner.setAdapter(adapter);
		activity.calendarSpinner.setOnItemSelectedListener(this);

		// find default calendar
		String defaultCalendarId = 
				PreferenceHelper.getString(activity, "QuickAddDefaultCalendar", null);

		int defaultCalendarPosition = 0;
		boolean defaultCalendarFound = false; 

		Iterator map_it = calendarsMap.entrySet().iterator();		
		while (map_it.hasNext()) { 

			Map.Entry map_entry = (Map.Entry) map_it.next();
			List<CalendarInfo> providerCalendars = (List<CalendarInfo>) map_entry.getValue();

			for (CalendarInfo calendar : providerCalendars) { 					

				// Calendars whose access level is below contributor, or that do not sync events,
				// are left out. They neither appear in the list nor count toward the default
				// position.
				if (calendar.getVisibility() < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR || calendar.getSyncEvents() == 0) {
					continue;
				}

				adapter.add(calendar);

				// The position counts the added calendars that come before the saved one. Example:
				// if the saved id matches the third added calendar, the count stops at 2. With no
				// match, it ends equal to the item count, and the check below leaves the selection
				// as it is. With no saved id, it stays 0.
				if (!defaultCalendarFound && (defaultCalendarId != null)) {
					if (defaultCalendarId.equals(calendar.toUniqueId())) {
						defaultCalendarFound = true;
					} else {
						defaultCalendarPosition ++;
					}
				}
			}
		}

		if (defaultCalendarPosition < activity.calendarSpinner.getCount()) {
			activity.calendarSpinner.setSelection(defaultCalendarPosition);
		}
		
		// When there is exactly one calendar, it is selected and the spinner is hidden, since
		// there is nothing to choose.
		if (activity.calendarSpinner.getCount() == 1) {
			activity.calendarSpinner.setSelection(0);
			activity.calendarSpinner.setVisibility(View.GONE);
		}

		activity.okButton.setEnabled(true);
	}

	@Override
	protected Object doInBackground(Object... params) {

		return loadCalendars();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {

		Adapter adapter = activity.calendarSpinner.getAdapter();

		if (adapter == null) {
			return;
		}

		CalendarInfo calInfo = (CalendarInfo) adapter.getItem(position);

		if (calInfo == null) {
			return;
		}

		// The stored id is what showCalendars compares against toUniqueId on the next load.
		PreferenceHelper.setString(activity, "QuickAddDefaultCalendar", calInfo.toUniqueId());
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

	@Override
	protected void onPostExecute(Object  result) {

		showCalendars((Map) result);
	}
}
