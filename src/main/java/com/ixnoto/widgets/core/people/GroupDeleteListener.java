/*
 * Deletes the long-pressed group, using the list row id from the context menu info as the group
 * id. Member rows of that group are removed first, then the group row itself, both synchronously
 * on the calling thread.
 */
package com.ixnoto.widgets.core.people;

import android.content.DialogInterface;
import android.widget.AdapterView;

class GroupDeleteListener implements DialogInterface.OnClickListener 
{
    final CustomGroupsManager manager;
    private final AdapterView.AdapterContextMenuInfo menuInfo;
    
    GroupDeleteListener(CustomGroupsManager manager, AdapterView.AdapterContextMenuInfo menuInfo)
    {
        this.manager = manager;
        this.menuInfo = menuInfo;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Removing members first means no member rows are left referring to the group id once the
        // group row is gone.
        manager.getContentResolver().delete(CustomGroupsMembersManager.membersUri, CustomGroupMembersColumns.CGM_CG_ID.name() + "=?", (new String[] {
            Long.toString(menuInfo.id)
        }));
        manager.getContentResolver().delete(CustomGroupsManager.groupsUri, CustomGroupsColumns._id.name() + "=?", (new String[] {
            Long.toString(menuInfo.id)
        }));
    }
}
