/*
 * Exercises the main screen: its three tabs (intro, settings, about), the guide and changelog
 * dialogs at start, the share and language choices, the widget size switches in the settings tab,
 * and the jobs the app runs at start and on boot. Each test builds MainActivity and idles the main
 * looper so fragments and posted work finish before any assert. Most tests call seen first, so
 * neither dialog covers the tabs. Work that runs off the main thread is awaited by polling, with
 * short sleeps between idles.
 */
package com.ixnoto.widgets.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnoto.widgets.core.HostStandIns;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget3x3;
import com.ixnoto.widgets.core.calendar.receivers.CalendarWidget4x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x4;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

	/**
	 * This package's Application type, which offers getTracker for the statistics test.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = (Application) HostStandIns.register();
	}

	/**
	 * setup runs create to resume and visible attaches the window, so clicks and touches reach
	 * views; the idle lets dialogs and tab fragments added at start settle.
	 */
	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * The pager's fragment adapter tags each page "android:switcher:<pager id>:<position>", so a
	 * tab's fragment is found by that tag once the page change has been idled in.
	 */
	private Fragment tab(MainActivity a, int position) {
		a.pager.setCurrentItem(position);
		ShadowLooper.idleMainLooper();
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private void seen() {
		// Storing 1 for both keeps start from showing the guide or the changelog.
		PreferenceStore.putInt(app, 0, "MAIN_LAST_GUIDE", 1);
		PreferenceStore.putInt(app, 0, "MAIN_LAST_CHANGELOG", 1);
	}

	@Test
	public void startShowsThreeTabsSwitchedByTabAndSwipe() {
		seen();
		MainActivity a = start();
		assertEquals(3, a.getSupportActionBar().getTabCount());
		// Selecting a tab moves the pager, and moving the pager selects the tab; both directions
		// are checked.
		a.getSupportActionBar().setSelectedNavigationItem(2);
		assertEquals(2, a.pager.getCurrentItem());
		a.pager.setCurrentItem(1);
		assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void guideOnFirstStartThenChangelogOnceAfterAnUpdateAndBothAndShareFromTheMenu() {
		// Without seen, the first start shows the four-step guide: three Next taps reach the last
		// step, whose button reads Done, and a fourth closes it.
		MainActivity a = start();
		GuideDialog guide = (GuideDialog) a.getSupportFragmentManager().findFragmentByTag("guide");
		assertEquals(4, guide.steps.size());
		for (int i = 0; i < 3; i++)
			guide.nextButton.performClick();
		assertEquals(a.getString(R.string.done), guide.nextButton.getText().toString());
		guide.nextButton.performClick();
		ShadowLooper.idleMainLooper();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("guide"));

		// the stored changelog version (0) is below this version: the changelog shows, once
		MainActivity b = start();
		assertNull(b.getSupportFragmentManager().findFragmentByTag("guide"));
		assertNotNull(b.getSupportFragmentManager().findFragmentByTag("changelog"));
		// A third start shows no changelog, so it appears only once.
		MainActivity c = start();
		assertNull(c.getSupportFragmentManager().findFragmentByTag("changelog"));
		// the menu opens both again
		assertTrue(c.handleMenuItem(R.id.main_menu_changelog) && c.handleMenuItem(R.id.main_menu_guide));
		ShadowLooper.idleMainLooper();
		assertNotNull(c.getSupportFragmentManager().findFragmentByTag("changelog"));
		assertNotNull(c.getSupportFragmentManager().findFragmentByTag("guide"));

		// Activity b shares: the started intent is a chooser wrapping an ACTION_SEND whose text
		// holds an id= reference with the app's package.
		assertTrue(b.handleMenuItem(R.id.main_menu_share));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ixnoto.widgets"));
	}

	@Test
	public void settingsTabTogglesSizesButNotPlacedOnesAndAppliesTheLanguage() throws Exception {
		seen();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Binding id 7 to the 4x4 calendar makes that size a placed one, which the settings tab
		// must not switch off.
		shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, CalendarWidget4x4.class));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		SettingsActivity settings = (SettingsActivity) tab(controller.get(), 1);
		ExpandableListView list = (ExpandableListView) settings.getView().findViewById(android.R.id.list);
		// The adapter is set only after loading, so this polls up to 50 times, 50 ms apart (2.5 s
		// at most).
		for (int i = 0; i < 50 && list.getExpandableListAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		WidgetListAdapter adapter = (WidgetListAdapter) list.getExpandableListAdapter();
		int calendar = -1;
		// The calendar group is the one whose shown name matches R.string.calendar; calendar stays
		// -1 if none does.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (((TextView) adapter.getGroupView(g, false, null, list).findViewById(R.id.widget_name)).getText()
					.equals(app.getString(R.string.calendar)))
				calendar = g;
		PackageManager pm = app.getPackageManager();
		for (int c = 0; c < adapter.getChildrenCount(calendar); c++) {
			WidgetEntry entry = (WidgetEntry) adapter.getChild(calendar, c);
			int before = pm.getComponentEnabledSetting(entry.component);
			// Every calendar size is tapped once: the placed 4x4 keeps its state and the 3x3, off
			// after app start, turns on; other sizes go unchecked.
			settings.onChildClick(list, adapter.getChildView(calendar, c, false, null, list), calendar, c, 0);
			if (entry.component.getClassName().equals(CalendarWidget4x4.class.getName()))
				assertEquals("a placed size stays on", before, pm.getComponentEnabledSetting(entry.component));
			else if (entry.component.getClassName().equals(CalendarWidget3x3.class.getName()))
				assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(entry.component));
		}

		// Choice 2 picks "iw" (Hebrew); the store then yields that locale, and MainActivity
		// finishes and starts again to apply it.
		new ChoiceClickListener(settings, new String[] { "", "en", "iw" }).onClick(null, 2);
		assertEquals(new java.util.Locale("iw"), PreferenceStore.init(app, null));
		assertTrue(controller.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutTabShowsVersionAndOffersTheLicenceWithoutGrantingIt() {
		seen();
		MainActivity a = start();
		View about = tab(a, 2).getView();
		assertEquals(a.getString(R.string.about_version, "1.0"),
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		// With no pro version found, the licence line stays hidden.
		assertEquals(View.GONE, about.findViewById(R.id.about_license).getVisibility());
		// a tap on each link text opens its address
		for (int id : new int[] { R.id.about_email, R.id.about_blog, R.id.about_facebook, R.id.about_twitter }) {
			TextView link = (TextView) about.findViewById(id);
			// A down and an up at (2, 2) tap the start of the text, which opens its address as
			// ACTION_VIEW.
			link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
			link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertTrue(open.getDataString(), open.getDataString().matches("(mailto:|http://)[a-z@.-]+\\.example/?"));
		}
		about.findViewById(R.id.about_buy_license).performClick();
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		// Confirming the buy dialog opens the pro package's store page; proVersion stays false,
		// since opening the page grants nothing.
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=" + ProVersionChecker.PRO_PACKAGE_NAME, shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(a.proVersion);
	}

	@Test
	public void introTabOpensTheReaderStorePageAndMarksTimelineProOnly() {
		seen();
		MainActivity a = start();
		View intro = tab(a, 0).getView();
		TextView timeline = (TextView) intro.findViewById(R.id.intro_timeline);
		// Without the pro version, the timeline entry is disabled and its label ends with the
		// pro-only text in brackets.
		assertFalse(timeline.isEnabled());
		assertTrue(timeline.getText().toString().endsWith("(" + a.getString(R.string.pro_only) + ")"));
		((Button) intro.findViewById(R.id.intro_getreader)).performClick();
		assertEquals("market://details?id=com.ixnoto.widgets.core.greader",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void applicationStartTurnsOffTheDefaultOffSizesOnce() throws Exception {
		PackageManager pm = app.getPackageManager();
		ComponentName small = new ComponentName(app, CalendarWidget3x3.class);
		// The app's start job sets REDUNDANT_APPWIDGETS_CLEARED when it ends; this polls for up to
		// 2.5 s.
		for (int i = 0; i < 50 && !PreferenceStore.getBoolean(app, 0, "REDUNDANT_APPWIDGETS_CLEARED", false); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The 3x3 is turned off explicitly, while the 4x4 keeps its default state.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(small));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				pm.getComponentEnabledSetting(new ComponentName(app, CalendarWidget4x4.class)));
		// After the 3x3 is enabled by hand, a second onCreate must leave it on, because the stored
		// flag keeps the job from running again.
		pm.setComponentEnabledSetting(small, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		app.onCreate();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(small));
	}

	@Test
	public void statisticsAreSentOnlyWhenOnAndTheNextReportIsAlwaysStored() {
		// A bound People 4x4 gives the statistics one widget to report.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, new ComponentName(app, PeopleWidget4x4.class));
		Tracker tracker = app.getTracker();
		// the manifest's receiver hears the broadcast
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// With statistics off nothing is sent, yet the next report time is still stored more than
		// six days ahead.
		assertTrue(tracker.sent.isEmpty());
		long next = PreferenceStore.getLong(app, 0, "nextUpdate", 0);
		assertTrue(next > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);

		PreferenceStore.putBoolean(app, 0, "StatisticsEnabled", true);
		// With statistics on, the receiver is called directly; its first hit is a "people" screen
		// view, and its last is a ProInstalled event labelled false.
		new WidgetsStatusTracker().onReceive(app, new Intent());
		Map<String, String> screen = tracker.sent.get(0);
		assertEquals("people", screen.get("&cd"));
		Map<String, String> pro = tracker.sent.get(tracker.sent.size() - 1);
		assertEquals("ProInstalled", pro.get("&ea"));
		assertEquals("false", pro.get("&el"));
	}
}
