/*
 * Drives the messaging widget end to end under Robolectric. Each test seeds the host's SMS and
 * contacts providers, places the 4x4 widget through Start, and then reads the widget back the way
 * a launcher would. Rows are read in one of two ways: as drawn text, by building the list
 * service's factory from the widget's list intent, or as raw rows from the widget's content URI,
 * whose ACTION column carries what a tap does. Taps go through the frame's views or through a
 * launcher click broadcast, and Start.runStarted then runs the services and activities those taps
 * queued. Settings live in PreferenceStore, keyed by widget id.
 */
package com.ixnoto.widgets.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.base.preferences.ThemePreferencesActivity;
import com.ixnoto.widgets.core.messaging.receivers.IncomingMessageReceiver;
import com.ixnoto.widgets.core.messaging.receivers.MessagingWidget4x4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The messaging widget as placed on a home screen, with messages in the host's SMS provider. */
@RunWith(RobolectricTestRunner.class)
public class MessagingWidgetTest {
	/**
	 * The widget id that every helper and preference key uses. setUp marks it configured, so
	 * place, shown, actions and the taps all refer to this one widget.
	 */
	static final int ID = 1;
	Application app;
	/**
	 * The frame that Start.placeWidget returned. tap looks views up in it, so a test that taps the
	 * frame must call place first or it gets a NullPointerException.
	 */
	View widget;

	@Before
	public void setUp() {
		// Registers the host providers and services from HostStandIns and returns the application
		// they answer for. Every helper resolves its content and system services through it.
		app = HostStandIns.register();
		// Starts the settings store afresh for this test. The cast picks one of init's overloads
		// for the null argument.
		PreferenceStore.init(app, (String) null);
		// Marks widget ID as configured before any test places it. commit writes the change so
		// later reads see it.
		PreferenceStore.putBoolean(app, ID, "Configured-%d", true);
		PreferenceStore.commit();
	}

	// displayModeAndUtcShapeTheRows sets a zone; the tests run after it get the default back
	final java.util.TimeZone zone = java.util.TimeZone.getDefault();

	@org.junit.After
	public void restoreZone() {
		// Runs after every test, so a zone set by one test never shifts the times that another
		// test reads.
		java.util.TimeZone.setDefault(zone);
	}

	/**
	 * Inserts one inbox message. read is 0 for unread and 1 for read, and date is in epoch
	 * milliseconds; the date also sets the order in which the widget lists conversations.
	 */
	void sms(String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	void place() throws Exception {
		widget = Start.placeWidget(app, MessagingWidget4x4.class);
	}

	/** The texts of the widget's rows, as the launcher draws them through the app's list service. */
	List<String> shown() {
		// The same list intent both builds the service and is passed to onGetViewFactory, so the
		// factory loads the rows for widget ID.
		Intent list = MessagingWidget.createListIntent(app, ID);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(HoneycombWidgetService.class, list).create().get().onGetViewFactory(list);
		// Drives the factory in the order a launcher uses: create it, load the data, and only then
		// read the count and the row views.
		rows.onCreate();
		rows.onDataSetChanged();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			texts(rows.getViewAt(i).apply(app, null), out);
		// Destroys the factory, so each call starts from a new one that reads the current settings
		// and messages.
		rows.onDestroy();
		return out;
	}

	/**
	 * Walks the view tree depth first and keeps every non-empty TextView text in layout order. For
	 * example, a row's address lands before the count that follows it in the layout.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The ACTION values of the widget's rows, newest first. */
	List<String> actions() {
		// The ACTION column is located by WidgetField's ordinal, so that enum and PROJECTION must
		// list the columns in the same order.
		Cursor c = app.getContentResolver().query(MessagingWidget.getContentUri(app, ID), MyMessagingContentProvider.PROJECTION, null, null, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(WidgetField.ACTION.ordinal()));
		c.close();
		return out;
	}

	/** Taps a view of the widget's frame and runs what the tap starts. */
	void tap(int viewId) throws Exception {
		// performClick fires the click that the frame set on the view. runStarted then carries out
		// whatever service or activity start the click queued.
		widget.findViewById(viewId).performClick();
		Start.runStarted(app);
	}

	/** Taps a view of a row as the launcher reports it: the row's ACTION value and the view's id. */
	void tapRow(String action, int viewId) throws Exception {
		// Builds the click broadcast of a scrolling launcher. The item position extra carries the
		// row's ACTION string rather than an index, and the view id tells which part of the row
		// was tapped.
		Intent click = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", action)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", viewId);
		// Delivered straight to a new receiver instance, as the receiver would get the broadcast
		// from the system.
		new MessagingWidget4x4().onReceive(app, click);
		Start.runStarted(app);
	}

