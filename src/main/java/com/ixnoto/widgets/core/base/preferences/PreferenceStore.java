/*
 * Wraps the default SharedPreferences in static helpers keyed by formatKey. Getters read raw
 * values and accept several stored types, because preference screens may store numbers and
 * booleans as strings. Lists are stored as JSON arrays of strings. Backups go to a Properties
 * file, with widget keys made generic by "-%d" and each value prefixed with its type letter; a
 * restore puts them back under another widget id.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Per-widget settings over the default SharedPreferences, the file the preference screens write.
 * A key is its format with the widget id put in; formats without %d are global. Every put and
 * remove is visible to the next read at once; commit() flushes them to disk.
 */
@SuppressWarnings("deprecation")
public class PreferenceStore {

	/**
	 * Holds the instance from the last prefs() call; commit() works only once some read or write
	 * has set it.
	 */
	private static SharedPreferences preferences;

	private static SharedPreferences prefs(Context context) {
		// Uses the application context, so the static field holds no activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return preferences;
	}

	/**
	 * Stores the UI language when a code is given ("" = system default), then applies the stored
	 * one. Returns its Locale, or null for the system default.
	 */
	public static Locale init(Context context, String languageCode) {
		if (languageCode != null) {
			// Widget id 0 with the format "Language" leaves the key as "Language", because
			// String.format ignores the unused argument.
			putString(context, 0, "Language", languageCode);
			commit();
		}
		String code = getString(context, 0, "Language", "");
		// An empty or unset code returns null and leaves the locale as it is.
		if (code == null || code.length() == 0) {
			return null;
		}
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		// Updates both the given context's and the application's resources, so strings loaded
		// through either use the locale.
		for (Resources res : new Resources[] { context.getResources(), context.getApplicationContext().getResources() }) {
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return locale;
	}

	public static String formatKey(String format, int widgetId) {
		// Locale.US keeps the digits ASCII. For example, "TextSizeFactor-%d" with 7 gives
		// "TextSizeFactor-7".
		return String.format(Locale.US, format, widgetId);
	}

	private static Object get(Context context, int widgetId, String format) {
		// Reads the raw value from getAll, so each getter can convert it instead of hitting a
		// ClassCastException on a mismatched type.
		return prefs(context).getAll().get(formatKey(format, widgetId));
	}

	public static boolean getBoolean(Context context, int widgetId, String format, boolean def) {
		Object value = get(context, widgetId, format);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// A stored string "true" gives true; any other type, or no value, gives def.
		return value instanceof String ? Boolean.parseBoolean((String) value) : def;
	}

	public static int getInt(Context context, int widgetId, String format, int def) {
		// The cast keeps only the low 32 bits of a stored long outside the int range.
		return (int) getLong(context, widgetId, format, def);
	}

	public static int getIntFromString(Context context, int widgetId, String format, int def) {
		return getInt(context, widgetId, format, def);
	}

	public static long getLong(Context context, int widgetId, String format, long def) {
		Object value = get(context, widgetId, format);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// " 15" gives 15, while "abc" or "1.5" gives def.
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static String getString(Context context, int widgetId, String format, String def) {
		Object value = get(context, widgetId, format);
		// String sets give def; other values come back as text, so a stored int 5 gives "5".
		return value == null || value instanceof java.util.Set ? def : value.toString();
	}

	/**
	 * Never null: empty when unset. Written by put(..., List) as a JSON array of strings.
	 */
	public static List<String> getList(Context context, int widgetId, String format) {
		List<String> result = new ArrayList<String>();
		String value = getString(context, widgetId, format, null);
		if (value != null) {
			try {
				JSONArray array = new JSONArray(value);
				// A malformed array clears the result, so callers get an empty list and never a
				// partial one.
				for (int i = 0; i < array.length(); i++) {
					result.add(array.getString(i));
				}
			} catch (JSONException e) {
				result.clear();
			}
		}
		return result;
	}

	public static void putBoolean(Context context, int widgetId, String format, boolean value) {
		// apply makes the value visible to the next read at once and writes it to disk in the
		// background.
		prefs(context).edit().putBoolean(formatKey(format, widgetId), value).apply();
	}

	public static void putInt(Context context, int widgetId, String format, int value) {
		prefs(context).edit().putInt(formatKey(format, widgetId), value).apply();
	}

	public static void putLong(Context context, int widgetId, String format, long value) {
		prefs(context).edit().putLong(formatKey(format, widgetId), value).apply();
	}

	public static void putString(Context context, int widgetId, String format, String value) {
		prefs(context).edit().putString(formatKey(format, widgetId), value).apply();
	}

	@SuppressWarnings("rawtypes")
	public static void put(Context context, int widgetId, String format, List values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			// Every element is stored as text, so numbers come back from getList as strings and a
			// null element comes back as "null".
			array.put(String.valueOf(value));
		}
		putString(context, widgetId, format, array.toString());
	}

	public static void put(Context context, int widgetId, String format, int value) {
		putInt(context, widgetId, format, value);
	}

	public static void put(Context context, int widgetId, String format, boolean value) {
		putBoolean(context, widgetId, format, value);
	}

	/**
	 * Writes the pending changes to disk.
	 */
	public static void commit() {
		if (preferences != null) {
			// A blocking commit on the last instance used; before any prefs() call, nothing
			// happens.
			preferences.edit().commit();
		}
	}

	public static void removeKeys(Context context, int widgetId, String... formats) {
		// One editor collects every removal into a single apply.
		SharedPreferences.Editor editor = prefs(context).edit();
		for (String format : formats) {
			editor.remove(formatKey(format, widgetId));
		}
		editor.apply();
	}

	/**
	 * Drops every key of the given widgets, i.e. every key ending in "-<id>".
	 */
	public static void removeWidgets(Context context, int[] widgetIds) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// Iterates the getAll snapshot; removals take effect only at apply. For example, ids {4}
		// remove "TextSizeFactor-4" but keep "TextSizeFactor-14".
		for (String key : prefs(context).getAll().keySet()) {
			for (int widgetId : widgetIds) {
				if (key.endsWith("-" + widgetId)) {
					editor.remove(key);
				}
			}
		}
		editor.apply();
	}

