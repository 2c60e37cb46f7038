package com.ixnoto.widgets.core.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The calendar widget placed on a home screen, with events in the host's calendar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarWidgetTest {
	static final int ID = 1;
	Application app;
	ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		// a new process: the app's static caches start empty
		PagerWidget.removePager(ID);
		// Both ID and its negative are cleared from the pager cache.
		PagerWidget.removePager(-ID);
		CalendarContentProvider.context = null;
		// The registry is private, so it is reached by reflection. Nulling it together with the
		// static context keeps nothing over from an earlier test.
		java.lang.reflect.Field registry = CalendarContentProvider.class.getDeclaredField("registry");
		registry.setAccessible(true);
		registry.set(null, null);
		app = HostStandIns.register();
		cr = app.getContentResolver();
		// the settings screen was opened once when the widget was placed
		PreferenceStore.putBoolean(app, ID, "Configured-%d", true);
		PreferenceStore.commit();
	}

	/**
	 * Adds a calendar without a timezone; the picker test uses the three-argument form to set one.
	 */
	long calendar(String name, int color) {
		return calendar(name, color, null);
	}

	long calendar(String name, int color, String timezone) {
		ContentValues v = new ContentValues();
		v.put("calendar_displayName", name);
		v.put("name", name + "@example.org");
		v.put("account_name", "ann@example.org");
		v.put("calendar_color", color);
		v.put("calendar_timezone", timezone);
		return ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, v));
	}

	/**
	 * Adds an event and returns its id. A one-off event gets dtend, while a recurring one gets its
	 * rrule and a duration of "P", the seconds and "S", so 15 minutes gives "P900S".
	 * attendeeStatus is stored as selfAttendeeStatus.
	 */
	long event(long calendarId, String title, long start, long minutes, String rrule, int attendeeStatus) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendarId);
		v.put("title", title);
		v.put("dtstart", start);
		if (rrule == null)
			v.put("dtend", start + minutes * DateUtils.MINUTE_IN_MILLIS);
		else {
			v.put("rrule", rrule);
			v.put("duration", "P" + minutes * 60 + "S");
		}
		v.put("selfAttendeeStatus", attendeeStatus);
		return ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, v));
	}

	/** Noon of the given day of this month. */
	static long day(int monthDay) {
		// Uses the default time zone and the current month. An out-of-range day would roll into
		// the next month under Calendar's lenient default, though the tests pass 10 to 12.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, monthDay);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	View place() throws Exception {
		return Start.placeWidget(app, CalendarWidget4x4.class);
	}

	/**
	 * Returns the view last pushed for ID. Call it again after each action rather than reusing an
	 * older View.
	 */
	View widget() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
	}

	/**
	 * Starts CalendarUpdateService with the action and widget id, merges any extra extras, then
	 * runs the started work through Start.runStarted before returning.
	 */
	void service(String action, Intent extras) throws Exception {
		Intent i = new Intent(app, CalendarUpdateService.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		if (extras != null)
			i.putExtras(extras);
		app.startService(i);
		Start.runStarted(app);
	}

	/** The agenda rows the launcher reads for the widget: day headers and "title | time" rows. */
	List<String> agenda() {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(CalendarWidget.buildDataUri(app, ID), null, null, null, null);
		while (c.moveToNext())
			rows.add(c.getString(8).length() > 0 ? "[" + c.getString(8) + "]" : c.getString(9).trim());
		c.close();
		return rows;
	}

	/**
	 * Returns column 11 of the last row with this title, the value passed back as the click
	 * position; it returns null if no row matches.
	 */
	String clickAction(String title) {
		Cursor c = cr.query(CalendarWidget.buildDataUri(app, ID), null, null, null, null);
		String result = null;
		while (c.moveToNext())
			if (c.getString(9).trim().equals(title))
				result = c.getString(11);
		c.close();
		return result;
	}

	void tap(View v, int id) throws Exception {
		v.findViewById(id).performClick();
		Start.runStarted(app);
	}

	static String header(View v) {
		return ((TextView) v.findViewById(R.id.header_text)).getText().toString();
	}

	/** The month cell that shows the given day of the current month (week start as the locale's). */
	static View cell(View v, String prefix, int monthDay) {
		Calendar c = Calendar.getInstance();
		// MonthDisplayHelper gives a 0-based row and column for the locale's first weekday, while
		// the view ids are 1-based. For example, day 10 at row 1, column 3 maps to
		// "mark_line_2_col_4".
		android.util.MonthDisplayHelper m = new android.util.MonthDisplayHelper(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getFirstDayOfWeek());
		return v.findViewById(id(prefix + "line_" + (m.getRowOf(monthDay) + 1) + "_col_" + (m.getColumnOf(monthDay) + 1)));
	}

	/**
	 * Looks up a view id by resource name in the app's package.
	 */
	static int id(String name) {
		Application a = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	/**
	 * Sets day 1 of the offset month, so a 31st today cannot spill over. normalize carries the
	 * overflow into the year, turning month 12 into January of the next year, and the long month
	 * name is returned.
	 */
	static String monthTitle(int monthOffset) {
		Time t = new Time();
		t.setToNow();
		t.set(1, t.month + monthOffset, t.year);
		t.normalize(true);
		return DateUtils.getMonthString(t.month, DateUtils.LENGTH_LONG);
	}

	// Job 1: the month view shows the current month and marks the days that have events
	@Test
	public void monthViewMarksDaysWithEvents() throws Exception {
		long work = calendar("Work", 0xffcc0000);
		// Only day 10 has an event, so only its mark cell gets a drawable.
		event(work, "Dentist", day(10), 60, null, 0);
		View v = place();
		assertEquals(monthTitle(0), header(v));
		assertNotNull(((ImageView) cell(v, "mark_", 10)).getDrawable());
		assertNull(((ImageView) cell(v, "mark_", 11)).getDrawable());
	}

	// Job 1 (theme text colour): black text takes the light month layout, whose day numbers have a light shadow
	@Test
	public void blackThemeTextTakesTheLightMonthLayout() throws Exception {
		// The text colour is stored before placing so the first render already uses the matching
		// layout.
		PreferenceStore.putInt(app, ID, "ThemeTextColor-%d", 0xff000000);
		PreferenceStore.commit();
		View v = place();
		assertEquals(0xffcccccc, ((TextView) cell(v, "txt_", 10)).getShadowColor());
	}

	// Job 1 (drawn styles): a bitmap style shows the grid drawn into a cached picture
	@Test
	public void drawnStyleShowsCachedPicture() throws Exception {
		event(calendar("Work", 0xffcc0000), "Dentist", day(10), 60, null, 0);
		// Style "2" is stored before placing, so the very first render is drawn.
		PreferenceStore.putString(app, ID, "CalendarDisplayStyle-%d", "2");
		PreferenceStore.commit();
		View v = place();
		assertNotNull(((ImageView) v.findViewById(R.id.main_image)).getDrawable());
		// The drawn picture is cached as a file in the app's files directory whose name starts
		// with "calendar.1.".
		assertTrue(app.getFilesDir().list()[0].startsWith("calendar.1."));
		// The day text cells stay empty because the grid lives in the image.
		assertEquals("", ((TextView) cell(v, "txt_", 10)).getText().toString());
	}

	// Job 2: next and previous move the month, "now" comes back to the current one
	@Test
	public void nextPreviousAndNowMoveTheMonth() throws Exception {
		place();
		service("com.ixnoto.widgets.core.action.PAGE_NEXT", null);
		// Only the part before the first space is compared with the next month's name.
		assertEquals(monthTitle(1), header(widget()).split(" ")[0]);
		// button3 shows while another month is on screen and is hidden again after the reset.
		assertEquals(View.VISIBLE, widget().findViewById(R.id.widget_button3).getVisibility());
		service("com.ixnoto.widgets.core.action.PAGE_PREV", null);
		// Two steps back from +1 land on -1.
		service("com.ixnoto.widgets.core.action.PAGE_PREV", null);
		assertEquals(monthTitle(-1), header(widget()).split(" ")[0]);
		service("com.ixnoto.widgets.core.calendar.action.ACTION_RESET_MONTH", null);
		// On the current month the header is the month name alone.
		assertEquals(monthTitle(0), header(widget()));
		assertEquals(View.GONE, widget().findViewById(R.id.widget_button3).getVisibility());
	}

	// Job 3: tapping a day shows the agenda of that day with its events
	@Test
	public void dayTapShowsAgendaOfThatDay() throws Exception {
		long work = calendar("Work", 0xffcc0000);
		event(work, "Dentist", day(10), 60, null, 0);
		event(work, "Lunch", day(11), 60, null, 0);
		View v = place();
		// The cell with no prefix takes the day click, and Start.runStarted runs the work it
		// starts.
		cell(v, "", 10).performClick();
		Start.runStarted(app);
		assertEquals(app.getString(R.string.agenda), header(widget()));
		List<String> rows = agenda();
		// Day 10's agenda has two rows, a bracketed day header and then Dentist; Lunch on day 11
		// is not among them.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("["));
		assertEquals("Dentist", rows.get(1));
		// the view button goes back to the month
		tap(widget(), R.id.widget_button5);
		assertEquals(monthTitle(0), header(widget()));
	}

	// Job 3: the live agenda hides declined events, and recurring ones when so set
	@Test
	public void agendaHidesDeclinedAndRecurringWhenSet() throws Exception {
		long work = calendar("Work", 0xffcc0000);
		// An hour from now puts all three events inside the live agenda.
		long soon = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
		event(work, "Review", soon, 30, null, 0);
		// Status 2 is CalendarContract's declined attendee status.
		event(work, "Declined", soon, 30, null, 2);
		// Repeats daily for two occurrences of 15 minutes each.
		event(work, "Standup", soon, 15, "FREQ=DAILY;COUNT=2", 0);
		View v = place();
		// button5 switches the widget to the agenda.
		tap(v, R.id.widget_button5);
		List<String> rows = agenda();
		assertTrue(rows.contains("Review"));
		assertTrue(rows.contains("Standup"));
		assertFalse(rows.contains("Declined"));
		// The setting is stored after placing; the next agenda() query already leaves Standup out.
		PreferenceStore.putBoolean(app, ID, "AgendaHideRecurring-%d", true);
		PreferenceStore.commit();
		rows = agenda();
		assertTrue(rows.contains("Review"));
		assertFalse(rows.contains("Standup"));
	}

	// Job 4: tapping an agenda row opens the event in the calendar app; the add button opens QuickAdd
	@Test
	public void rowTapOpensEventAndAddOpensQuickAdd() throws Exception {
		event(calendar("Work", 0xffcc0000), "Dentist", System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, 60, null, 0);
		View v = place();
		tap(v, R.id.widget_button5);
		// The click broadcast goes straight to the receiver, carrying the clicked row's stored
		// click value as the item position.
		new CalendarWidget4x4().onReceive(app, new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID).putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", clickAction("Dentist")));
		Start.runStarted(app);
		Intent open = shadowOf(app).getNextStartedActivity();
		// The event opens as ACTION_EDIT with its title passed as an extra.
		assertEquals(Intent.ACTION_EDIT, open.getAction());
		assertEquals("Dentist", open.getStringExtra(CalendarContract.Events.TITLE));
		// With quick add on, button4 starts QuickAdd carrying the widget id.
		tap(widget(), R.id.widget_button4);
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("com.ixnoto.widgets.core.quickadd.QuickAdd", add.getComponent().getClassName());
		assertEquals(ID, add.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// quick add off, with a provider list saved on an older system: add opens a new event
		PreferenceStore.putBoolean(app, ID, "UseQEI-%d", false);
		PreferenceStore.put(app, ID, "CalendarActiveProviders-%d", java.util.Arrays.asList("1"));
		PreferenceStore.commit();
		// The widget is placed again so the changed settings are read before button4 is tapped.
		tap(place(), R.id.widget_button4);
		assertEquals(Intent.ACTION_EDIT, shadowOf(app).getNextStartedActivity().getAction());
	}

	// Job 7: calibration stores the widget's pixel size from the tap's bounds
	@Test
	public void calibrationStoresSizeFromTapBounds() throws Exception {
		PreferenceStore.putString(app, ID, "CalendarDisplayStyle-%d", "2");
		// Calibration mode together with a drawn style shows the calibration overlay.
		PreferenceStore.putBoolean(app, ID, "CalendarCalibrateP-%d", true);
		PreferenceStore.commit();
		View v = place();
		assertEquals(View.VISIBLE, v.findViewById(R.id.calendar_calibration).getVisibility());
		app.startService(new Intent(app, CalendarUpdateService.class).setAction("com.ixnoto.widgets.core.calendar.action.ACTION_CALIBRATE")
				.putExtra("appWidgetId", ID).putExtra("isLandscape", false));
		// The bounds are set on the queued service intent before it runs: 410 - 10 gives a width
		// of 400 and 320 - 20 a height of 300, as asserted.
		shadowOf(app).peekNextStartedService().setSourceBounds(new android.graphics.Rect(10, 20, 410, 320));
		Start.runStarted(app);
		assertEquals(400, PreferenceStore.getInt(app, ID, "CalendarCalibratePW-%d", 0));
		assertEquals(300, PreferenceStore.getInt(app, ID, "CalendarCalibratePH-%d", 0));
		// Once the size is stored the overlay is hidden.
		assertEquals(View.GONE, widget().findViewById(R.id.calendar_calibration).getVisibility());
	}

	// Job 8: a change in the host's events refreshes the widget, of any of the six sizes
	@Test
	public void hostEventChangeRefreshesWidget() throws Exception {
		long work = calendar("Work", 0xffcc0000);
		// the app's process starts its providers, as a device does
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		// The provider is created under providerUri's authority so that it answers that URI.
		info.authority = CalendarContentProvider.providerUri.getAuthority();
		org.robolectric.Robolectric.buildContentProvider(CalendarContentProvider.class).create(info);
		// a size that starts switched off, turned on as the app's settings tab does
		app.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(app, com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3.class),
				android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
		// The 3x3 size is placed to show the refresh reaches sizes other than 4x4.
		View v = Start.placeWidget(app, com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3.class);
		// Day 12 has no mark before the event exists.
		assertNull(((ImageView) cell(v, "mark_", 12)).getDrawable());
		event(work, "Party", day(12), 120, null, 0);
		android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// Inserting the event must leave a refresh alarm scheduled. Firing it and running the
		// started work redraws the widget with day 12 marked.
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm refresh = shadowOf(alarms).peekNextScheduledAlarm();
		assertNotNull(refresh);
		shadowOf(alarms).fireAlarm(refresh);
		Start.runStarted(app);
		assertNotNull(((ImageView) cell(widget(), "mark_", 12)).getDrawable());
	}

	// Job 5: settings store the week start day and the birthdays' colour (pro styles locked); closing them reloads the widget
	@Test
	public void settingsStoreChoicesAndReloadWidget() throws Exception {
		// Drawn style "2" is stored first so the settings screen can be seen dropping it.
		PreferenceStore.putString(app, ID, "CalendarDisplayStyle-%d", "2");
		PreferenceStore.commit();
		place();
		org.robolectric.android.controller.ActivityController<CalendarPreferencesActivity> screen = org.robolectric.Robolectric
				.buildActivity(CalendarPreferencesActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		CalendarPreferencesActivity a = screen.get();
		// without pro the drawn styles are locked: the stored one is dropped and a keyless copy shows instead
		assertEquals("", PreferenceStore.getString(app, ID, "CalendarDisplayStyle-%d", ""));
		assertNull(a.findPreference("CalendarDisplayStyle-%d"));
		android.preference.Preference weekStart = a.findPreference("CalendarWeekStartDay-%d");
		// Week start "2" equals Calendar.MONDAY, so Monday becomes column 1.
		weekStart.getOnPreferenceChangeListener().onPreferenceChange(weekStart, "2");
		android.preference.CheckBoxPreference birthdays = (android.preference.CheckBoxPreference) a.findPreference("CalendarShowContactsEvents-%d");
		birthdays.getOnPreferenceChangeListener().onPreferenceChange(birthdays, true);
		// Calling the listener directly does not check the box, so it is checked by hand before
		// the click that opens the colour picker.
		birthdays.setChecked(true);
		birthdays.getOnPreferenceClickListener().onPreferenceClick(birthdays);
		android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The dialog's content holds a row of swatches, and the second one stores 0xffcc0000.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		swatches.getChildAt(1).performClick();
		assertEquals(0xffcc0000, PreferenceStore.getInt(app, ID, "CalendarContactsEventsColor-%d", 0));
		screen.pause().stop().destroy();
		// Closing the screen queues the reload, which runs here.
		Start.runStarted(app);
		assertTrue(PreferenceStore.getBoolean(app, ID, "CalendarShowContactsEvents-%d", false));
		assertEquals(DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM),
				((TextView) widget().findViewById(id("days_col_1"))).getText().toString());
		// a contact's birthday tomorrow shows in the agenda in the colour picked
		ContentValues ann = new ContentValues();
		ann.put("display_name", "Ann");
		ann.put("lookup", "lk-Ann");
		// The contact row's id links the birthday data row to Ann.
		ann.put("contact_id", ContentUris.parseId(cr.insert(android.provider.ContactsContract.Contacts.CONTENT_URI, ann)));
		ann.put("mimetype", android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		// data1 holds tomorrow's date as "--MM-dd" with no year, and data2 3 is the birthday event
		// type.
		ann.put("data1", new java.text.SimpleDateFormat("--MM-dd").format(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
		ann.put("data2", 3);
		// Name and lookup are removed so the data row holds only the contact id, mimetype, date
		// and type.
		ann.remove("display_name");
		ann.remove("lookup");
		cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, ann);
		tap(widget(), R.id.widget_button5);
		Cursor c = cr.query(CalendarWidget.buildDataUri(app, ID), null, null, null, null);
		boolean found = false;
		while (c.moveToNext())
			found |= c.getString(9).trim().equals("Ann, " + app.getString(R.string.birthday)) && c.getInt(3) == 0xffcc0000;
		c.close();
		assertTrue(found);
	}

	// Job 6: the calendar picker lists the host's calendars, by timezone and then name, under
	// their account, and only the chosen ones' events show
	@Test
	public void pickerStoresChosenCalendars() throws Exception {
		// The timezones sort the same way by name or by offset, Chicago before Oslo. That puts
		// Work ahead of Home even though Home comes first by name.
		long work = calendar("Work", 0xffcc0000, "America/Chicago");
		long home = calendar("Home", 0xff00aa00, "Europe/Oslo");
		long soon = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
		event(work, "Review", soon, 30, null, 0);
		event(home, "Gym", soon, 30, null, 0);
		org.robolectric.android.controller.ActivityController<SelectCalendarsActivity> screen = org.robolectric.Robolectric
				.buildActivity(SelectCalendarsActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup();
		SelectCalendarsActivity a = screen.get();
		// loader is only set some time after setup, so this polls up to 500 times at 10 ms
		// intervals while idling the main looper.
		for (int i = 0; i < 500 && a.loader == null; i++) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.loader.getChildrenCount(0); i++) {
			// Builds each child row of group 0, the account, through the adapter as the list
			// would.
			View row = a.loader.getChildView(0, i, false, null, a.listView);
			names.add(((TextView) row.findViewById(R.id.calendar_name)).getText().toString());
			assertEquals("ann@example.org", ((TextView) row.findViewById(R.id.account_name)).getText().toString());
			// Clicking Home's box toggles it, after which Work's events show and Home's do not.
			if (names.get(i).equals("Home"))
				((android.widget.CheckBox) row.findViewById(R.id.calendars_item_checkbox)).performClick();
		}
		assertEquals(Arrays.asList("Work", "Home"), names);
		// Pausing and stopping the screen, without destroying it, is enough for the choice to take
		// effect in the agenda.
		screen.pause().stop();
		place();
		tap(widget(), R.id.widget_button5);
		List<String> rows = agenda();
		assertTrue(rows.contains("Review"));
		assertFalse(rows.contains("Gym"));
	}
}
