/*
 * Checks PreferenceStore's per-widget keys, where a pattern such as "TextSizeFactor-%d" is filled
 * with the widget id. Text written by a ListPreference reads back as numbers, missing or
 * unparsable values fall back to the caller's default, and puts and removals are visible at once
 * to later reads. It also checks that removeWidgets drops only the listed widgets' keys and that
 * init stores a language and applies it to the app's configuration.
 */
package com.ixnoto.widgets.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void readsListPreferenceTextAsNumbersAndFallsBackToDefault() {
		// what a ListPreference writes: text, into the default SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The values go in as strings, the way a ListPreference stores them, into the default
		// SharedPreferences that PreferenceStore reads.
		prefs.edit().putString("TextSizeFactor-7", "3").putString("TWITTER_UPDATE_INTERVAL", "600000")
				.putString("CalendarDisplayStyle-7", "x").commit();
		// With id 7, "TextSizeFactor-%d" becomes "TextSizeFactor-7", whose text "3" reads as 3. A
		// key without %d, such as "TWITTER_UPDATE_INTERVAL", is read with id 0.
		assertEquals(3, PreferenceStore.getInt(app, 7, "TextSizeFactor-%d", 0));
		assertEquals(600000L, PreferenceStore.getLong(app, 0, "TWITTER_UPDATE_INTERVAL", 0));
		// "x" is not a number, so getIntFromString returns the default 1 rather than failing.
		assertEquals(1, PreferenceStore.getIntFromString(app, 7, "CalendarDisplayStyle-%d", 1));
		assertEquals(5, PreferenceStore.getInt(app, 7, "Missing-%d", 5));
		// putInt stores the number in a form that getString reads back as the text "2".
		PreferenceStore.putInt(app, 7, "ScrollSupport-%d", 2);
		assertEquals("2", PreferenceStore.getString(app, 7, "ScrollSupport-%d", null));
	}

	@Test
	public void putsAndRemovalsAreSeenBeforeCommit() {
		PreferenceStore.putBoolean(app, 3, "Configured-%d", true);
		assertTrue(PreferenceStore.getBoolean(app, 3, "Configured-%d", false));
		PreferenceStore.removeKeys(app, 3, "Configured-%d");
		assertFalse(PreferenceStore.getBoolean(app, 3, "Configured-%d", false));
		// The list comes back intact even though one entry contains a comma, and widget 4, which
		// has nothing stored, gets an empty list rather than null.
		PreferenceStore.put(app, 3, "CalendarActiveCalendars-%d", Arrays.asList("2_15", "1_a,b"));
		assertEquals(Arrays.asList("2_15", "1_a,b"), PreferenceStore.getList(app, 3, "CalendarActiveCalendars-%d"));
		assertTrue(PreferenceStore.getList(app, 4, "CalendarActiveCalendars-%d").isEmpty());
	}

	@Test
	public void removeWidgetsDropsOnlyThoseWidgetsKeys() {
		PreferenceStore.putInt(app, 1, "SpanX-%d", 4);
		PreferenceStore.putString(app, 1, "ThemeSelector-%d", "2");
		PreferenceStore.putInt(app, 11, "SpanX-%d", 3);
		PreferenceStore.putBoolean(app, 0, "StatisticsEnabled", true);
		// Widget 1's keys are removed. Widget 11 keeps its value even though "SpanX-11" begins
		// with "SpanX-1", and the global "StatisticsEnabled" stays.
		PreferenceStore.removeWidgets(app, new int[] { 1 });
		assertEquals(0, PreferenceStore.getInt(app, 1, "SpanX-%d", 0));
		assertNull(PreferenceStore.getString(app, 1, "ThemeSelector-%d", null));
		assertEquals(3, PreferenceStore.getInt(app, 11, "SpanX-%d", 0));
		assertTrue(PreferenceStore.getBoolean(app, 0, "StatisticsEnabled", false));
	}

	@Test
	public void initStoresAndAppliesTheLanguage() {
		// With nothing stored, null gives null. Passing "it" stores it and sets the configuration
		// locale, a later null returns the stored language, and an empty string yields null.
		assertNull(PreferenceStore.init(app, null));
		assertEquals("it", PreferenceStore.init(app, "it").getLanguage());
		assertEquals(Locale.ITALIAN.getLanguage(), app.getResources().getConfiguration().locale.getLanguage());
		assertEquals("it", PreferenceStore.init(app, null).getLanguage());
		assertNull(PreferenceStore.init(app, ""));
	}
}
