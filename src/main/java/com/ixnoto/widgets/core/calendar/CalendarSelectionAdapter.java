/*
 * Shows each calendar provider as a group and its calendars as checkable children, and saves the
 * checked set for one widget. Checkbox changes go straight into each CalendarInfo's selected flag,
 * so the model objects in the map hold the selection until saveSelection reads them back. Group
 * positions index a provider array that is built once from the map's keys, and child positions
 * index that provider's list. saveSelection writes the active providers and calendar ids to
 * PreferenceStore under the widget id and commits.
 */
package com.ixnoto.widgets.core.calendar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;
import com.ixnoto.widgets.core.calendar.model.CalendarProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CalendarSelectionAdapter extends BaseExpandableListAdapter
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    /**
     * The providers array is taken once from the map's key set, so the map's keys must not change
     * afterwards or group positions will no longer match the map.
     */
    public CalendarSelectionAdapter(Context context, int appWidgetId, Activity activity, Map calendarsByProvider)
    {
        this.calendarsByProvider = calendarsByProvider;
        providers = (CalendarProvider[])this.calendarsByProvider.keySet().toArray(new CalendarProvider[this.calendarsByProvider.keySet().size()]);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appWidgetId = appWidgetId;
        this.context = context;
    }

    /**
     * Walks every provider's list and keeps the selected calendars: each one's unique id goes into
     * activeCalendars, and its provider is added once, the first time it is seen.
     */
    public void saveSelection()
    {
        List activeProviders = new ArrayList();
        List activeCalendars = new ArrayList();
        for(Iterator providerIterator = calendarsByProvider.values().iterator(); providerIterator.hasNext();)
        {
            List calendars = (List)providerIterator.next();
            Iterator calendarIterator = calendars.iterator();
            while(calendarIterator.hasNext()) 
            {
                CalendarInfo cal = (CalendarInfo)calendarIterator.next();
                if(cal.isSelected())
                {
                    if(!activeProviders.contains(cal.getProvider()))
                        activeProviders.add(cal.getProvider());
                    activeCalendars.add(cal.toUniqueId());
                }
            }
        }

        // With nothing selected, every provider stays active
        List providersToSave = activeProviders.isEmpty() ? Arrays.asList(providers) : activeProviders;
        // Both lists are stored under the widget id passed to the constructor, so each widget
        // keeps its own selection.
        PreferenceStore.put(context, appWidgetId, "CalendarActiveProviders-%d", providersToSave);
        PreferenceStore.put(context, appWidgetId, "CalendarActiveCalendars-%d", activeCalendars);
        // A single commit follows both puts.
        PreferenceStore.commit();
    }

    /**
     * The group position picks the provider from the fixed array, and the child position indexes
     * that provider's calendar list.
     */
    public Object getChild(int groupPosition, int childPosition)
    {
        CalendarProvider key = providers[groupPosition];
        List calendars = (List)calendarsByProvider.get(key);
        return calendars.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        // The group goes into the bits above the low four and the child into the low four; group
        // 2, child 3 gives 2 << 4 | 3 = 35.
        return groupPosition << 4 | childPosition;
    }

    
    /**
     * Reuses convertView when given and inflates the item layout otherwise, then binds name,
     * account, color and checkbox from the calendar at this position.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if(v == null)
            v = inflater.inflate(R.layout.calendar_selection_item, null);
        CalendarInfo calendar = (CalendarInfo)getChild(groupPosition, childPosition);
        TextView tt = (TextView)v.findViewById(R.id.calendar_name);
        tt.setText(calendar.getDisplayName());
        tt = (TextView)v.findViewById(R.id.account_name);
        tt.setText(calendar.getAccountName());
        v.findViewById(R.id.color).setBackgroundColor(calendar.getColor());
        CheckBox cb = (CheckBox)v.findViewById(R.id.calendars_item_checkbox);
        // The tag is set before the listener and setChecked, because setChecked on a recycled
        // checkbox calls onCheckedChanged, which must read this row's calendar and not the
        // previous one.
        cb.setTag(calendar);
        cb.setOnCheckedChangeListener(this);
        cb.setChecked(calendar.isSelected());
        return v;
    }

    public int getChildrenCount(int groupPosition)
    {
        CalendarProvider key = providers[groupPosition];
        List calendars = (List)calendarsByProvider.get(key);
        return calendars.size();
    }

    public Object getGroup(int groupPosition)
    {
        return providers[groupPosition];
    }

    public int getGroupCount()
    {
        return providers.length;
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if(v == null)
            v = inflater.inflate(R.layout.main_activity_settings_group_row, null);
        CalendarProvider group = providers[groupPosition];
        TextView tt = (TextView)v.findViewById(R.id.widget_name);
        tt.setText(group.getLabel());
        return v;
    }

    /**
     * Ids come from positions, not from the calendars, so they are not stable.
     */
    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Writes the new state into the calendar stored in the checkbox tag; nothing is saved until
     * saveSelection runs.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean selected)
    {
        CalendarInfo cal = (CalendarInfo)buttonView.getTag();
        // A checkbox with no tag is ignored.
        if(cal != null)
            cal.setSelected(selected);
    }

    private final Context context;
    /**
     * Fixed provider order taken at construction, which sets the group positions.
     */
    private final CalendarProvider providers[];
    private final Map calendarsByProvider;
    private final LayoutInflater inflater;
    private final int appWidgetId;
}
