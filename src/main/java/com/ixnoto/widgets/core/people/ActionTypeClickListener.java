/*
 * Saves the action type picked in a dialog for one contact on one widget, then refreshes that
 * widget and closes the activity. The choice strings hold numeric action codes. The chosen code is
 * inserted into the provider's actions table along with the widget id and lookup key. When
 * scrolling is off, the update service is asked to reload the data. Observers of the widget's URI
 * are then notified.
 */
package com.ixnoto.widgets.core.people;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixnoto.widgets.core.base.WidgetBase;

class ActionTypeClickListener implements DialogInterface.OnClickListener {
	private final CharSequence[] choices;
	private final String lookupKey;
    private final int widgetId;
    
    final ActionSetActivity activity;
    
    ActionTypeClickListener(ActionSetActivity activity, CharSequence[] choices, int widgetId, String lookupKey)
    {
    	this.activity = activity;
    	this.choices = choices;
    	this.widgetId = widgetId;
    	this.lookupKey = lookupKey;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	ContentValues values = new ContentValues();
    	// Every choices entry must be a decimal integer string; a non-numeric entry makes parseInt
    	// throw before anything is stored.
    	values.put(ActionsColumns.ACTIONS_ACTION_TYPE.name(), Integer.parseInt(choices[which].toString()));
    	values.put(ActionsColumns.ACTIONS_WIDGET_ID.name(), widgetId);
		values.put(ActionsColumns.ACTIONS_LOOKUP_KEY.name(), lookupKey);
		
		Uri actionTable = PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("actions").build();
		activity.getContentResolver().insert(actionTable, values);
		
        // Ask the update service to refresh the data if we're not scrolling.
		if (!WidgetBase.isScrollAllowed(activity, widgetId))
	    {
	        Intent intent = new Intent(activity.getApplicationContext(), PeopleUpdateService.class);
	
	        intent.setAction("com.ixnoto.widgets.core.action.REFRESH");
	        intent.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	
	        activity.startService(intent);
	    }
		
		// The notification comes after the insert, so observers of this widget's URI see the new
		// action when they requery; the URI has the same form as PeopleWidget.getContentUri.
		Uri actionEditUri = PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
		activity.getContentResolver().notifyChange(actionEditUri, null);

		activity.finish();
    }
}
