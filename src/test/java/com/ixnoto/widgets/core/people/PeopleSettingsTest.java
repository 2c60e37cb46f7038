/*
 * Opens the people settings screen for widget 1 over host contacts, one host group and one custom
 * group, and checks what the screen offers and stores. The test calls the activity's
 * onPreferenceChange directly, as the list preferences would. It then finishes and destroys the
 * screen and looks for a reload among the services it started.
 */
package com.ixnoto.widgets.core.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.ContactsContract;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The people settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PeopleSettingsTest {
	static final int ID = 1;
	Application app;
	ContentResolver cr;

	@Before
	public void setUp() {
		app = HostStandIns.register();
		cr = app.getContentResolver();
		PreferenceStore.init(app, (String) null);
	}

	long insert(Uri uri, String... keyValues) {
		// Uses CustomGroupsTest's insert, so both tests build their rows the same way.
		return CustomGroupsTest.insert(cr, uri, keyValues);
	}

	// Job 4: groups offered (host groups with counts, no custom ones without pro), the locked
	// custom-groups link, and closing the screen reloads the widget
	@Test
	public void settingsOfferGroupsAndReloadOnClose() throws Exception {
		long ann = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ann");
		long friends = insert(ContactsContract.Groups.CONTENT_URI, "title", "Friends");
		// Ann belongs to Friends through a group-membership data row whose data1 is the group's
		// id.
		insert(ContactsContract.Data.CONTENT_URI, "contact_id", "" + ann, "mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
				"data1", "" + friends);
		insert(CustomGroupsManager.groupsUri, "CG_NAME", "Team");
		// The stored choice points at the custom group Team, which this screen does not offer.
		PreferenceStore.putString(app, ID, "PeopleGroupId-%d", "__custom_1");
		PreferenceStore.commit();

		ActivityController<PeoplePreferencesActivity> ctl = Robolectric.buildActivity(PeoplePreferencesActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		PeoplePreferencesActivity a = ctl.get();
		ListPreference group = (ListPreference) a.findPreference("PeopleGroupId-%d");
		// Host groups are listed with member counts, so Friends (1) counts Ann; the custom group
		// Team is not among the entries.
		assertEquals(Arrays.asList("All contacts", "Starred", "Friends (1)"), Arrays.asList(group.getEntries()));
		// Opening the screen replaced the custom choice it cannot offer with 0.
		assertEquals("0", PreferenceStore.getString(app, ID, "PeopleGroupId-%d", null));

		PreferenceGroup tools = (PreferenceGroup) a.findPreference("ToolsSection");
		// The first entry of the tools section is the locked custom-groups link. It has no intent,
		// and the manager entry itself is absent.
		Preference locked = tools.getPreference(0);
		assertNull(locked.getIntent());
		assertNull(a.findPreference("PeopleCustomGroupsManager"));
		// Tapping the locked link shows a dialog instead of opening anything.
		locked.getOnPreferenceClickListener().onPreferenceClick(locked);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Choosing Friends by its id also stores the group's name under a separate key.
		a.onPreferenceChange(group, "" + friends);
		a.onPreferenceChange(a.findPreference("PeopleSortOrder-%d"), "3");
		assertEquals("Friends", PreferenceStore.getString(app, ID, "PeopleGroupName-%d", null));
		// The sort order is stored as text and read back as an int.
		assertEquals(3, PreferenceStore.getIntFromString(app, ID, "PeopleSortOrder-%d", 0));
		a.finish();
		ctl.pause().stop().destroy();
		boolean reload = false;
		// Drains every service that was started, because the reload need not be the first of them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			reload |= "com.ixnoto.widgets.core.action.ACTION_RELOAD".equals(i.getAction());
		assertTrue(reload);
	}
}
