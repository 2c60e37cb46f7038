/*
 * Fills a group row's context menu with rename, remove and duplicate entries, with ids 1, 2 and 3
 * in that order.
 */
package com.ixnoto.widgets.core.people;

import android.view.ContextMenu;
import android.view.View;

import com.ixnoto.widgets.core.R;

class GroupContextMenuListener implements View.OnCreateContextMenuListener
{
    final CustomGroupsManager manager;
    
    GroupContextMenuListener(CustomGroupsManager manager)
    {
        this.manager = manager;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // All three entries send clicks to the same manager, so the item id is what tells them
        // apart there.
        menu.add(0, 1, 0, manager.getString(R.string.cgm_rename_group)).setOnMenuItemClickListener(manager);
        menu.add(0, 2, 0, manager.getString(R.string.cgm_remove_group)).setOnMenuItemClickListener(manager);
        menu.add(0, 3, 0, manager.getString(R.string.cgm_duplicate_group)).setOnMenuItemClickListener(manager);
    }
}
