/*
 * Shows an ExpandableListView built in code. The adapter is kept in a field so it can be set
 * before or after the view exists, and it is applied again to each new view. After the view is
 * created, a focus request is posted to the main-thread handler; it is removed again in
 * onDestroyView.
 */
package com.ixnoto.widgets.core.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * A fragment showing an expandable list, in the manner of ListFragment: the adapter may be set
 * before or after the view exists; child clicks come to onChildClick.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	private final Handler handler = new Handler();
	private final Runnable requestFocus = new ListFocusRunnable(this);
	private final AdapterView.OnItemClickListener onClickListener = new ItemClickForwarder(this);
	/**
	 * Outlives the view, so a view recreated after onDestroyView gets the same adapter back.
	 */
	private ExpandableListAdapter adapter;
	/**
	 * Package-visible and null whenever no view exists, which setListAdapter checks.
	 */
	ExpandableListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ExpandableListView(getActivity());
		list.setId(android.R.id.list);
		list.setOnItemClickListener(onClickListener);
		list.setOnChildClickListener(this);
		if (adapter != null) {
			list.setAdapter(adapter);
		}
		// Posted rather than run at once, so it runs after the view has been returned and
		// attached.
		handler.post(requestFocus);
		return list;
	}

	@Override
	public void onDestroyView() {
		// Removed before the list is cleared, so a pending focus request does not run without a
		// view.
		handler.removeCallbacks(requestFocus);
		list = null;
		super.onDestroyView();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false leaves the click unconsumed.
		return false;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (list != null) {
			list.setAdapter(adapter);
		}
	}
}
