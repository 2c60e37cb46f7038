/*
 * Drives the people widget end to end. setUp seeds three contacts in the host providers; each test
 * places the 4x4 widget, fills the app's contact cache, and reads the cache back either through
 * the list service, as the launcher draws it, or through the widget's content URI. Taps are sent
 * as the launcher's click broadcast carrying the tapped contact's row id, and started returns the
 * activity that each tap opened. Per-widget settings are written through PreferenceStore as
 * strings. shown builds a new factory on every call, so a changed setting shows without placing
 * the widget again.
 */
package com.ixnoto.widgets.core.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViewsService;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.calendar.model.ExtendedCalendarEvent;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x4;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The people widget as placed on a home screen, with contacts in the host's provider. */
@RunWith(RobolectricTestRunner.class)
public class PeopleWidgetTest {
	static final int ID = 1;
	Application app;
	ContentResolver cr;
	long ann, bob, cyd;

	@Before
	public void setUp() {
		app = HostStandIns.register();
		cr = app.getContentResolver();
		PreferenceStore.init(app, (String) null);
		PreferenceStore.putBoolean(app, ID, "Configured-%d", true);
		PreferenceStore.commit();
		// Ann has been contacted 5 times, is starred, and has phone 555-1234. The two outgoing
		// calls go to that number, once written without the hyphen, and both count toward her
		// calls.
		ann = contact("Ann", 5, 1);
		data(ann, Phone.CONTENT_ITEM_TYPE, "555-1234");
		call("5551234");
		call("555-1234");
		bob = contact("Bob", 9, 0);
		// Bob's phone entry is a sip address rather than digits.
		data(bob, Phone.CONTENT_ITEM_TYPE, "bob@sip.example");
		// Cyd has no phone entry at all, so the only-with-phone filter leaves him out.
		cyd = contact("Cyd", 0, 0);
	}

	long contact(String name, int timesContacted, int starred) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("lookup", "lk-" + name);
		v.put("times_contacted", timesContacted);
		v.put("starred", starred);
		// The contact's id is the last path segment of the URI that the insert returns.
		return Long.parseLong(cr.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
	}

