package com.ixnoto.widgets.core.calendar.model;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.quickadd.QuickAdd;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage settings for multiple calendar providers.
 *
 */
public class CalendarProviderManager {
    public static Intent buildOpenIntent(Context context, int appWidgetId,
            long beginTimeMillis, long endTimeMillis) {
        Intent intent = null;
        
        // Quick add is used when the preference has never been set.
        boolean useQuickAdd = PreferenceStore.getBoolean(context, appWidgetId, "UseQEI-%d", true);
        if (useQuickAdd)
            intent = createQuickAddIntent(context, appWidgetId);
        else {
            intent = createNewEventIntent(context, appWidgetId);
            // If its not quick add, then some fields wont be filled out, use
            // start time as now if not provided
            if (beginTimeMillis == 0) {
                // With no begin time, endTimeMillis is taken as a duration from now, e.g. 0 and
                // 3600000 become now and now plus one hour.
                beginTimeMillis = new Date().getTime();
                endTimeMillis += beginTimeMillis;
            }
        }

        // Both extras are set for either intent, so quick add gets the caller's times unchanged,
        // zeros included.
        intent.putExtra("beginTime", beginTimeMillis);
        intent.putExtra("endTime", endTimeMillis);

        return intent;
    }
    
    /**
     * Get the active provider for the given widget
     * @param context the application context
     * @return the active provider
     */
    public static CalendarProvider getActiveProvider(Context context, int appWidgetId)
    {
    	// First select the first provider that is in the list of active providers
		List<String> activeProviders =  PreferenceStore.getList(context, appWidgetId, "CalendarActiveProviders-%d");
		// If there is no explicit active provider list get all available providers
		if (activeProviders.isEmpty())
		{
			activeProviders = new ArrayList<String>();
			List<CalendarProvider> list = getAvailableProviders(context);
			for (CalendarProvider cp : list) {
				activeProviders.add(String.valueOf(cp.getId()));
			}
		}
		// Go through the provider types in declaration order
    	for (ProviderType type : ProviderType.values()) {
    		// Saved entries are matched against each type's ordinal as a string. The first type in
    		// declaration order that has an adapter on this device wins.
    		if (!activeProviders.isEmpty() && !activeProviders.contains(String.valueOf(type.ordinal())))
    			continue;
    		
    		CalendarProvider provider = CalendarProvider.forType(type);
    		if (provider != null)
    			return provider;
		}
    	
    	// Reached when no listed type has an adapter on this OS version.
    	return null;
    }
    
    /**
     * Get the available calendar providers, this is done based on the current device version and which applications are present. 
     * @param context the application context
     * @return the available providers
     */
    public static List<CalendarProvider> getAvailableProviders(Context context)
    {
    	List<CalendarProvider> result = new ArrayList<CalendarProvider>();

		// Only one of the three version ranges applies: up to 7, 8 to 13, or 14 and above. In the
		// first two, the stock provider is preferred and the vendor variant is tried only when the
		// stock one is missing.
		if (android.os.Build.VERSION.SDK_INT <= 7)
		{
	    	CalendarProvider p = CalendarProvider.forType(ProviderType.GOOGLE_API_1);
	    	if (p.isAvailable(context, true))
	    		result.add(p);
			else {
				p = CalendarProvider.forType(ProviderType.HTC_API_1);
				if (p.isAvailable(context, true))
					result.add(p);
			}

			p = CalendarProvider.forType(ProviderType.MOTOROLA_DROID_CORP);
            if (p.isAvailable(context, true))
            	result.add(p);
		}			

		if (android.os.Build.VERSION.SDK_INT > 7 && android.os.Build.VERSION.SDK_INT < 14)
		{
			CalendarProvider p = CalendarProvider.forType(ProviderType.GOOGLE_API_8);
	    	if (p.isAvailable(context, true))
	    		result.add(p);
			else {
				p = CalendarProvider.forType(ProviderType.HTC_API_8);
				if (p.isAvailable(context, true))
					result.add(p);
			}
		}

		// From API 14 the stock provider is added without an availability check, so the fallback
		// below never runs there.
		if (android.os.Build.VERSION.SDK_INT >= 14)
			result.add(CalendarProvider.forType(ProviderType.GOOGLE_API_14));
		
		{                  
	        // This type has an adapter on every version, so it is checked whatever the SDK.
	        CalendarProvider p = CalendarProvider.forType(ProviderType.LG_CALENDAR);
			if (p.isAvailable(context, true))
				result.add(p);
		}
	                    
		// If nothing was found, the stock provider for the version is added without checking it.
		if (result.isEmpty())
		{
			if (android.os.Build.VERSION.SDK_INT <= 7)
				result.add(CalendarProvider.forType(ProviderType.GOOGLE_API_1));
			else
				result.add(CalendarProvider.forType(ProviderType.GOOGLE_API_8));
		}

		// Added after the fallback, so this provider alone never suppresses it. Its package is not
		// required, only a calendar URI that answers a query.
		CalendarProvider p = CalendarProvider.forType(ProviderType.TOUCHDOWN);
		if (p.isAvailable(context, false))
			result.add(p);

		return result;
    }
    
