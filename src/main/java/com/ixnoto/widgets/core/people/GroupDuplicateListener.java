/*
 * Creates a new group named from the text field and copies every member row of the long-pressed
 * group into it, keeping each member's order and lookup key. The group insert, the member query
 * and the bulk insert all run synchronously through the manager's content resolver.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.widget.AdapterView;
import android.widget.EditText;

class GroupDuplicateListener implements DialogInterface.OnClickListener 
{
    final CustomGroupsManager manager;
    private final EditText nameInput;
    private final AdapterView.AdapterContextMenuInfo menuInfo;
    
    GroupDuplicateListener(CustomGroupsManager manager, EditText nameInput,
            AdapterView.AdapterContextMenuInfo menuInfo)
    {
        this.manager = manager;
        this.nameInput = nameInput;
        this.menuInfo = menuInfo;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Editable name = nameInput.getText();
        ContentValues values = new ContentValues();
        values.put(CustomGroupsColumns.CG_NAME.name(), name.toString());
        Uri groupUri = manager.getContentResolver().insert(CustomGroupsManager.groupsUri, values);
        // A null or empty URI means no group row was created, and nothing is copied.
        if (groupUri != null && !groupUri.equals(Uri.EMPTY))
        {
            // The new id is the last path segment, for example a URI ending in /17 gives 17; a
            // non-numeric segment throws NumberFormatException.
            long groupId = Long.parseLong(groupUri.getLastPathSegment());
            Cursor groupCursor = manager.getContentResolver().query(CustomGroupsMembersManager.membersUri, new String[] {
                CustomGroupMembersColumns.CGM_ORDER.name(), CustomGroupMembersColumns.CGM_LOOKUP_KEY.name()
            }, CustomGroupMembersColumns.CGM_CG_ID.name() + "=?", (new String[] {
                Long.toString(menuInfo.id)
            }), null);
            // The array is sized to the source group's member count and filled by cursor position,
            // as the loop's update clause stores each freshly built values object at that index
            // after the body runs.
            ContentValues mvalues[] = new ContentValues[groupCursor.getCount()];
            for (; groupCursor.moveToNext(); mvalues[groupCursor.getPosition()] = values)
            {
                values = new ContentValues();
                values.put(CustomGroupMembersColumns.CGM_CG_ID.name(), Long.valueOf(groupId));
                values.put(CustomGroupMembersColumns.CGM_ORDER.name(), Integer.valueOf(groupCursor.getInt(0)));
                values.put(CustomGroupMembersColumns.CGM_LOOKUP_KEY.name(), groupCursor.getString(1));
            }

            groupCursor.close();
            // A source group with no members passes an empty array, leaving the new group empty.
            manager.getContentResolver().bulkInsert(CustomGroupsMembersManager.membersUri, mvalues);
        }
    }
}
