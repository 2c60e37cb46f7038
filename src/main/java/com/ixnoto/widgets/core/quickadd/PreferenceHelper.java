/*
 * Static wrapper over the app's default shared preferences. The preferences object is cached on
 * first use from the application context, and reads go straight to it. Writes go through one
 * cached editor, which is committed after each set.
 */
package com.ixnoto.widgets.core.quickadd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PreferenceHelper {

	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor editor = null;
	
	private static void ensureLoaded(Context context, boolean mayEdit) {
		
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		// Reads never create the editor. The first write creates it, and later writes reuse it.
		if (mayEdit == false || editor != null) {
			return;
		}
		
		editor = prefs.edit();
	}
	
	private static void commitEditor() {
		
		if (editor == null) {
			return;
		}
		
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		ensureLoaded(context, false);
		return prefs.getBoolean(key, defaultValue);
	}
	
	public static String getString(Context context, String key, String defaultValue) {
		ensureLoaded(context, false);
		return prefs.getString(key, defaultValue);
	}

	public static void setString(Context context, String key, String value) {
		
		ensureLoaded(context, true);
		editor.putString(key, value);
		PreferenceHelper.commitEditor();
	}
}