    /**
     * Get a list of events from all available providers
     * @param context the application context
     * @param appWidgetId the widget id
     * @param dateCutoff the start time of the events to load
     * @param daysToLoad the maximum number of days ahead to load events
     * @param excludeDeclinedEvents set true to avoid load declined events
     * @param expandRepeatingEvents set true to expand repeating events
     * @return the events
     */
    public static List<CalendarEventInstance> getEvents(Context context, 
    		int appWidgetId,
    		long dateCutoff,
    		int daysToLoad,
    		boolean hideRecurring,
    		boolean excludeDeclinedEvents,
    		boolean expandRepeatingEvents)
    {
        List<CalendarEventInstance> events = new ArrayList<CalendarEventInstance>();
        // Add events from all active providers
        for (Map.Entry<CalendarProvider, List<CalendarInfo>> pair : getProviderCalendarMap(context, appWidgetId, true).entrySet()) {
            // Each provider gets its own calendar list, or null, which makes the generic query use
            // its visible-calendar filter.
            List<CalendarEventInstance> e = pair.getKey().queryEvents(context, dateCutoff, daysToLoad, hideRecurring, excludeDeclinedEvents, expandRepeatingEvents, pair.getValue());
            events.addAll(e);
        }
              
        return events;
    }
    
	/**
	 * Get a map of calendars by provider that will be used in the given scenario. The calendars
	 * displayed will be either all of the available calendars or those saved in set up.
	 * @param context the application context
	 * @param appWidgetId the widget instance id
	 * @param calendarByProvider if true the calendars are built from the saved selection, otherwise each provider is queried
	 * @return the map
	 */
	public static Map<CalendarProvider, List<CalendarInfo>> getProviderCalendarMap(Context context, int appWidgetId, boolean calendarByProvider) 
	{
		Map<CalendarProvider, List<CalendarInfo>> map = new HashMap<CalendarProvider, List<CalendarInfo>>();
		// First build up an initial map of the active providers
		List<String> activeProviders =  PreferenceStore.getList(context, appWidgetId, "CalendarActiveProviders-%d");
		for (String ps : activeProviders) {
			int pi = Integer.valueOf(ps);
			// Entries outside the ProviderType range are skipped; a non-numeric entry throws
			// NumberFormatException.
			if (pi < 0 || pi >= ProviderType.values().length)
				continue;
			CalendarProvider provider = CalendarProvider.forType(ProviderType.values()[pi]);
			// forType returns one cached instance per type, so duplicate entries are added once.
			if (provider == null || map.containsKey(provider))
				continue;
			List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
			map.put(provider, calendars);
		}
		// If there is no assigned provider then get all available
		if (map.isEmpty()) {
			// No usable saved provider means every available provider is used.
			List<CalendarProvider> list = getAvailableProviders(context);		            
			for (CalendarProvider element : list)
				map.put(element, new ArrayList<CalendarInfo>());
		}

		// Then go through the calendars 
		List<String> selectedList =  PreferenceStore.getList(context, appWidgetId, "CalendarActiveCalendars-%d");
		if (calendarByProvider) {
			if (selectedList.isEmpty()) {
				// With no saved calendar selection each list is set to null, meaning all visible
				// calendars of that provider.
				for (CalendarProvider key : map.keySet())
					map.put(key, null);
			} else for (String ss : selectedList) {
				try {
					// Ids that fail to parse are logged and skipped; calendars whose provider is
					// not in the map are dropped.
					CalendarInfo ci = new CalendarInfo(ss);
					if (!map.containsKey(ci.getProvider()))
						continue;
					map.get(ci.getProvider()).add(ci);
				} catch (Exception e) {
					Log.e("CalendarProviderManager", e.getMessage());
				}
			}
		} else {
			for (Map.Entry<CalendarProvider, List<CalendarInfo>> entry : map.entrySet()) {
				// Hidden calendars are included.
				List<CalendarInfo> cals = entry.getKey().queryCalendars(context, true);
				for (CalendarInfo ci : cals) {
					// Always get all calendars from the queryCalendars but either
					// select all if no calendars are set or only selected ones
					if (selectedList.isEmpty()) {
						entry.getValue().add(ci);
					} else {
						// If the array contains this calendar then mark as visible
						if (selectedList.contains(ci.toUniqueId()))
						{
							ci.setSelected(true);
							entry.getValue().add(ci);
						}
					}
				}
			}
		}
		return map;
	}
	    