	void data(long contact, String mimetype, String data1) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contact);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	void call(String number) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("type", CallLog.Calls.OUTGOING_TYPE);
		cr.insert(CallLog.Calls.CONTENT_URI, v);
	}

	void set(String key, String value) {
		// Stores a string setting for ID and commits at once, so the next read sees it.
		PreferenceStore.putString(app, ID, key, value);
		PreferenceStore.commit();
	}

	void place() throws Exception {
		Start.placeWidget(app, PeopleWidget4x4.class);
		// Fills the contact cache directly instead of waiting for a scheduled refresh, then runs
		// whatever that started.
		PeopleUpdateDataService.refreshContactCache(app, false);
		Start.runStarted(app);
	}

	/** The texts of the widget's items, as the launcher draws them through the app's list service. */
	List<String> shown() {
		// The same update intent both names the widget's list and builds the service and its
		// factory.
		Intent list = PeopleWidget.createUpdateIntent(app, ID);
		RemoteViewsService.RemoteViewsFactory items = Robolectric.buildService(HoneycombWidgetService.class, list).create().get().onGetViewFactory(list);
		items.onCreate();
		items.onDataSetChanged();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			texts(items.getViewAt(i).apply(app, null), out);
		return out;
	}

	static List<String> texts(View v, List<String> out) {
		// Skips hidden views together with their children, so only what is drawn is counted.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The widget's own rows for ID, as the launcher reads them. */
	Cursor rows(String selection, String... args) {
		// When no arguments are given, null is passed as the selection arguments.
		return cr.query(PeopleWidget.getContentUri(app, ID), PeopleContentProvider.PEOPLE_PROJECTION, selection, args.length == 0 ? null : args, null);
	}

	long rowId(String name) {
		Cursor c = rows("DISPLAY_NAME=?", name);
		// Fails with the contact's name when no row matches.
		assertTrue(name, c.moveToFirst());
		// Column 0 is the row id that the launcher reports as the item position.
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Taps a contact as the launcher reports it. */
	void tap(String name, int viewId) throws Exception {
		// The position extra is the row id as text, not an index into the list, so an extra row in
		// the list cannot shift which contact a tap reaches.
		Intent click = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK").setClass(app, PeopleWidget4x4.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", viewId)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", Long.toString(rowId(name)));
		new PeopleWidget4x4().onReceive(app, click);
		Start.runStarted(app);
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	// Job 1: a refresh (the user's, through the data service) copies the host's contacts
	@Test
	public void refreshCopiesContacts() throws Exception {
		ContentValues photo = new ContentValues();
		photo.put("contact_id", ann);
		photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		photo.put("data15", new byte[] { 1, 2, 3 });
		cr.insert(ContactsContract.Data.CONTENT_URI, photo);
		View widget = Start.placeWidget(app, PeopleWidget4x4.class);
		ShadowSystemClock.advanceBy(Duration.ofHours(1)); // a refresh within 3 s of the last one is skipped
		// A tap on the refresh button starts the cache refresh through the data service.
		widget.findViewById(R.id.refresh_button).performClick();
		Start.runStarted(app);
		// Reads the cache table directly, sorted by name, so the rows come as Ann, Bob, Cyd.
		Cursor c = cr.query(PeopleContentProvider.CONTENT_URI.buildUpon().appendPath("main").build(), null, null, null, "DISPLAY_NAME");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("lk-Ann", c.getString(c.getColumnIndex("LOOKUP_KEY")));
		// The number is stored with the hyphen removed: 555-1234 becomes 5551234.
		assertEquals("5551234", c.getString(c.getColumnIndex("PHONE_NUMBER")));
		assertEquals(5, c.getInt(c.getColumnIndex("NUM_CONTACTED")));
		// Both calls count, the one to 5551234 and the one to 555-1234.
		assertEquals(2, c.getInt(c.getColumnIndex("CALL_LOG_COUNT")));
		assertEquals(1, c.getInt(c.getColumnIndex("STARRED")));
		String photoUri = c.getString(c.getColumnIndex("PHOTO_URI"));
		// The photo is copied under the app's own provider, named restricted_ followed by the
		// contact id and .png.
		assertEquals(PeopleContentProvider.CONTENT_URI + "/restricted_" + ann + ".png", photoUri);
		// The first byte read back is 1, the first of the stored photo bytes.
		assertEquals(1, cr.openInputStream(Uri.parse(photoUri)).read());
		assertEquals(ContactsContract.Contacts.getLookupUri(ann, "lk-Ann").toString(), c.getString(c.getColumnIndex("LOOKUP_URI")));
		c.moveToLast();
		// Cyd, last by name, has neither a phone nor a photo.
		assertEquals(0, c.getInt(c.getColumnIndex("HAS_PHONE")));
		assertNull(c.getString(c.getColumnIndex("PHOTO_URI")));
		c.close();

	}

	// Job 1: the grid shows contacts with a phone by name; the list, the group and the order set
	// (settings stored as text)
	@Test
	public void widgetShowsTheGroupInTheSortOrderSet() throws Exception {
		place();
		// The default grid shows only contacts with a phone, by name, so Cyd is left out.
		assertEquals(Arrays.asList("Ann", "Bob"), shown());
		set("PeopleDisplayStyle-%d", "1");
		set("PeopleSortOrder-%d", "2");
		// With display style 1 and sort order 2, Bob now comes before Ann.
		assertEquals(Arrays.asList("Bob", "Ann"), shown());
		set("PeopleGroupId-%d", "-1");
		// Group -1 leaves only Ann, who is the only starred contact.
		assertEquals(Arrays.asList("Ann"), shown());
		ContentValues group = new ContentValues();
		group.put("title", "Friends");
		String friends = cr.insert(ContactsContract.Groups.CONTENT_URI, group).getLastPathSegment();
		data(bob, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, friends);
		set("PeopleGroupId-%d", friends);
		// Bob's membership row makes him the only member of Friends.
		assertEquals(Arrays.asList("Bob"), shown());
		set("PeopleGroupId-%d", "0");
		PreferenceStore.putBoolean(app, ID, "PeopleShowOnlyWithPhone-%d", false);
		PreferenceStore.commit();
		// With all contacts and the phone filter off, Cyd appears too, and the order set above
		// still holds.
		assertEquals(Arrays.asList("Bob", "Ann", "Cyd"), shown());
	}

	// Job 2: quick contact by default, a call when the widget says so
	@Test
	public void tapRunsTheWidgetsAction() throws Exception {
		place();
		tap("Ann", R.id.people_item_photo);
		Intent quick = started();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(ann, "lk-Ann"), quick.getData());

		set("PeopleClickAction-%d", "1");
		// Click action 1 makes a tap on the name call the contact's number.
		tap("Ann", R.id.people_item_displayname);
		Intent dial = started();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
	}

	// Job 2: the contact's own action beats the widget's; sip: addresses are called; no phone falls back
	@Test
	public void contactActionSipAndNoPhoneFallback() throws Exception {
		// The phone filter is turned off so that Cyd, who has no phone, gets a row to tap.
		PreferenceStore.putBoolean(app, ID, "PeopleShowOnlyWithPhone-%d", false);
		PreferenceStore.commit();
		set("PeopleClickAction-%d", "1");
		place();
		ContentValues own = new ContentValues();
		own.put("ACTIONS_LOOKUP_KEY", "lk-Ann");
		own.put("ACTIONS_WIDGET_ID", ID);
		own.put("ACTIONS_ACTION_TYPE", 2);
		// An action row keyed by lookup key and widget id overrides the widget's call action for
		// Ann; type 2 opens a message to her number.
		cr.insert(PeopleContentProvider.CONTENT_URI.buildUpon().appendPath("actions").build(), own);
		tap("Ann", R.id.people_item_displayname);
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:5551234", sms.getDataString());

		tap("Bob", R.id.people_item_displayname);
		Intent sip = started();
		assertEquals(Intent.ACTION_CALL, sip.getAction());
		// Bob's sip address is called as a sip: URI rather than a tel: one.
		assertEquals("sip:bob@sip.example", sip.getDataString());

		tap("Cyd", R.id.people_item_displayname);
		// Cyd has no phone to call, so the tap falls back to quick contact.
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, started().getAction());
	}

	// Job 3: edit mode shows each contact's action icon, and a tap stores the chosen action
	@Test
	public void editModeStoresTheChosenAction() throws Exception {
		place();
		// widget_button4 turns edit mode on, and the flag is stored for this widget.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID).findViewById(R.id.widget_button4).performClick();
		Start.runStarted(app);
		assertTrue(PreferenceStore.getBoolean(app, ID, "PeopleEditModeOn-%d", false));

		tap("Ann", R.id.people_item_displayname);
		Intent edit = started();
		// In edit mode a tap opens ActionSetActivity for the contact instead of running its
		// action.
		assertEquals(ActionSetActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("lk-Ann", edit.getStringExtra("ACTIONS_LOOKUP_KEY"));
		Robolectric.buildActivity(ActionSetActivity.class, edit).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog lists five actions.
		assertEquals(5, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(4); // view contact

		Cursor c = rows("main.DISPLAY_NAME=?", "Ann");
		c.moveToFirst();
		// List item 4 is stored as action type 3, so a position in the list and the stored type
		// differ.
		assertEquals(3, c.getInt(ContactsColumns.ACTION_TYPE.ordinal()));
		assertEquals(R.drawable.ic_launcher_shortcut_view_contact, c.getInt(ContactsColumns.ACTION_TYPE_IMAGE.ordinal()));
		c.close();
		c = rows("main.DISPLAY_NAME=?", "Bob");
		c.moveToFirst();
		// Bob has no action of his own, so his icon column is 0.
		assertEquals(0, c.getInt(ContactsColumns.ACTION_TYPE_IMAGE.ordinal()));
		c.close();

		// a second pick for the same contact replaces the first
		tap("Ann", R.id.people_item_displayname);
		Robolectric.buildActivity(ActionSetActivity.class, started()).setup();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // call
		c = rows("main.DISPLAY_NAME=?", "Ann");
		c.moveToFirst();
		// The new pick replaces the old one: item 2 stores type 1.
		assertEquals(1, c.getInt(ContactsColumns.ACTION_TYPE.ordinal()));
		c.close();
	}

	// The Sony fix puts a hidden row first in the list; a tap still reaches the tapped contact
	@Test
	public void sonyFixHiddenRowDoesNotShiftClicks() throws Exception {
		place();
		PreferenceStore.putBoolean(app, ID, "SonyScrollFix-%d", true);
		PreferenceStore.putInt(app, ID, "ScrollSupport-%d", 1);
		PreferenceStore.commit();
		// Two contacts with a phone plus the hidden row make three rows, and the hidden row comes
		// first with id -1.
		Cursor c = rows(null);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals(-1, c.getLong(0));
		c.close();
		// Bob is tapped by his own row id, so the hidden row does not shift the tap onto another
		// contact.
		tap("Bob", R.id.people_item_displayname);
		Intent quick = started();
		assertEquals(ContactsContract.Contacts.getLookupUri(bob, "lk-Bob"), quick.getData());
	}

	// Deleting the last widget clears the cache and the actions, but keeps custom groups
	@Test
	public void clearCacheEmptiesCacheAndActions() throws Exception {
		place();
		Uri base = PeopleContentProvider.CONTENT_URI;
		ContentValues v = new ContentValues();
		v.put("ACTIONS_LOOKUP_KEY", "lk-Ann");
		v.put("ACTIONS_WIDGET_ID", ID);
		v.put("ACTIONS_ACTION_TYPE", 1);
		cr.insert(base.buildUpon().appendPath("actions").build(), v);
		v = new ContentValues();
		v.put("CG_NAME", "Team");
		cr.insert(CustomGroupsManager.groupsUri, v);
		// A delete on the base URI clears both the cache table and the action rows.
		cr.delete(base, null, null);
		assertEquals(0, cr.query(base.buildUpon().appendPath("main").build(), null, null, null, null).getCount());
		assertEquals(0, cr.query(base.buildUpon().appendPath("actions").build(), null, null, null, null).getCount());
		// The custom group is still there.
		assertEquals(1, cr.query(CustomGroupsManager.groupsUri, null, null, null, null).getCount());
	}

	// The calendar's contact events: birthdays with the age, anniversaries, all-day, inside the window
	@Test
	public void contactEventsBecomeAllDayEvents() {
		// Each entry is a contact id, a date and a type. Bob's date has no year.
		String[][] events = { { "" + ann, "1990-03-14", "3" }, { "" + bob, "--03-20", "1" }, { "" + cyd, "1980-07-01", "3" } };
		for (String[] e : events) {
			ContentValues v = new ContentValues();
			v.put("contact_id", e[0]);
			v.put("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			v.put("data1", e[1]);
			v.put("data2", e[2]);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		Time start = new Time();
		// Time.set counts months from zero, so 2 is the third month. The title's age is the
		// window's year less the birth year: 2026 less 1990 gives 36.
		start.set(0, 0, 0, 10, 2, 2026);
		List<String> titles = new ArrayList<String>();
		for (Object o : ContactHelper.getBirthdayEvents(app, ID, start.toMillis(true), 14)) {
			ExtendedCalendarEvent e = (ExtendedCalendarEvent) o;
			assertTrue(e.isAllDay());
			titles.add(e.getTitle() + " " + e.getExtraText());
		}
		// Cyd's event falls outside the window, and Bob's anniversary has no year and therefore no
		// age. Each title is followed by the contact's lookup key as its extra text.
		assertEquals(Arrays.asList("Ann, Birthday (36) lk-Ann", "Bob, Anniversary lk-Bob"), titles);
	}
}
