/*
 * Drives the settings screens as Robolectric activities. WidgetMenu forwards to the configure
 * activity or reload service named in its intent extras. ThemePreferencesActivity writes each
 * change under the widget id from its intent, and without pro it swaps the theme selector for a
 * locked copy and disables the dark-text option. CheckBoxListPreference keeps only ticks confirmed
 * with the positive button, and AdvancedPreferencesActivity backs up one widget's settings and
 * restores them onto another.
 */
package com.ixnoto.widgets.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.AdvancedPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.CheckBoxListPreference;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.base.preferences.ThemePreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void widgetMenuConfiguresAndRefreshes() {
		// The menu takes the widget id, the update service class name and the preferences activity
		// class name from these extras.
		Intent intent = new Intent(app, WidgetMenu.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4)
				.putExtra("service", "com.ixnoto.widgets.core.SomeUpdateService")
				.putExtra("preferences", ThemePreferencesActivity.class.getName());
		WidgetMenu menu = Robolectric.buildActivity(WidgetMenu.class, intent).setup().get();
		menu.findViewById(R.id.menu_configure).performClick();
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(ThemePreferencesActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(4, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Configure starts the preferences activity for widget 4 and finishes the menu.
		assertTrue(menu.isFinishing());

		// A fresh menu is built because the first one finished after the configure click.
		menu = Robolectric.buildActivity(WidgetMenu.class, intent).setup().get();
		menu.findViewById(R.id.menu_refresh).performClick();
		Intent reload = shadowOf(app).getNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", reload.getAction());
		assertEquals("com.ixnoto.widgets.core.SomeUpdateService", reload.getComponent().getClassName());
		// Refresh starts the named service with the reload action, flagged as a manual reload.
		assertTrue(reload.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));
	}

	@Test
	public void themeScreenStoresPerWidgetAndLocksProOptions() {
		// Theme "3" is stored before the screen opens, so that the reset checked below can be
		// seen.
		PreferenceStore.putString(app, 5, "ThemeSelector-%d", "3");
		ThemePreferencesActivity screen = Robolectric.buildActivity(ThemePreferencesActivity.class,
				new Intent().putExtra("appWidgetId", 5)).setup().get();
		// not pro: the theme is reset and its selector is a locked copy that opens the buy dialog
		assertEquals("0", PreferenceStore.getString(app, 5, "ThemeSelector-%d", "0"));
		PreferenceGroup section = (PreferenceGroup) screen.findPreference("ThemeSection");
		// The locked copy sits first in ThemeSection and carries the real selector's title, while
		// the real selector key is no longer on the screen.
		Preference locked = section.getPreference(0);
		assertEquals(app.getString(R.string.theme_selector), locked.getTitle());
		assertEquals(null, screen.findPreference("ThemeSelector-%d"));
		// The click listener is called directly, and it must open an alert dialog.
		locked.getOnPreferenceClickListener().onPreferenceClick(locked);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(screen.findPreference("ThemeDarkText-%d").isEnabled());

		CheckBoxPreference shadow = (CheckBoxPreference) screen.findPreference("ThemeTextShadow-%d");
		// The change listeners are called directly with new values; they write under widget 5, so
		// widget 6 still reads the default false.
		shadow.getOnPreferenceChangeListener().onPreferenceChange(shadow, Boolean.TRUE);
		ListPreference size = (ListPreference) screen.findPreference("TextSizeFactor-%d");
		size.getOnPreferenceChangeListener().onPreferenceChange(size, "3");
		assertTrue(PreferenceStore.getBoolean(app, 5, "ThemeTextShadow-%d", false));
		assertEquals(3, PreferenceStore.getInt(app, 5, "TextSizeFactor-%d", 0));
		assertFalse(PreferenceStore.getBoolean(app, 6, "ThemeTextShadow-%d", false));
	}

	@Test
	public void checkBoxListOpensWithItsEntriesAndKeepsOnlyConfirmedTicks() {
		ThemePreferencesActivity screen = Robolectric.buildActivity(ThemePreferencesActivity.class,
				new Intent().putExtra("appWidgetId", 5)).setup().get();
		// The list gets its entries from an attribute set that names @array/theme_names, and it is
		// added to the screen so it can show a dialog.
		CheckBoxListPreference list = new CheckBoxListPreference(screen, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.entries, "@array/theme_names").build());
		screen.getPreferenceScreen().addPreference(list);
		list.performClick(screen.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) list.getDialog();
		// The dialog shows one row for each entry in the array.
		assertEquals(app.getResources().getStringArray(R.array.theme_names).length, dialog.getListView().getCount());
		// Item 1 is ticked and confirmed, then item 2 is ticked and cancelled; reopening must show
		// only item 1 as checked.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dismissal finish before the list is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		list.performClick(screen.getPreferenceScreen());
		dialog = (AlertDialog) list.getDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((AlertDialog) list.getDialog()).getListView().isItemChecked(1));
		assertFalse(((AlertDialog) list.getDialog()).getListView().isItemChecked(2));
	}

	@Test
	public void advancedScreenBacksUpRestoresAndStoresStatistics() {
		// Widget 5's theme and the global interval are set, and then Backup is clicked on widget
		// 5's screen.
		PreferenceStore.putString(app, 5, "ThemeSelector-%d", "2");
		PreferenceStore.putString(app, 0, "TWITTER_UPDATE_INTERVAL", "900000");
		AdvancedPreferencesActivity backup = start(5);
		backup.onPreferenceClick(backup.findPreference("Backup"));

		// The interval is changed after the backup, so the check below shows that Restore brings
		// back the global value 900000 as well as the widget's keys.
		PreferenceStore.putString(app, 0, "TWITTER_UPDATE_INTERVAL", "3600000");
		ActivityController<AdvancedPreferencesActivity> restore = Robolectric.buildActivity(
				AdvancedPreferencesActivity.class, intent(6)).setup();
		// Restore is clicked on widget 6's screen, and the values are checked only after the
		// activity is stopped.
		restore.get().onPreferenceClick(restore.get().findPreference("Restore"));
		restore.stop();
		// Widget 5's backed-up theme now reads back under widget 6.
		assertEquals("2", PreferenceStore.getString(app, 6, "ThemeSelector-%d", null));
		assertEquals(900000L, PreferenceStore.getLong(app, 0, "TWITTER_UPDATE_INTERVAL", 0));

		// The checkbox is ticked first, and onPreferenceClick then stores its state as the global
		// key (id 0).
		CheckBoxPreference statistics = (CheckBoxPreference) restore.get().findPreference("StatisticsEnabled");
		statistics.setChecked(true);
		restore.get().onPreferenceClick(statistics);
		assertTrue(PreferenceStore.getBoolean(app, 0, "StatisticsEnabled", false));
	}

	/**
	 * Every screen opened here gets the given widget id and the "WIDGET" extra "TWITTER".
	 */
	private Intent intent(int widgetId) {
		return new Intent(app, AdvancedPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra("WIDGET", "TWITTER");
	}

	private AdvancedPreferencesActivity start(int widgetId) {
		return Robolectric.buildActivity(AdvancedPreferencesActivity.class, intent(widgetId)).setup().get();
	}
}
