/*
 * Drives the QuickAdd activity under Robolectric as a user would. It types into the entry field,
 * which reparses and updates the shown description and the active parser. It picks a calendar and
 * presses OK, More, speech, buy and preferences, then checks the calendar provider rows, started
 * intents, toasts and dialogs that follow. Setup registers HostStandIns, makes background tasks
 * run inline and inserts four calendars, two of which the spinner must leave out. Helpers that
 * open or click idle the main looper, so posted work finishes before any assertion.
 */
package com.ixnoto.widgets.core.quickadd;

import static com.ixnoto.widgets.core.quickadd.Parsing.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;
import com.ixnoto.widgets.core.quickadd.hebrew.HebrewRecurrenceParser;
import com.ixnoto.widgets.core.quickadd.recognizers.RecurrencePatterns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/** QuickAdd as the user meets it: typing, the calendar spinner, OK, More, speech, buy, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class QuickAddTest {

	/**
	 * The calendar provider's calendars table, into which each test's calendars are inserted.
	 */
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");

	@Before
	public void host() throws Exception {
		// Restores default preferences and clears the cached copy, so a setting stored by one
		// test, such as full screen, cannot leak into the next.
		Parsing.settings();
		// Background tasks run on the calling thread, so calendar loading and event inserts finish
		// before the next line runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HostStandIns.register();
		// Only Work and Home are both writable (700) and synced. Holidays has access level 200 and
		// Not synced has sync_events 0, so the spinner is expected to hold two entries.
		calendar("Work", 700, 1);
		calendar("Holidays", 200, 1);
		calendar("Not synced", 700, 0);
		calendar("Home", 700, 1);
	}

	@After
	public void executor() {
		// Puts the default executor back so the inline one set in host does not outlive this test.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Inserts one calendar row with the provider's column names; accessLevel and sync decide
	 * whether QuickAdd lists it.
	 */
	private static void calendar(String name, int accessLevel, int sync) {
		ContentValues v = new ContentValues();
		v.put("calendar_displayName", name);
		v.put("account_name", "dana@example.com");
		v.put("ownerAccount", "dana@example.com");
		v.put("calendar_color", 0xFF3366CC);
		v.put("calendar_access_level", accessLevel);
		v.put("sync_events", sync);
		v.put("calendar_timezone", TimeZone.getDefault().getID());
		RuntimeEnvironment.getApplication().getContentResolver().insert(CALENDARS, v);
	}

	private static QuickAdd open() {
		// setup runs create, start and resume; idling afterwards lets work posted during startup,
		// such as filling the spinner, complete.
		QuickAdd a = Robolectric.buildActivity(QuickAdd.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void type(QuickAdd a, String text) {
		// There is no looper idle here; the tests read the parsed event right after, so parsing
		// happens as the text changes.
		a.entryField.setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Cursor query(String table) {
		// Rows come sorted by _id, so moveToFirst lands on the first inserted row.
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/" + table), null, null, null, "_id");
	}

	@Test
	public void typedEventIsShownAndInserted() {
		QuickAdd a = open();
		// One phrase covers title, relative day, time, duration and reminder together.
		type(a, "Lunch with Dana tomorrow at 1pm for 2 hours remind 30 minutes");
		String shown = a.descriptionView.getText().toString();
		assertTrue(shown, shown.startsWith("Title: Lunch with Dana\nWhen: "));
		// Only the hour digits of the shown begin and end are checked, leaving their format open.
		assertTrue(shown, shown.contains("1:00") && shown.contains("3:00"));

		click(a, R.id.button_ok);

		Cursor c = query("events");
		assertTrue(c.moveToFirst());
		assertEquals("Lunch with Dana", c.getString(c.getColumnIndex("title")));
		// dtstart is read in local time, since a timed event is not stored at UTC midnight.
		assertEquals(day(1) + " 13:00", Parsing.format(c.getLong(c.getColumnIndex("dtstart")), false));
		assertEquals(day(1) + " 15:00", Parsing.format(c.getLong(c.getColumnIndex("dtend")), false));
		// The event goes to the calendar selected in the spinner; calendar_id is compared as a
		// string.
		assertEquals(((CalendarInfo) a.calendarSpinner.getSelectedItem()).getCalendarId(), c.getString(c.getColumnIndex("calendar_id")));
		long eventId = c.getLong(c.getColumnIndex("_id"));
		c = query("reminders");
		assertTrue(c.moveToFirst());
		// The reminder row points at the new event's _id.
		assertEquals(eventId, c.getLong(c.getColumnIndex("event_id")));
		assertEquals(30, c.getInt(c.getColumnIndex("minutes")));
		assertEquals("Event added", ShadowToast.getTextOfLatestToast());
		// OK both inserts the event and closes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void englishRulesShowAsYouType() {
		QuickAdd a = open();
		type(a, "Standup every 2 wk at 9am");
		String shown = a.descriptionView.getText().toString();
		assertTrue(shown, shown.startsWith("Title: Standup\n"));
		// The recurrence description closes the shown text, after the title and time.
		assertTrue(shown, shown.endsWith("weekly every 2 weeks."));
		assertTrue(a.parser instanceof RecurrencePatterns);
	}

	@Test
	public void hebrewTextPicksTheHebrewRules() {
		QuickAdd a = open();
		type(a, "פגישה מחר ב 10 למשך שעה");
		// Hebrew letters switch the parser to HebrewRecurrenceParser, and the phrase gives
		// tomorrow 10:00 to 11:00.
		assertTrue(a.parser instanceof HebrewRecurrenceParser);
		assertEquals(day(1) + " 10:00", Parsing.begin(a.event));
		assertEquals(day(1) + " 11:00", Parsing.end(a.event));
		assertTrue(a.descriptionView.getText().toString().startsWith("Title: פגישה\n"));

		type(a, "Meeting");
		// Latin text typed afterwards switches back, so the parser is chosen on each change, not
		// once.
		assertTrue(a.parser instanceof RecurrencePatterns);
	}

	@Test
	public void spinnerListsWritableSyncedCalendarsAndRemembersTheChoice() {
		QuickAdd a = open();
		// Two of the four calendars remain, with Home listed before Work although Work was
		// inserted first.
		assertEquals(2, a.calendarSpinner.getCount());
		assertEquals("Home", ((CalendarInfo) a.calendarSpinner.getItemAtPosition(0)).getDisplayName());
		assertEquals("Work", ((CalendarInfo) a.calendarSpinner.getItemAtPosition(1)).getDisplayName());
		assertTrue(a.okButton.isEnabled());

		// Idling after the selection lets its listener run before the activity closes; the
		// reopened activity then starts on Work.
		a.calendarSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		a.finish();

		a = open();
		assertEquals("Work", ((CalendarInfo) a.calendarSpinner.getSelectedItem()).getDisplayName());
	}

	@Test
	public void theWidgetsDayIsPrefilled() {
		long inThreeDays = System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000;
		// Starts the activity as a widget does, with a begin time three days ahead and a widget
		// id.
		Intent fromWidget = new Intent().putExtra("beginTime", inThreeDays)
				.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		QuickAdd a = Robolectric.buildActivity(QuickAdd.class, fromWidget).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String d = day(3);
		// The entry is prefilled with that day as MM/dd/yyyy under the en-US locale, followed by a
		// space.
		assertEquals(d.substring(5, 7) + "/" + d.substring(8) + "/" + d.substring(0, 4) + " ", a.entryField.getText().toString());
		// The prefilled date alone parses to an all-day event at that day's UTC midnight.
		assertEquals(d + " 00:00", Parsing.begin(a.event));
		assertEquals(2, a.calendarSpinner.getCount());
	}

	@Test
	public void moreOpensTheCalendarEditor() {
		QuickAdd a = open();
		type(a, "Dentist tomorrow at 10am");
		// More hands the parsed event to the calendar editor instead of inserting it.
		click(a, R.id.button_more);

		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("vnd.android.cursor.item/event", edit.getType());
		assertEquals("Dentist", edit.getStringExtra("title"));
		assertEquals(day(1) + " 10:00", Parsing.format(edit.getLongExtra("beginTime", 0), false));
		assertTrue(a.isFinishing());
		// No row reaches the events table.
		assertFalse(query("events").moveToFirst());
	}

	@Test
	public void speechButtonSendsTheRecognizerIntentAndTheResultIsParsed() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "host.speech";
		recognizer.activityInfo.name = "Recognizer";
		// Registers a resolver for the speech intent so the activity finds a recognizer and shows
		// the speech button.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		QuickAdd a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_speech_container).getVisibility());

		click(a, R.id.button_speech);
		// The recognizer is started for a result, with the free-form language model.
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, sent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("Gym every monday", "Jim every monday")));
		// Of the two candidates returned, the first fills the entry and is parsed, and the
		// speech-more button becomes visible.
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, heard);
		assertEquals("Gym every monday", a.entryField.getText().toString());
		assertEquals("FREQ=WEEKLY;", a.event.getOrganizer());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_speech_more).getVisibility());
	}

	@Test
	public void withoutProTheBuyButtonOpensTheBuyDialog() {
		QuickAdd a = open();
		// Under default settings the buy button is visible, and clicking it shows a dialog.
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_buy).getVisibility());
		click(a, R.id.button_buy);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
	}

	@Test
	public void settingsChangeTheParserAndTheScreen() {
		QuickAdd a = open();
		type(a, "Meet at 5");
		// With default settings, "at 5" is read as 05:00.
		assertEquals(day(0) + " 05:00", Parsing.begin(a.event));

		click(a, R.id.button_prferences);
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		QuickAddPreferencesActivity p = Robolectric.buildActivity(QuickAddPreferencesActivity.class, sent).setup().get();
		android.preference.ListPreference duration = (android.preference.ListPreference) p.findPreference("QuickAddDefaultDuration");
		// Each value first passes through the preference's change listener, as the framework
		// would, and is stored only if the listener accepts it.
		if (chosen(duration, "30"))
			duration.setValue("30");
		// After the change, the summary reads "30 minutes".
		assertEquals("30 minutes", duration.getSummary());
		android.preference.ListPreference reminder = (android.preference.ListPreference) p.findPreference("QuickAddDefaultReminder");
		if (chosen(reminder, "60"))
			reminder.setValue("60");
		for (String key : new String[] { "QuickAddAssumePM", "QuickAddFullscreenView" }) {
			android.preference.CheckBoxPreference box = (android.preference.CheckBoxPreference) p.findPreference(key);
			if (chosen(box, true))
				box.setChecked(true);
		}
		p.finish();
		// Leaving the preferences screen reports RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		// Handing the result back makes QuickAdd apply the new settings to the same text.
		// Assume-PM moves 5 to 17:00, the 30-minute duration ends it at 17:30, and the reminder
		// becomes 60.
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
		assertEquals(day(0) + " 17:00", Parsing.begin(a.event));
		assertEquals(day(0) + " 17:30", Parsing.end(a.event));
		assertEquals(60, a.event.getIntervalMinutes());

		// full screen: the action bar layout, without the dialog's speech and settings buttons
		a = open();
		assertNull(a.findViewById(R.id.button_speech_container));
		assertNotNull(a.getSupportActionBar());
	}

	@Test
	public void leavingHidesTheKeyboard() {
		org.robolectric.android.controller.ActivityController<QuickAdd> c = Robolectric.buildActivity(QuickAdd.class).setup();
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
				c.get().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(c.get().entryField, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Pausing and stopping the activity hides a keyboard that was shown for the entry field.
		c.pause().stop();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/** What a preference does with the user's choice before storing it. */
	private static boolean chosen(android.preference.Preference p, Object value) {
		// Calls the listener directly; this throws NullPointerException if the preference has
		// none.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void okOnEmptyTextAddsAnUntitledAllDayEventToday() {
		QuickAdd a = open();
		// OK with nothing typed still inserts an event.
		click(a, R.id.button_ok);

		Cursor c = query("events");
		assertTrue(c.moveToFirst());
		assertNull(c.getString(c.getColumnIndex("title")));
		assertEquals(1, c.getInt(c.getColumnIndex("allDay")));
		// The event is untitled, all-day and set today; dtstart is read in UTC because all-day
		// events are stored at UTC midnight.
		assertEquals(day(0) + " 00:00", Parsing.format(c.getLong(c.getColumnIndex("dtstart")), true));
		assertEquals("Event added", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
