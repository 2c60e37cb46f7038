/*
 * When run, tells the fragment's list that a focusable view is available, naming the list itself.
 */
package com.ixnoto.widgets.core.base;

class ListFocusRunnable implements Runnable {
    final ExpandableListFragment fragment;
        
	ListFocusRunnable(ExpandableListFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
    	this.fragment.list.focusableViewAvailable(this.fragment.list);
    }
}
