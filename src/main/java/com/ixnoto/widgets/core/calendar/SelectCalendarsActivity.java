/*
 * Lets the user pick calendars for the widget whose id arrives in EXTRA_APPWIDGET_ID (0 if
 * absent), shown as an expandable list. onCreate starts a LoadCalendarsTask with this activity.
 * The loader field is not assigned in this class, and onStop saves the selection through it only
 * once it is non-null. Taps on rows and children are forwarded to the row's checkbox, and group
 * expansion survives recreation through the is_expanded array.
 */
package com.ixnoto.widgets.core.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.ixnoto.widgets.core.R;

public class SelectCalendarsActivity extends SherlockExpandableListActivity implements AdapterView.OnItemClickListener {
	//---------------------------------------------------------------------------------------------
	CalendarSelectionAdapter loader;
	int widgetId;
	ExpandableListView listView;
	//---------------------------------------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_selection_activity);
        listView = getExpandableListView();
        Context context = getApplicationContext();
        Intent intent = getIntent();
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        
        LoadCalendarsTask task = new LoadCalendarsTask(this);
        task.execute(context);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Forwards the tap to the row's checkbox so the whole row toggles it; the row layout must
		// contain calendars_item_checkbox.
		CheckBox cb = (CheckBox)v.findViewById(R.id.calendars_item_checkbox);
		cb.performClick();
		return;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listView = getExpandableListView();
		boolean[] expandedStates = null;
		if (listView != null) {
			int groupCount = listView.getCount();
			// One flag per list position reported by getCount; if there is no list, a null array
			// is saved.
			expandedStates = new boolean[groupCount];
			for (int i = 0; i < groupCount; i++) {
				expandedStates[i] = listView.isGroupExpanded(i);
			}
		}
		outState.putBooleanArray("is_expanded", expandedStates);
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listView = getExpandableListView();
		boolean[] expandedStates = savedInstanceState.getBooleanArray("is_expanded");
		// Restoring is skipped when nothing was saved or when the list has fewer positions than
		// saved flags, for example an empty list before the calendars are loaded.
		if (listView == null || expandedStates == null || listView.getCount() < expandedStates.length)
			return;
		for (int i = 0; i < expandedStates.length; i++) {
			// Only groups whose current state differs from the saved one are expanded or
			// collapsed.
			if (expandedStates[i] && !listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			} else if (!expandedStates[i] && listView.isGroupExpanded(i)) {
				listView.collapseGroup(i);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		if (loader != null) {
			loader.saveSelection();
		}
		super.onStop();
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onChildClick(ExpandableListView view, View v, int groupPosition, int childPosition, long id) {
		CheckBox cb = (CheckBox)v.findViewById(R.id.calendars_item_checkbox);
		// Returns the result of performClick, which is true when the checkbox had a click listener
		// to call.
		return cb.performClick();
	}
	//---------------------------------------------------------------------------------------------
}
