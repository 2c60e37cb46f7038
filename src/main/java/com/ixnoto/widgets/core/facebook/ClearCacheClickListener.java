/*
 * Shows a toast on a preference click, removes the stored sync and ETag keys through
 * PreferenceStore, then asks the Facebook content provider to delete at its content URI with no
 * selection, so the next sync starts without cached feed state.
 */
package com.ixnoto.widgets.core.facebook;

import android.preference.Preference;
import android.widget.Toast;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

class ClearCacheClickListener
  implements Preference.OnPreferenceClickListener
{
  final FacebookPreferencesActivity activity;
  
  ClearCacheClickListener(FacebookPreferencesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    Toast.makeText(this.activity, "Clearing Facebook cache. Please wait...", Toast.LENGTH_SHORT).show();
    PreferenceStore.removeKeys(this.activity, 0, "FacebookHomeSync", "FacebookFeedSync", "FacebookHomeETag", "FacebookFeedETag");
    this.activity.getContentResolver().delete(FacebookContentProvider.CONTENT_URI, null, null);
    // Returning true reports the click as handled.
    return true;
  }
}