	/**
	 * Open the calendar application using an activity for viewing events
	 * @param start the start time of events to view
	 * @param context the application context
	 */
	public static void openCalendarApp(Context context, int appWidgetId, boolean useActivity2, long start)
	{
		CalendarProvider p = getActiveProvider(context, appWidgetId);
		if (p == null)
			p = getAvailableProviders(context).get(0);
		p.launchCalendar(context, useActivity2, start);
	}
	
	/**
	 * Get the list of available calendars by offered by each provider, the selected
	 * calendars are also marked as such in the returned data
	 * @param context the application context
	 * @return the list of calendars by provider
	 * @param appWidgetId the app widget id, set to zero for all calendars
	 */
	public static Map<CalendarProvider, List<CalendarInfo>> getCalendarsByProvider(Context context, int appWidgetId)
	{
	    // Widget id 0 means every calendar keeps the selection state that isSelected derives from
	    // its visibility; the same holds when nothing is saved.
	    boolean all = appWidgetId == 0;
	    List<String> selectedList =  PreferenceStore.getList(context, appWidgetId, "CalendarActiveCalendars-%d");        	      
		Map<CalendarProvider, List<CalendarInfo>> map = new HashMap<CalendarProvider, List<CalendarInfo>>();
		List<CalendarProvider> pl = getAvailableProviders(context);
		for (CalendarProvider cp : pl)
	    {
	        List<CalendarInfo> cl = cp.queryCalendars(context, true);
	        // Only change visibility if an existing widget already exists
	        if (!all && selectedList.size() > 0)
	        {
	            // Go through each calendar and set its visible state based on whether
	            // its within our selected list
	            for (CalendarInfo ci : cl)
	            {
	                // Every calendar gets an explicit state, overriding the visibility fallback in
	                // isSelected.
	                if (selectedList.contains(ci.toUniqueId()))
	                	ci.setSelected(true);
	                else
	                	ci.setSelected(false);
	            }
	        }
			map.put(cp, cl);
	    }
		return map;
	}

    public static Intent createNewEventIntent(Context context, int appWidgetId) {
    	CalendarProvider prov = getActiveProvider(context, appWidgetId);
    	if (prov == null)
    		prov = getAvailableProviders(context).get(0);
		// A null event gives a bare edit intent of the provider's mime type.
		Intent intent = prov.createEditIntent(null);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
        return intent;
    }
    
    public static Intent createQuickAddIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, QuickAdd.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
    }
}