	/**
	 * Writes the given global keys and every key of the widget (its id replaced by %d) to a file,
	 * each value with its type.
	 */
	public static boolean backupToFile(Context context, List<String> globalKeys, int widgetId, String filePath) {
		Properties backup = new Properties();
		// For widget 7, "TextSizeFactor-7" is stored as "TextSizeFactor-%d" so it can be restored
		// onto another widget.
		String suffix = "-" + widgetId;
		for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (key.endsWith(suffix)) {
				key = key.substring(0, key.length() - suffix.length()) + "-%d";
			} else if (!globalKeys.contains(key)) {
				continue;
			}
			// Only Boolean, Integer, Long and String values are kept, with the first letter of
			// their type as prefix. For example, Integer 3 becomes "I3" and Boolean true becomes
			// "Btrue".
			if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof String) {
				backup.setProperty(key, value.getClass().getSimpleName().charAt(0) + value.toString());
			}
		}
		try {
			OutputStream out = new FileOutputStream(filePath);
			try {
				backup.store(out, null);
			} finally {
				out.close();
			}
			// Reports true only after the file is written and closed; any IOException gives false.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Puts the values of a backup file back, for the given widget.
	 */
	public static boolean restoreFromFile(Context context, int widgetId, String filePath) {
		Properties backup = new Properties();
		try {
			InputStream in = new FileInputStream(filePath);
			try {
				backup.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		// The put methods pass each key through formatKey, so "-%d" keys take the target widget's
		// id and global keys stay as they are.
		for (String key : backup.stringPropertyNames()) {
			String value = backup.getProperty(key);
			// Empty values are skipped, and unknown prefix letters fall through the switch
			// unchanged.
			if (value.length() == 0) {
				continue;
			}
			String text = value.substring(1);
			try {
				switch (value.charAt(0)) {
				case 'B':
					putBoolean(context, widgetId, key, Boolean.parseBoolean(text));
					break;
				case 'I':
					putInt(context, widgetId, key, Integer.parseInt(text));
					break;
				case 'L':
					putLong(context, widgetId, key, Long.parseLong(text));
					break;
				case 'S':
					putString(context, widgetId, key, text);
					break;
				}
			} catch (NumberFormatException e) {
				// A bad number ends the restore with false, and keys already put before it stay
				// stored.
				return false;
			}
		}
		return true;
	}
}
