/*
 * Cursor adapter for the group list: each row inflates cgm_group_item, shows the group name in
 * line1 and tags that view with the group id.
 */
package com.ixnoto.widgets.core.people;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

class GroupsAdapter extends CursorAdapter
{
    LayoutInflater inflater;

    public GroupsAdapter(Context context, Cursor cursor)    
    {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView nameView = (TextView)view.findViewById(R.id.line1);
        // Columns are read by the ordinal of CustomGroupsColumns, so the cursor's projection must
        // list columns in that enum order.
        nameView.setText(cursor.getString(CustomGroupsColumns.CG_NAME.ordinal()));
        nameView.setTag(Integer.valueOf(cursor.getInt(CustomGroupsColumns._id.ordinal())));
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.cgm_group_item, parent, false);
        // CursorAdapter also binds after newView, so a new row is bound twice with the same data.
        bindView(view, context, cursor);
        return view;
    }
}
