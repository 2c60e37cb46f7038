/*
 * Loads the calendars grouped by provider for the activity's widget on a background thread, then
 * on the main thread builds the selection adapter. It attaches the adapter and the activity's
 * child-click listener to the list, then expands every group. Only the first Context passed to
 * execute is used.
 */
package com.ixnoto.widgets.core.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnoto.widgets.core.calendar.model.CalendarProviderManager;

import java.util.Map;

class LoadCalendarsTask extends AsyncTask
{

    LoadCalendarsTask(SelectCalendarsActivity activity)
    {
        super();
        this.activity = activity;
    }

    protected Map loadCalendars(Context params[])
    {
        return CalendarProviderManager.getCalendarsByProvider(params[0], activity.widgetId);
    }

    @Override
    protected Object doInBackground(Object params[])
    {
        // Copies the Object params into a Context array; Arrays.copyOf throws ArrayStoreException
        // if any element is not a Context.
        return loadCalendars(java.util.Arrays.copyOf(params, params.length, Context[].class));
    }

    protected void onCalendarsLoaded(Map result)
    {
        super.onPostExecute(result);
        Context context = activity.getApplicationContext();
        // The adapter gets the application context, while the activity is passed separately.
        activity.loader = new CalendarSelectionAdapter(context, activity.widgetId, activity, result);
        activity.listView.setAdapter(activity.loader);
        activity.listView.setOnChildClickListener(activity);
        // With the new adapter's groups all collapsed, the count is the number of groups, and the
        // bound is read once before expanding.
        int count = activity.listView.getCount();
        for(int x = 0; x < count; x++)
            activity.listView.expandGroup(x);

    }

    @Override
    protected void onPostExecute(Object result)
    {
        onCalendarsLoaded((Map)result);
    }

    final SelectCalendarsActivity activity;
}
