/*
 * Builds one AppEntry per installed application, labelled with its package name, sorts them with
 * AppNameComparator, puts a "(none)" entry first and hands the list to an AppPickerAdapter. A tap
 * ends the activity with RESULT_OK and an intent whose action is the chosen package name, or an
 * intent with no action for "(none)".
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed packages sorted by name, with a "(none)" entry first.
 * <p>
 * The chosen package name is returned to the calling activity via setResult()
 * as the action of the result intent.
 */
public class AppPicker extends SherlockListActivity {

	/**
	 * Static, so it is fetched on the first onCreate and reused by later instances.
	 */
	static PackageManager packageManager = null;
	private static final Comparator nameComparator = new AppNameComparator();
	private AppPickerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle icicle) {
		PreferenceStore.init(this.getApplicationContext(), null);
		super.onCreate(icicle);
		if ( packageManager == null ) packageManager = getPackageManager();
		
		adapter = new AppPickerAdapter(this);
		setListAdapter(adapter);
		
		loadApps();
	}
	
	private void loadApps() 
	{
	    List<ApplicationInfo> pmapps = packageManager.getInstalledApplications(PackageManager.GET_INTENT_FILTERS);
	        
		// Add external apps to list of all apps
        List<AppEntry> allApps = new ArrayList<AppEntry>(pmapps.size()+1);
        AppEntry appEntry;
        for (ApplicationInfo info : pmapps)
        {
        	appEntry = new AppEntry(this);
        	appEntry.info = info;
        	appEntry.label = info.packageName;
        	allApps.add(appEntry);
        }

        // Sorting happens before "(none)" is inserted at index 0, so that entry stays first
        // whatever the collation order.
        Collections.sort(allApps, nameComparator);
        
        appEntry = new AppEntry(this);
	    appEntry.label = "(none)";
	    allApps.add(0, appEntry);

	    adapter.setItems(allApps);
	    adapter.notifyDataSetChanged();
	}
	
	@Override  
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		AppEntry appEntry = adapter.getAppEntry(position);  
		Intent i = new Intent(); 
		// The "(none)" entry never gets info, so it skips this branch and the result intent
		// carries no action.
		if ( appEntry.info != null && !appEntry.info.equals("") ) {
			final String receiverPackage = appEntry.info.packageName;
			i.setAction(receiverPackage);
		}
		setResult(RESULT_OK, i);
		finish();
	}
}
