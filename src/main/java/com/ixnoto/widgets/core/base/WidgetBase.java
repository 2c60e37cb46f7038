/*
 * Base app-widget provider that turns widget events into refresh work. Updates, span changes and
 * explicit requests become PendingIntents aimed at the class from getWidgetClass; each is started
 * as a service either at once or from an alarm. Static helpers read per-widget scrolling settings
 * from PreferenceStore, and onDeleted drops the preferences of removed widgets. scheduleAlarm and
 * cancelAlarm must build the same intent, action and request code, so that cancelAlarm can find
 * the PendingIntent that scheduleAlarm registered.
 */
package com.ixnoto.widgets.core.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public abstract class WidgetBase extends AppWidgetProvider {
	/**
	 * Class that the reload and action intents from the instance methods are addressed to.
	 */
	protected abstract Class getWidgetClass();
	
	protected void cancelReload(Context context) {
		cancelAlarm(context, getWidgetClass());
	}
	
	@SuppressWarnings("unchecked")
    public static void scheduleAlarm(Context context, long interval, boolean useWakeup, Class widgetClass) {
		// Intervals under 300000 ms (five minutes), including zero or negative ones, turn the
		// repeating reload off instead of scheduling it.
		if (interval < 300000) {  
			cancelAlarm(context, widgetClass);
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
	        Intent i = new Intent(context, widgetClass);
	        i.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD"); 
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so a second
	        // call replaces the earlier alarm instead of adding another.
	        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

	        // The first firing is one full interval from now on the boot-relative clock; for
	        // example, 600000 fires ten minutes out and then every ten minutes.
	        long timeToRefresh = SystemClock.elapsedRealtime() + interval;
	        // Wakeup alarms wake the device, while the other type waits until the device is awake
	        // anyway.
	        if (useWakeup) {
	        	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, interval, pi);
	        } else {	        
	        	am.setRepeating(AlarmManager.ELAPSED_REALTIME, timeToRefresh, interval, pi);
	        }
		}
    }

	@SuppressWarnings("unchecked")
    public static void cancelAlarm(Context context, Class widgetClass) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        Intent i = new Intent(context, widgetClass);
        i.setAction("com.ixnoto.widgets.core.action.ACTION_RELOAD"); 
   		// FLAG_NO_CREATE yields null when no matching PendingIntent exists, which means nothing
   		// was scheduled and there is nothing to cancel.
   		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
   		if (pi != null) {
	    	am.cancel(pi);
        }
    }	

	@SuppressWarnings("deprecation")
    public static boolean isScrollAllowed(Context context, int appWidgetId) {
		// -1 is the default when no scroll type is stored.
		int scrollType = PreferenceStore.getIntFromString(context, appWidgetId, "ScrollType-%d", -1);
		int scrollSupport = PreferenceStore.getInt(context, appWidgetId, "ScrollSupport-%d", 0);
		
		// From Honeycomb on, an unset type with ScrollSupport 1 becomes type 1, which disallows
		// scrolling below. Example: type unset and support 1 on API 11 gives false; type unset and
		// support 2 gives true if scrolling is enabled.
		if (scrollType == -1 && scrollSupport == 1 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			scrollType = 1;
		}
		
		// Only types -1 and 2 permit scrolling, and scrolling also needs to be enabled with a
		// nonzero ScrollSupport.
		boolean result = (scrollType == -1 || scrollType == 2);
		result = result && isScrollingEnabled(context, appWidgetId);
		result = result && (scrollSupport != 0);
		
		return result;
	}
	
	public static int getScrollSupport(Context context, int appWidgetId) {
		// A disabled scroll setting reports support 0 whatever value is stored.
		if (isScrollingEnabled(context, appWidgetId)) { 
			return PreferenceStore.getInt(context, appWidgetId, "ScrollSupport-%d", 0);
		} else {
			return 0;
		}
	}
	
	@SuppressWarnings("deprecation")
    public static boolean isScrollingEnabled(Context context, int appWidgetId) {
		// Only releases before Honeycomb honour the EnableScrolling preference, which defaults to
		// true; later releases are always enabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return PreferenceStore.getBoolean(context, appWidgetId, "EnableScrolling-%d", true);
		}
	        
		return true;	
	}
	
	public static boolean isSonyScrollFix(Context context, int appWidgetId) {
		// True only when its per-widget flag is set and the effective scroll support is exactly 1.
		return PreferenceStore.getBoolean(context, appWidgetId, "SonyScrollFix-%d", false) && getScrollSupport(context, appWidgetId) == 1;
	}
	
	public static boolean needsScrollFix(Context context, int appWidgetId) {
		// Before Honeycomb this is always false; from Honeycomb on it is the inverse of
		// isScrollAllowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isScrollAllowed(context, appWidgetId);
	}
	
	protected void scheduleAction(Context context, long deltaMillis, String action, int... appWidgetIds) {
        // The target is wall-clock time, matching the RTC_WAKEUP alarm type below, so a delta of 0
        // fires as soon as possible.
        long timeToAction = System.currentTimeMillis() + deltaMillis;
        for (int appWidgetId : appWidgetIds) { 
	        Intent i = new Intent(context, getWidgetClass());
	        i.setAction(action);
	        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        
	        // PendingIntent matching ignores extras, so the intent's own URI form is set as data
	        // to make each widget id's intent distinct. Without it, all ids would share one
	        // PendingIntent with request code 0, and each alarm would replace the last.
	        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
	        
	        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        // Cancelling first drops any pending alarm for this widget and action before the new
	        // time is set.
	        am.cancel(pi);
	        am.set(AlarmManager.RTC_WAKEUP, timeToAction, pi);
        }
    }
	
	protected void scheduleReload(Context context, long deltaMillis, boolean force) {
    	// force selects a wakeup alarm, and through scheduleAlarm any delay under five minutes
    	// cancels the reload instead.
    	scheduleAlarm(context, deltaMillis, force, getWidgetClass());
    }
	
	protected void sendAction(Context context, String action, int... appWidgetIds) {
		// A delay of 0 still goes through an alarm; it does not start the service directly.
		scheduleAction(context, 0, action, appWidgetIds);
	}
	
	protected boolean isOwnWidget(Context context, int appWidgetId) {
		boolean isOwnWidget = false;
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// Unknown ids give null info, so they count as not owned.
		AppWidgetProviderInfo info = mgr.getAppWidgetInfo(appWidgetId);
		if (info != null) {
			// The comparison uses the runtime subclass, so each concrete provider claims only its
			// own widgets.
			isOwnWidget = info.provider.equals(new ComponentName(context, getClass()));
		}
		return isOwnWidget;		
	}
	
	@Override
	public void onDeleted(Context context, int[] ids) {
		super.onDeleted(context, ids);
		// Per-widget preferences are removed after the framework callback has run.
		PreferenceStore.removeWidgets(context, ids);
	}
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A null or empty id array schedules nothing.
		if (appWidgetIds != null && appWidgetIds.length != 0) {
			// Before ICS the first refresh is delayed
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
	            (appWidgetIds.length != 1 || appWidgetIds[0] == 0 || PreferenceStore.getBoolean(context, appWidgetIds[0], "Configured-%d", false))) {
	        	scheduleAction(context, 3000, "com.ixnoto.widgets.core.action.REFRESH", appWidgetIds);
	        } else {
	        	sendAction(context, "com.ixnoto.widgets.core.action.REFRESH", appWidgetIds);
	        }        
		}
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(intent.getAction(), "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
        	// launcher callback reporting the widget's cell span
			int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        	// A span is saved only for a widget of this provider, and only when both span extras
        	// are present.
        	if (widgetId != 0 && isOwnWidget(context, widgetId) && intent.hasExtra("spanX") && intent.hasExtra("spanY")) {
        		saveSpan(context, widgetId, intent);
        	}

        } else {
        	// skip processing when the widget manager cannot be obtained
        	try {
				AppWidgetManager.getInstance(context);
			} catch (Exception e) {
				return;
			}
			// This is the standard dispatch to onUpdate, onDeleted and the other provider
			// callbacks; it is skipped when the probe above throws.
			super.onReceive(context, intent);
        }	
	}
	
	protected void saveSpan(Context context, int widgetId, Intent intent) {
		// Missing extras default to a 4 by 4 span.
		PreferenceStore.putInt(context, widgetId, "SpanX-%d", intent.getIntExtra("spanX", 4));
    	PreferenceStore.putInt(context, widgetId, "SpanY-%d", intent.getIntExtra("spanY", 4));				
    	PreferenceStore.commit();
    	// The refresh is requested only after the span has been written and committed.
    	sendAction(context, "com.ixnoto.widgets.core.action.REFRESH", widgetId);
	}
}
