/*
 * Handles a drag by removing the member's lookup key and reinserting it at the target index, then
 * refreshing the list.
 */
package com.ixnoto.widgets.core.people;

import com.ixnoto.widgets.core.base.common.PositionChangedListener;

class MemberMoveListener implements PositionChangedListener
{
    final CustomGroupsMembersManager manager;
    
    MemberMoveListener(CustomGroupsMembersManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onPositionChanged(int from, int to)
    {
        String lookupKey = manager.membersAdapter.getMemberLookupKey(from);
        manager.membersAdapter.removeMember(lookupKey);
        // insertMember caps the index at the list size, so a target past the end appends.
        manager.membersAdapter.insertMember(lookupKey, to);
        manager.membersAdapter.notifyDataSetChanged();
    }
}
