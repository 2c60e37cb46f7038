/*
 * Exercises the two custom-group screens against the host providers from HostStandIns. The groups
 * manager is driven through its context actions and the text dialogs those actions open. The
 * members manager receives contacts through the picker's result path. Both managers query in the
 * background, so settle waits and drains the main looper before any list is read. The second test
 * then points widget 1's people settings at the custom group and refreshes the contact cache,
 * checking that the widget's rows follow the members' saved order.
 */
package com.ixnoto.widgets.core.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The custom-group managers (pro-only in the settings, still screens of the app). */
@RunWith(RobolectricTestRunner.class)
public class CustomGroupsTest {
	static final int ID = 1;
	Application app;
	ContentResolver cr;

	@Before
	public void setUp() {
		app = HostStandIns.register();
		cr = app.getContentResolver();
		// Starts the settings store afresh for this test, so no group choice carries over from an
		// earlier one.
		PreferenceStore.init(app, (String) null);
	}

	long insert(Uri uri, String... keyValues) {
		return insert(cr, uri, keyValues);
	}

	/** Inserts a row of key/value pairs and gives its id. */
	static long insert(ContentResolver cr, Uri uri, String... keyValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2)
			v.put(keyValues[i], keyValues[i + 1]);
		return Long.parseLong(cr.insert(uri, v).getLastPathSegment());
	}

	/** Waits for the managers' background queries and runs what they post back. */
	static void settle() throws InterruptedException {
		// Twenty rounds of a 20 ms sleep followed by a main-looper idle give the background
		// queries about 400 ms to post their results. Slower work leaves the list stale.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String[] names(ListView list) {
		// Each row view is built through the adapter and read as a TextView, so the rows must be
		// plain text views.
		String[] out = new String[list.getAdapter().getCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		return out;
	}

	static void answer(String text) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText edit = (EditText) shadowOf(d).getView();
		// With null nothing is typed, and the positive button alone confirms the dialog.
		if (text != null)
			edit.setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// Job 5: the groups manager adds, renames, duplicates (with members) and removes groups
	@Test
	public void groupsManagerAddsRenamesDuplicatesRemoves() throws Exception {
		CustomGroupsManager m = Robolectric.buildActivity(CustomGroupsManager.class).setup().get();
		// Action 0 adds a group and needs no menu info. It returns true when it handles the
		// action.
		assertTrue(m.handleContextAction(0, null));
		answer("Team");
		settle();
		assertEquals(Arrays.asList("Team"), Arrays.asList(names(m.listView)));
		// The adapter's item id is the group's row id, which the member row below uses as
		// CGM_CG_ID.
		long team = m.listView.getAdapter().getItemId(0);
		insert(CustomGroupsMembersManager.membersUri, "CGM_CG_ID", "" + team, "CGM_ORDER", "0", "CGM_LOOKUP_KEY", "lk-Ann");

		// Action 1 renames the group; the menu info carries the group's id as its third argument.
		m.handleContextAction(1, new AdapterView.AdapterContextMenuInfo(null, 0, team));
		answer("Crew");
		settle();
		// Action 3 duplicates the group under a new name, together with its members.
		m.handleContextAction(3, new AdapterView.AdapterContextMenuInfo(null, 0, team));
		answer("Band");
		settle();
		// Band was created after Crew yet comes first, so the list is in name order.
		assertEquals(Arrays.asList("Band", "Crew"), Arrays.asList(names(m.listView)));
		Cursor members = cr.query(CustomGroupsMembersManager.membersUri, null, "CGM_LOOKUP_KEY='lk-Ann'", null, null);
		// Ann's lookup key now has two member rows, one in each group.
		assertEquals(2, members.getCount());
		members.close();

		// Action 2 deletes the group once the dialog is confirmed, and its member rows go with it.
		m.handleContextAction(2, new AdapterView.AdapterContextMenuInfo(null, 0, team));
		answer(null);
		settle();
		assertEquals(Arrays.asList("Band"), Arrays.asList(names(m.listView)));
		members = cr.query(CustomGroupsMembersManager.membersUri, null, "CGM_CG_ID=" + team, null, null);
		assertEquals(0, members.getCount());
		members.close();
	}

	// Job 5: members come from the contact picker, are reordered and removed, and saved on leaving;
	// the widget then lists the custom group in that order
	@Test
	public void membersManagerPicksReordersRemovesAndSaves() throws Exception {
		long ann = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ann", "lookup", "lk-Ann");
		long bob = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Bob", "lookup", "lk-Bob");
		long cyd = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Cyd", "lookup", "lk-Cyd");
		long team = insert(CustomGroupsManager.groupsUri, "CG_NAME", "Team");

		ActivityController<CustomGroupsMembersManager> ctl = Robolectric.buildActivity(CustomGroupsMembersManager.class,
				new Intent().putExtra("group_id", team)).setup();
		CustomGroupsMembersManager m = ctl.get();
		// Picks are made in the order Cyd, Ann, Bob. Each key matches the id at the same index,
		// because the lookup URI is built from both.
		long[] picked = { cyd, ann, bob };
		String[] keys = { "lk-Cyd", "lk-Ann", "lk-Bob" };
		for (int i = 0; i < 3; i++) {
			// Menu item 0 starts the contact picker, and receiveResult hands back the chosen
			// lookup URI as the picker would.
			shadowOf(m).clickMenuItem(0);
			Intent pick = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContactsContract.Contacts.getLookupUri(picked[i], keys[i])));
		}
		assertEquals(Arrays.asList("Cyd", "Ann", "Bob"), Arrays.asList(names(m.getListView())));
		// Moves the row at position 0 to position 2: Cyd, Ann, Bob becomes Ann, Bob, Cyd.
		new MemberMoveListener(m).onPositionChanged(0, 2);
		// Removes the row now at position 0, Ann, which leaves Bob then Cyd.
		new MemberRemoveListener(m).onPageChanged(0);
		assertEquals(Arrays.asList("Bob", "Cyd"), Arrays.asList(names(m.getListView())));
		// Pausing the screen saves the members, and the widget reads them only after this.
		ctl.pause();

		// The prefix __custom_ followed by a group's row id selects a custom group rather than a
		// host group.
		PreferenceStore.putString(app, ID, "PeopleGroupId-%d", "__custom_" + team);
		// None of these contacts has a phone, so the phone filter is turned off or the group would
		// show empty.
		PreferenceStore.putBoolean(app, ID, "PeopleShowOnlyWithPhone-%d", false);
		PreferenceStore.commit();
		PeopleUpdateDataService.refreshContactCache(app, false);
		Cursor c = cr.query(PeopleWidget.getContentUri(app, ID), PeopleContentProvider.PEOPLE_PROJECTION, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The widget keeps the members' saved order, Bob then Cyd, which here is not the order
		// they were picked in.
		assertEquals("Bob", c.getString(ContactsColumns.DISPLAY_NAME.ordinal()));
		c.moveToNext();
		assertEquals("Cyd", c.getString(ContactsColumns.DISPLAY_NAME.ordinal()));
		c.close();
	}
}
