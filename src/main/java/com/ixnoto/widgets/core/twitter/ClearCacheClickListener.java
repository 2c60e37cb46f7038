/*
 * Clears the cached posts when its preference is clicked: it shows a toast, then asks the content
 * resolver to delete at TwitterContentProvider.contentUri with no selection. Returning true marks
 * the click as handled.
 */
package com.ixnoto.widgets.core.twitter;

import android.preference.Preference;
import android.widget.Toast;

class ClearCacheClickListener implements Preference.OnPreferenceClickListener
{
	final TwitterPreferencesActivity	activity;

	ClearCacheClickListener(TwitterPreferencesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Toast.makeText(activity, "Clearing Twitter cache. Please wait...", Toast.LENGTH_SHORT).show();
		activity.getContentResolver().delete(TwitterContentProvider.contentUri, null, null);
		return true;
	}
}
