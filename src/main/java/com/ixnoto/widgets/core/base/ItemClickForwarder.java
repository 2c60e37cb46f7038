/*
 * Passes list item clicks on to the fragment: onItemClick casts the parent to ListView and calls
 * fragment.onListItemClick with the view, position and id.
 */
package com.ixnoto.widgets.core.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ItemClickForwarder implements AdapterView.OnItemClickListener {
	final ExpandableListFragment fragment;
	ItemClickForwarder(ExpandableListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long id) {

		fragment.onListItemClick((ListView)parent, v, position, id);	
	}	
}
