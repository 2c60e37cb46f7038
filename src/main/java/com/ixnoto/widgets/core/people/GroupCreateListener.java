/*
 * On a dialog click, reads the typed name and starts an asynchronous insert of a new custom group
 * row carrying that name.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

class GroupCreateListener implements DialogInterface.OnClickListener 
{
    final CustomGroupsManager manager;
    private final EditText nameInput;
    
    GroupCreateListener(CustomGroupsManager manager, EditText nameInput)
    {
        this.manager = manager;
        this.nameInput = nameInput;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Editable name = nameInput.getText();
        ContentValues values = new ContentValues();
        values.put(CustomGroupsColumns.CG_NAME.name(), name.toString());
        // Token 0 and the manager's list view as cookie go to the manager's query handler; the
        // typed text is stored as is, even when empty.
        manager.queryHandler.startInsert(0, manager.listView, CustomGroupsManager.groupsUri, values);
    }
}
