/*
 * Builds the smallest widget family on PagedServiceBase and PagedWidgetBase to test the shared
 * widget frame. A stub provider serves twelve rows, Service fills the header and points the list
 * at those rows, and Widget receives launcher broadcasts. Before each test, widget id 1 is bound
 * to Widget in the shadow AppWidgetManager. Refreshes run a REFRESH intent through Service's
 * onHandleIntent by reflection and read the view the host received. The tests cover the configure
 * and pro prompts, the row list and its factory, a header tap that launches a picked app, the
 * scrolling overlay, and the launcher and deletion broadcasts.
 */
package com.ixnoto.widgets.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.HoneycombWidgetService;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.pager.ScrollableActivity;
import com.ixnoto.widgets.core.base.preferences.CommonPreferencesActivity;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.base.preferences.ThemePreferencesActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The frame every widget family draws through PagedServiceBase/PagedWidgetBase, with a smallest family. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFrameTest {

	/**
	 * Every query returns the same twelve one-column rows, "row 0" to "row 11", whatever the URI
	 * or selection, so counts and row texts are known in advance; writes do nothing.
	 */
	public static class Rows extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "T" });
			for (int i = 0; i < 12; i++)
				c.addRow(new Object[] { "row " + i });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	public static class Service extends PagedServiceBase {
		/**
		 * This is static so a test can set it before a refresh, and place() resets it to 0. A
		 * nonzero string id is shown as the hook text in place of the configure prompt.
		 */
		static int proFeature;
		public Service() { super("Rows"); }
		protected int getProFeatureId() { return proFeature; }
		protected int[] getWidgetIds(Context c) { return new int[] { 1 }; }
		protected Intent getListIntent(Context c, int id) {
			// Each array has one entry, which gives a single mapping: cursor column 0 goes into
			// R.id.name of package_list_item, with view type 100, and the data comes from the stub
			// provider.
			return new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
					.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", "content://test.rows/main")
					.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.package_list_item)
					.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", new int[] { 100 })
					.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", new int[] { R.id.name })
					.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", new int[] { 0 });
		}
		protected Intent getRefreshIntent(Context c, int id) { return null; }
		protected Class getConfigureActivity() { return ThemePreferencesActivity.class; }
		protected PagerWidget getPageController(Context c, int id) { return new DefaultPager(c, id); }
		protected void populateViews(Context c, int id, RemoteViews v, ThemeProvider t) { v.setTextViewText(R.id.header_text, "Rows"); }
		/**
		 * Reloading goes straight to refreshWidgets for the same ids.
		 */
		protected void reloadWidgets(Context c, boolean force, int... ids) { refreshWidgets(c, false, ids); }
		protected Uri getDataUri(Context c, int id) { return Uri.parse("content://test.rows/main"); }
	}

	public static class Widget extends PagedWidgetBase {
		protected Class getWidgetClass() { return Service.class; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager host;

	@Before
	public void place() {
		Robolectric.setupContentProvider(Rows.class, "test.rows");
		host = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, Widget.class);
		host.bindAppWidgetId(1, info.provider);
		host.putWidgetInfo(1, info);
		Service.proFeature = 0;
	}

	/** A settings screen with the app picker's answer coming back to it. */
	public static class Screen extends CommonPreferencesActivity {
		/**
		 * Calls the protected onActivityResult with request code 1 and RESULT_OK, as the picker's
		 * answer would arrive.
		 */
		void picked(Intent answer) { onActivityResult(1, RESULT_OK, answer); }
	}

	private View refresh() throws Exception {
		return handle(new Intent(app, Service.class).setAction("com.ixnoto.widgets.core.action.REFRESH").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
	}

	private View handle(Intent i) throws Exception {
		// onHandleIntent is protected on IntentService, so it is invoked by reflection on a
		// created Service; a plain startService would only be recorded.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(Service.class, i).create().get(), i);
		// Idling the main looper lets posted view updates reach the host before widget 1's view is
		// read.
		ShadowLooper.idleMainLooper();
		return host.getViewFor(1);
	}

	private static String hook(View frame) {
		TextView hook = (TextView) frame.findViewById(R.id.hook);
		// Returns null when the hook is hidden, which is how the tests tell that no prompt is
		// showing.
		return hook.getVisibility() == View.VISIBLE ? hook.getText().toString() : null;
	}

	@Test
	public void promptsUntilConfiguredThenShowsTheRowsAsACollection() throws Exception {
		// An unconfigured widget shows the configure prompt, and with a pro feature id set, that
		// id's string is shown instead.
		assertEquals(app.getString(R.string.click_to_configure), hook(refresh()));
		Service.proFeature = R.string.pro_only;
		assertEquals(app.getString(R.string.pro_only), hook(refresh()));

		Service.proFeature = 0;
		// Once the widget is configured, the hook is hidden and the frame shows populateViews'
		// header, a ListView collection and a hidden next-page button.
		PreferenceStore.putBoolean(app, 1, "Configured-%d", true);
		View frame = refresh();
		assertEquals(null, hook(frame));
		assertEquals("Rows", ((TextView) frame.findViewById(R.id.header_text)).getText().toString());
		assertTrue(frame.findViewById(android.R.id.list) instanceof ListView);
		assertEquals(View.GONE, frame.findViewById(R.id.next_button).getVisibility());
		// The refresh button starts a service with the reload action, and the config button opens
		// the configure activity.
		frame.findViewById(R.id.refresh_button).performClick();
		assertEquals("com.ixnoto.widgets.core.action.ACTION_RELOAD", shadowOf(app).getNextStartedService().getAction());
		frame.findViewById(R.id.config_button).performClick();
		assertEquals(ThemePreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The factory is fed the same list intent, and after onDataSetChanged it holds the stub's
		// twelve rows; row 3 shows "row 3" in R.id.name.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(HoneycombWidgetService.class).create().get()
				.onGetViewFactory(new Service().getListIntent(app, 1));
		rows.onDataSetChanged();
		assertEquals(12, rows.getCount());
		View row = rows.getViewAt(3).apply(app, new FrameLayout(app));
		assertEquals("row 3", ((TextView) row.findViewById(R.id.name)).getText().toString());

		// the thin frame has a menu button instead, which opens WidgetMenu
		PreferenceStore.putBoolean(app, 1, "ThemeSkinnyFrame-%d", true);
		refresh().findViewById(R.id.menu_button).performClick();
		assertEquals(WidgetMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePickedAppIsStoredAndAHeaderTapLaunchesIt() throws Exception {
		// The answer's action is the app's own package name, so a header tap should later start
		// that package's launch activity.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.widgetId = 1;
		screen.picked(new Intent(app.getPackageName()));
		PreferenceStore.putBoolean(app, 1, "Configured-%d", true);
		// The header tap only starts the service, and running that intent through handle() is what
		// launches the stored app.
		refresh().findViewById(R.id.header_text).performClick();
		handle(shadowOf(app).getNextStartedService());
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
				shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void scrollableActivityShowsTheListOverTheWidget() {
		// The same list intent, redirected to ScrollableActivity and given a list layout, shows
		// the rows in an overlay.
		Intent start = new Service().getListIntent(app, 1).setClass(app, ScrollableActivity.class)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.base_list_real);
		ScrollableActivity overlay = Robolectric.buildActivity(ScrollableActivity.class, start).setup().visible().get();
		// The list is the first child of R.id.content_holder.
		ListView list = (ListView) ((ViewGroup) overlay.findViewById(R.id.content_holder)).getChildAt(0);
		assertEquals(12, list.getAdapter().getCount());
		View row = list.getAdapter().getView(5, null, list);
		assertEquals("row 5", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// A row click sends a broadcast whose position extra is text, "5" here; the last broadcast
		// sent is the one checked.
		row.performClick();
		Intent click = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK", click.getAction());
		assertEquals("5", click.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS"));
	}

	@Test
	public void launcherBroadcastsAndDeletionAreHandled() {
		Widget widget = new Widget();
		// ACTION_READY stores the launcher's API version as ScrollSupport for widget 1.
		widget.onReceive(app, new Intent("mobi.intuitit.android.hpp.ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 2));
		assertEquals(2, PreferenceStore.getInt(app, 1, "ScrollSupport-%d", 0));
		// The resize broadcast stores spanX and spanY, and the next scheduled alarm then carries
		// the REFRESH action.
		widget.onReceive(app, new Intent("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
				.putExtra("spanX", 3).putExtra("spanY", 2));
		assertEquals(3, PreferenceStore.getInt(app, 1, "SpanX-%d", 0));
		assertEquals(2, PreferenceStore.getInt(app, 1, "SpanY-%d", 0));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent refresh = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.ixnoto.widgets.core.action.REFRESH", refresh.getAction());

		// Deletion removes widget 1's keys, so span and scroll support both read back as the
		// default 0.
		widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertEquals(0, PreferenceStore.getInt(app, 1, "SpanX-%d", 0));
		assertEquals(0, PreferenceStore.getInt(app, 1, "ScrollSupport-%d", 0));
	}
}
