/*
 * Opens CustomGroupsMembersManager for the tapped group, passing the adapter row id as the long
 * extra group_id.
 */
package com.ixnoto.widgets.core.people;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class GroupItemClickListener implements AdapterView.OnItemClickListener
{
    final CustomGroupsManager manager;
    
    GroupItemClickListener(CustomGroupsManager manager)
    {
        this.manager = manager;
    }

    public void onItemClick(AdapterView parent, View view, int position,
            long id)
    {
        Intent intent = new Intent(manager, CustomGroupsMembersManager.class);
        intent.putExtra("group_id", id);
        manager.startActivity(intent);
    }
}
