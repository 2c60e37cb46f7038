/*
 * Caches a member row's name view so recycled rows skip findViewById.
 */
package com.ixnoto.widgets.core.people;

import android.widget.TextView;

class MemberViewHolder
{
    final MembersAdapter adapter;
    TextView nameView;

    MemberViewHolder(MembersAdapter adapter)
    {
        this.adapter = adapter;
    }
}
