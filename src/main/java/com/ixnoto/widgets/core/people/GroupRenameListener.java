/*
 * Renames the long-pressed group to the typed text by starting an asynchronous update of the group
 * row whose _id equals the context menu row id.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.AdapterView;
import android.widget.EditText;

class GroupRenameListener implements DialogInterface.OnClickListener
{
    final CustomGroupsManager manager;
    private final EditText nameInput;
    private final AdapterView.AdapterContextMenuInfo menuInfo;
    
    GroupRenameListener(CustomGroupsManager manager, EditText nameInput,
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
        // GroupsQueryHandler overrides only onQueryComplete, so finishing this update, token 0
        // with the list view as cookie, triggers no extra work there.
        manager.queryHandler.startUpdate(0, manager.listView, CustomGroupsManager.groupsUri, values, CustomGroupsColumns._id.name() + "=?", 
            (new String[] {
                Long.toString(menuInfo.id)
            }));
    }
}
