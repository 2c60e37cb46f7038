/*
 * Dialog click listener whose handler is empty, so a click does no work beyond the dialog's own
 * default handling.
 */
package com.ixnoto.widgets.core.people;

import android.content.DialogInterface;

class GroupCreateCancelListener implements DialogInterface.OnClickListener 
{
    final CustomGroupsManager manager;
    
    GroupCreateCancelListener(CustomGroupsManager manager)
    {
        this.manager = manager;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }
}
