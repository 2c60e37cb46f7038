/*
 * List adapter over an in-memory, ordered list of contact lookup keys for one group, edited
 * through add, insert, remove and contains. Each getView queries the contacts provider by lookup
 * key for the display name and shows <key> when no contact matches. removeMember itself notifies
 * observers, while addMember and insertMember leave that to the caller.
 */
package com.ixnoto.widgets.core.people;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

import java.util.ArrayList;

class MembersAdapter extends BaseAdapter
{
    final CustomGroupsMembersManager manager;
    private LayoutInflater inflater;
    private ArrayList lookupKeys;

    MembersAdapter(CustomGroupsMembersManager manager, Context context)
    {
        super();
        this.manager = manager;
        lookupKeys = new ArrayList();
        inflater = LayoutInflater.from(context);
    }

    public String getMemberLookupKey(int index)
    {
        return lookupKeys != null ? (String)lookupKeys.get(index) : null;
    }

    public void removeMember(String lookupKey)
    {
        // Removal is by value and drops only the first matching key; addMember does no duplicate
        // check, so callers can use containsMember first.
        lookupKeys.remove(lookupKey);
        notifyDataSetChanged();
    }

    public void insertMember(String lookupKey, int position)
    {
        // A position beyond the end is capped to append, for example size 3 and position 9 insert
        // at index 3.
        lookupKeys.add(Math.min(lookupKeys.size(), position), lookupKey);
    }

    public void addMember(String lookupKey)
    {
        lookupKeys.add(lookupKey);
    }

    public boolean containsMember(String lookupKey)
    {
        return lookupKeys.contains(lookupKey);
    }

    public int getCount()
    {
        return lookupKeys != null ? lookupKeys.size() : 0;
    }

    public Object getItem(int position)
    {
        // The item is the boxed position, not the lookup key, and the id is the position too.
        return Integer.valueOf(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        MemberViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.cgm_contact_item, parent, false);
            viewHolder = new MemberViewHolder(this);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.line1);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (MemberViewHolder)convertView.getTag();
        }
        String lookupKey = (String)lookupKeys.get(position);
        // Every bind runs a synchronous contacts query for the row's lookup key.
        Cursor cursor = manager.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendEncodedPath(lookupKey).build(), new String[] {
            "lookup", "display_name"
        }, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                viewHolder.nameView.setText(name);
            } else
            {
                viewHolder.nameView.setText("<" + lookupKey + ">");
            }
            cursor.close();
        }
        return convertView;
    }

}
