/*
 * Removes the member at the reported position from the adapter by lookup key and refreshes the
 * list.
 */
package com.ixnoto.widgets.core.people;

import com.ixnoto.widgets.core.base.common.PageChangedListener;

class MemberRemoveListener implements PageChangedListener
{
    final CustomGroupsMembersManager manager;

    MemberRemoveListener(CustomGroupsMembersManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onPageChanged(int position)
    {
        manager.membersAdapter.removeMember(manager.membersAdapter.getMemberLookupKey(position));
        manager.membersAdapter.notifyDataSetChanged();
    }
}
