/*
 * Presents the groups as an expandable list. Each group row shows the group's name with its icon,
 * and each child row shows one entry's label beside a checkbox. A view the list hands back is
 * reused, and a new row is inflated only when none is given. Positions index directly into the
 * groups list and into each group's entries.
 */
package com.ixnoto.widgets.core.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

import java.util.ArrayList;

public class WidgetListAdapter extends BaseExpandableListAdapter {
    final ArrayList groups;
    final Context context;
    final LayoutInflater inflater;

    public WidgetListAdapter(final Context context,
                             final ArrayList groups) {
        this.groups = groups;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Object getChild(final int groupPosition, final int childPosition) {
        return ((WidgetGroup) this.groups.get(groupPosition)).entries.get(childPosition);
    }


    public long getChildId(final int groupPosition, final int childPosition) {
        // The child id is its position within its group, so the same ids repeat across groups.
        return childPosition;
    }


    public View getChildView(final int groupPosition,
                             final int childPosition,
                             final boolean isLastChild,
                             final View view,
                             final ViewGroup parent) {
        final View currentView;
        if (null == view) {
            // Inflated with no parent, so the layout parameters on the row's root are not applied.
            currentView = this.inflater.inflate(R.layout.main_activity_settings_child_row, null);
        } else {
            currentView = view;
        }
        final WidgetEntry entry = (WidgetEntry) ((WidgetGroup) this.groups.get(groupPosition)).entries.get(childPosition);
        final TextView title = (TextView) currentView.findViewById(R.id.widget_size);
        title.setText(entry.label);
        final CheckBox checkBox = (CheckBox) currentView.findViewById(R.id.chck_enable_size);
        // The checkbox shows the state read when the entry was built or last set by
        // applyWidgetState. It is greyed out for widgets already placed on a home screen.
        checkBox.setChecked(entry.enabled);
        checkBox.setEnabled(entry.selectable);
        return currentView;
    }


    public int getChildrenCount(final int groupPosition) {
        return ((WidgetGroup) this.groups.get(groupPosition)).entries.size();
    }


    public Object getGroup(final int groupPosition) {
        return this.groups.get(groupPosition);
    }


    public int getGroupCount() {
        return this.groups.size();
    }


    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }


    public View getGroupView(final int groupPosition,
                             final boolean isExpanded,
                             final View view,
                             final ViewGroup parent) {
        final View currentView;
        if (null == view) {
            currentView = this.inflater.inflate(R.layout.main_activity_settings_group_row, null);
        } else {
            currentView = view;
        }
        final WidgetGroup group = (WidgetGroup) this.groups.get(groupPosition);
        final TextView widgetName = (TextView) currentView.findViewById(R.id.widget_name);
        widgetName.setText(this.context.getString(group.nameRes));
        // The icon is drawn to the right of the name, and the zeros leave the other three sides
        // empty.
        widgetName.setCompoundDrawablesWithIntrinsicBounds(0, 0, group.iconRes, 0);
        return currentView;
    }


    public boolean hasStableIds() {
        // Ids are positions, and this adapter never reorders the lists.
        return true;
    }

    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Only selectable entries respond to taps, which matches their enabled checkbox.
        return ((WidgetEntry) ((WidgetGroup) this.groups.get(groupPosition)).entries.get(childPosition)).selectable;
    }
}
