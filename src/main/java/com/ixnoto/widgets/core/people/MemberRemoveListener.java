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
        // removeMember deletes the first entry equal to this position's key.
        manager.adapter.removeMember(manager.adapter.getMemberLookupKey(position));
        manager.adapter.notifyDataSetChanged();
    }
}