	int unread() {
		// Counts unread messages across the whole SMS provider, not only the inbox.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "read = 0", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The pending data refresh of the messaging widgets, or null. */
	ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
		// Returns the first scheduled alarm whose saved intent has the data-only refresh flag set,
		// and null when none has it.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", false))
				return a;
		}
		return null;
	}

	@Test
	public void listsConversationsNewestFirst() throws Exception {
		// Three messages from two senders, inserted out of date order. +15550002 at 3,000,000 ms
		// is the newest, followed by the two from +15550001 at 2,000,000 ms and 1,000,000 ms.
		sms("+15550001", "See you at noon", 1000000L, 0);
		sms("+15550002", "Running late", 3000000L, 1);
		sms("+15550001", "Bring the keys", 2000000L, 1);
		place();
		List<String> texts = shown();
		// The newest conversation comes first and shows its address, because neither number
		// belongs to a contact.
		assertEquals("+15550002", texts.get(0));
		assertTrue(texts.contains("Running late"));
		int second = texts.indexOf("+15550001");
		assertTrue(second > 0);
		// The second conversation holds two messages, so a count of (2) follows its address.
		assertEquals("(2)", texts.get(second + 1));
		// The body shown is that conversation's latest message, the one at 2,000,000 ms, not its
		// older unread one.
		assertEquals("Bring the keys", texts.get(texts.size() - 1));
		assertEquals("Messaging", ((TextView) widget.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void tappingARowOpensTheConversation() throws Exception {
		sms("+15550001", "Hello", 1000000L, 0);
		place();
		// Taps the text of the only row, passing the row's ACTION value as the position.
		tapRow(actions().get(0), R.id.messaging_item_text);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// A conversation URI of the mms-sms provider. The thread id after the prefix is not
		// checked.
		assertTrue(started.getDataString().startsWith("content://mms-sms/conversations/"));
		// the photo of a number that is no contact opens nothing
		tapRow(actions().get(0), R.id.messaging_item_image);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aContactShowsByNameWithPhotoAndItsPhotoOpensTheContact() throws Exception {
		ContentValues c = new ContentValues();
		c.put("display_name", "Ann");
		c.put("lookup", "lk-ann");
		// The new contact's id comes back in the insert URI; the phone row below links to the
		// contact through contact_id.
		long ann = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
		ContentValues d = new ContentValues();
		d.put("contact_id", ann);
		d.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		// The number is stored with a space and a hyphen, while the message's address is
		// +15550001. Showing Ann's name therefore needs a lookup that treats the two forms as the
		// same number.
		d.put("data1", "+1 555-0001");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
		// Reuses the same values for the photo row. put replaces only mimetype and adds data15, so
		// contact_id and data1 carry over.
		d.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		d.put("data15", new byte[] { 1, 2, 3 });
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
		sms("+15550001", "Hello", 1000000L, 0);
		place();
		assertEquals("Ann", shown().get(0));
		Cursor row = app.getContentResolver().query(MessagingWidget.getContentUri(app, ID), MyMessagingContentProvider.PROJECTION, null, null, null);
		row.moveToFirst();
		// The IMAGE column points at the contact's photo under the contacts provider, built from
		// the contact id.
		assertEquals("content://com.android.contacts/contacts/" + ann + "/photo", row.getString(WidgetField.IMAGE.ordinal()));
		row.close();
		tapRow(actions().get(0), R.id.messaging_item_image);
		Intent quick = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(ann, "lk-ann"), quick.getData());
	}

	@Test
	public void checkButtonMarksAllAsReadAndSaysHowMany() throws Exception {
		// Two unread messages and one read message, so marking all as read should report two.
		sms("+15550001", "One", 1000000L, 0);
		sms("+15550002", "Two", 2000000L, 0);
		sms("+15550002", "Three", 3000000L, 1);
		place();
		// widget_button3 is the frame's mark-all-as-read button.
		tap(R.id.widget_button3);
		assertEquals("2 messages marked as read", ShadowToast.getTextOfLatestToast());
		assertEquals(0, unread());
	}

	@Test
	public void composeAndHeaderOpenTheMessagingApp() throws Exception {
		place();
		// widget_button4 starts a view of the mms-sms content type without naming any component.
		tap(R.id.widget_button4);
		Intent compose = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, compose.getAction());
		assertEquals("vnd.android-dir/mms-sms", compose.getType());
		tap(R.id.header_text);
		Intent header = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, header.getAction());
		assertEquals("vnd.android-dir/mms-sms", header.getType());
		// with an app chosen in the settings, the header opens that app
		ComponentName other = new ComponentName("org.example.sms", "org.example.sms.Main");
		// Gives the chosen package a launcher activity, so the package manager can resolve one
		// when the header is tapped.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// The app picker stores a package name. The header tap has to resolve that name to the
		// package's launcher activity.
		PreferenceStore.putString(app, ID, "AppPicker-%d", "org.example.sms");
		PreferenceStore.commit();
		tap(R.id.header_text);
		assertEquals("org.example.sms", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aNewMessageRefreshesTheList() throws Exception {
		sms("+15550001", "Old news", 1000000L, 0);
		place();
		assertFalse(shown().contains("Fresh news"));
		// Dated now, so this message sorts as the newest.
		sms("+15550003", "Fresh news", System.currentTimeMillis(), 0);
		// the host's change notification schedules a data refresh two seconds on
		Intent refresh = shadowOf(refreshAlarm().operation).getSavedIntent();
		assertEquals("com.ixnoto.widgets.core.action.REFRESH", refresh.getAction());
		// The refresh is sent to the update service rather than straight to the widget.
		assertEquals(MessagingUpdateService.class.getName(), refresh.getComponent().getClassName());
		// two seconds later the alarm goes off
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(refreshAlarm());
		Start.runStarted(app);
		// No data refresh is left pending once the alarm has fired and the service has run.
		assertEquals(null, refreshAlarm());
		// After the refresh, the new sender heads the list.
		assertEquals("+15550003", shown().get(0));
	}

	@Test
	public void anIncomingSmsBroadcastSchedulesARefreshOnceEnabled() throws Exception {
		ComponentName receiver = new ComponentName(app, IncomingMessageReceiver.class);
		// Before the enable broadcast, the incoming-message receiver is not enabled, so SMS
		// broadcasts would reach nothing.
		assertFalse(app.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		// The broadcast for the first placed widget turns the receiver on.
		new MessagingWidget4x4().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		long before = System.currentTimeMillis();
		// sendBroadcast only queues the delivery; runStarted delivers it and runs whatever the
		// receiver starts.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		Start.runStarted(app);
		long at = refreshAlarm().getTriggerAtMs();
		// The refresh is set for 5,000 ms after the message arrives. The bounds take the clock
		// before the send and after the run, so a trigger anywhere from before + 5000 up to now +
		// 5000 passes.
		assertTrue(at >= before + 5000 && at <= System.currentTimeMillis() + 5000);
		// the last widget removed: the receiver is off again
		new MessagingWidget4x4().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void markAllAsReadCountsNoneUnreadAndFailure() throws Exception {
		sms("+15550001", "Read already", 1000000L, 1);
		place();
		tap(R.id.widget_button3);
		// With nothing unread, the toast still shows, with a count of 0.
		assertEquals("0 messages marked as read", ShadowToast.getTextOfLatestToast());
		sms("+15550001", "Unread", 2000000L, 0);
		// Without WRITE_SMS the update fails, and markAllAsRead returns -1 instead of a count.
		shadowOf(app).denyPermissions("android.permission.WRITE_SMS");
		assertEquals(-1, MyMessagingContentProvider.markAllAsRead(app));
		// A failed mark shows no toast: the number of toasts shown is the same after the tap as
		// before it.
		int toasts = ShadowToast.shownToastCount();
		tap(R.id.widget_button3);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The unread message stays unread.
		assertEquals(1, unread());
	}

	@Test
	public void displayModeAndUtcShapeTheRows() throws Exception {
		// Sets a known default zone so local times can be predicted; restoreZone puts the earlier
		// zone back after the test.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		long noonUtc = 1700049600000L; // 2023-11-15 12:00 UTC, 07:00 in New York
		sms("+15550001", "Unread one", noonUtc, 0);
		sms("+15550002", "Read one", noonUtc - 60000, 1);
		place();
		List<String> all = shown();
		assertTrue(all.containsAll(Arrays.asList("Unread one", "Read one")));
		// The third text is the newest row's time, after its address and body. The assertion's
		// message is that text, so a failure shows what was drawn.
		assertTrue(all.get(2), all.get(2).contains("7:00"));
		// Display mode 1 keeps only conversations that have unread messages, and the UTC flag
		// draws times in UTC.
		PreferenceStore.putString(app, ID, "MessagingDisplayMode-%d", "1");
		PreferenceStore.putBoolean(app, ID, "MessagingUseUTC-%d", true);
		PreferenceStore.commit();
		// shown builds a new factory, so the changed settings take effect without placing the
		// widget again.
		List<String> unreadOnly = shown();
		assertTrue(unreadOnly.contains("Unread one"));
		assertFalse(unreadOnly.contains("Read one"));
		assertTrue(unreadOnly.get(2), unreadOnly.get(2).contains("12:00"));
	}

	@Test
	public void actionHoldsTheOpenIntentThenTheContact() throws Exception {
		sms("+15550001", "Hello", 1000000L, 0);
		// ACTION holds two fields separated by a space: an intent URI for the tap and the contact
		// lookup. The limit of -1 keeps a trailing empty field, so a non-contact still splits into
		// two parts.
		String[] action = actions().get(0).split(" ", -1);
		assertEquals(2, action.length);
		Intent open = Intent.parseUri(action[0], Intent.URI_INTENT_SCHEME);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("", action[1]); // the number is no contact
		// the reply setting opens a new message to the sender instead
		PreferenceStore.putBoolean(app, ID, "MessagingReplyHackHTC-%d", true);
		PreferenceStore.commit();
		// Only the first field is read here, so a default split is enough.
		open = Intent.parseUri(actions().get(0).split(" ")[0], Intent.URI_INTENT_SCHEME);
		assertEquals(Intent.ACTION_SENDTO, open.getAction());
		// Decoded so that the comparison does not depend on how the plus sign is escaped.
		assertEquals("smsto:+15550001", Uri.decode(open.getDataString()));
	}

	@Test
	public void settingsAreStoredPerWidgetAndClosingReloads() throws Exception {
		PreferenceStore.putInt(app, ID, "ScrollSupport-%d", 1); // a launcher that scrolls widgets
		PreferenceStore.commit();
		place();
		// Opens the messaging settings for widget ID. setup takes the activity through create,
		// start and resume.
		Intent open = new Intent(app, MessagingPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		ActivityController<MessagingPreferencesActivity> screen = Robolectric.buildActivity(MessagingPreferencesActivity.class, open).setup();
		MessagingPreferencesActivity a = screen.get();
		// Each change calls the preference's own change listener, as a user's choice would; the
		// asserts below read the values back from the store for widget ID.
		change(a, "MessagingDisplayMode-%d", "1");
		change(a, "MessagingUseUTC-%d", Boolean.TRUE);
		change(a, "MessagingShowContactImage-%d", Boolean.FALSE);
		// The update interval in milliseconds: 10,800,000 ms is three hours.
		change(a, "MESSAGING_UPDATE_INTERVAL", "10800000");
		assertEquals("1", PreferenceStore.getString(app, ID, "MessagingDisplayMode-%d", "0"));
		assertTrue(PreferenceStore.getBoolean(app, ID, "MessagingUseUTC-%d", false));
		assertFalse(PreferenceStore.getBoolean(app, ID, "MessagingShowContactImage-%d", true));
		// launcher scrolling takes the contact image option away
		assertTrue(a.findPreference("MessagingShowContactImage-%d") != null);
		// With launcher scrolling turned on, scroll type 2 removes the contact image preference
		// from the screen.
		change(a, "ScrollType-%d", "2");
		assertEquals(null, a.findPreference("MessagingShowContactImage-%d"));
		Preference theme = a.findPreference("ThemePreferences");
		// The theme row starts ThemePreferencesActivity from its click listener.
		theme.getOnPreferenceClickListener().onPreferenceClick(theme);
		assertEquals(ThemePreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		screen.pause().stop().destroy();
		// peek leaves the reload intent queued, so runStarted below still runs it.
		Intent reload = shadowOf(app).peekNextStartedService();
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", reload.getAction());
		assertTrue(reload.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false));
		// Running the reload reschedules the periodic update; at least one alarm must now repeat
		// every 10,800,000 ms.
		Start.runStarted(app);
		boolean rescheduled = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			rescheduled |= alarm.getIntervalMs() == 10800000L;
		assertTrue(rescheduled);
	}

	@Test
	public void aThemeChangeAloneRedrawsTheWidgetWhenTheSettingsClose() throws Exception {
		sms("+15550001", "Hello", 1000, 0);
		place();
		// Before any theme change, the list names messaging_list_item_ns as its row layout.
		assertEquals(R.layout.messaging_list_item_ns, itemLayout());
		ActivityController<MessagingPreferencesActivity> settings = Robolectric.buildActivity(MessagingPreferencesActivity.class,
				new Intent(app, MessagingPreferencesActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		Preference row = settings.get().findPreference("ThemePreferences");
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		// The theme screen is built from the intent that the settings screen started, so it gets
		// that screen's extras.
		ActivityController<ThemePreferencesActivity> theme = Robolectric.buildActivity(ThemePreferencesActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		Preference shadow = theme.get().findPreference("ThemeTextShadow-%d");
		// Turning on the text shadow is the only setting changed.
		shadow.getOnPreferenceChangeListener().onPreferenceChange(shadow, Boolean.TRUE);
		theme.pause().stop().destroy();
		// The theme screen closes first, then the settings screen is resumed and closed, as a user
		// going back would do; the redraw comes from that close.
		settings.resume().pause().stop().destroy();
		Start.runStarted(app);
		// With the text shadow on, the list names messaging_list_item instead.
		assertEquals(R.layout.messaging_list_item, itemLayout());
	}

	/** The row layout of the list the widget now shows, as its list intent names it. */
	int itemLayout() throws Exception {
		// Reads the views that AppWidgetManager holds for ID, so it sees whatever the last update
		// pushed.
		View list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID).findViewById(android.R.id.list);
		// The row layout travels as an extra on the intent bound to the list, and reads as 0 when
		// the extra is absent.
		return Start.collectionIntent((android.widget.AbsListView) list).getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", 0);
	}

	/**
	 * The preference must exist and have a change listener, or this throws NullPointerException.
	 */
	static void change(MessagingPreferencesActivity a, String key, Object value) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}
}
