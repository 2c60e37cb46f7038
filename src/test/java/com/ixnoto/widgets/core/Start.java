package com.ixnoto.widgets.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part, as a device would, and shows what the app shows.
 * <pre>
 * mvn -q test -Dtest=Start                                  launcher activity
 * mvn -q test -Dtest=Start -Dactivity=quickadd.QuickAdd     a named activity (class under com.ixnoto.widgets.core)
 * mvn -q test -Dtest=Start -Dwidget=calendar.receivers.CalendarWidget4x4   a widget placed on a home screen
 * </pre>
 * It writes target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static final String PACKAGE = "com.ixnoto.widgets.core";

	@Test
	public void start() throws Exception {
		Application app = HostStandIns.register();
		String widget = System.getProperty("widget", "");
		String activity = System.getProperty("activity", "");
		View shown;
		View over = null;
		if (!widget.isEmpty()) {
			shown = placeWidget(app, Class.forName(PACKAGE + "." + widget));
		} else {
			Intent intent;
			if (!activity.isEmpty()) {
				intent = new Intent().setClassName(app, PACKAGE + "." + activity);
			} else {
				intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
				if (intent == null) {
					System.out.println("There is no launcher activity yet.");
					return;
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
			ShadowLooper.idleMainLooper();
			shown = a.getWindow().getDecorView();
			// a dialog the activity opened (the guide, the changelog) shows over it
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				over = dialog.getWindow().getDecorView();
		}
		save(shown, over);
	}

	/** Places the widget as a home screen does: binds an id, sends APPWIDGET_UPDATE, runs what the app starts. */
	public static View placeWidget(Application app, Class<?> receiver) throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager shadow = shadowOf(manager);
		// each update is applied to a fresh view, as a host does; re-applying to a view with no host
		// parent drops a list's remote adapter
		shadow.setAlwaysRecreateViewsDuringUpdate(true);
		int id = 1;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, receiver);
		// its minimum size (px) and initial layout from the provider's appwidget-provider xml, as a home screen reads them
		android.content.res.XmlResourceParser xml = app.getPackageManager().getReceiverInfo(info.provider,
				android.content.pm.PackageManager.GET_META_DATA).loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml != null && xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT)
			if ("appwidget-provider".equals(xml.getName())) {
				android.content.res.TypedArray size = app.obtainStyledAttributes(android.util.Xml.asAttributeSet(xml),
						new int[] { android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout });
				info.minWidth = size.getDimensionPixelSize(0, 0);
				info.minHeight = size.getDimensionPixelSize(1, 0);
				info.initialLayout = size.getResourceId(2, 0);
				size.recycle();
				break;
			}
		if (xml != null)
			xml.close();
		shadow.bindAppWidgetId(id, info.provider);
		shadow.putWidgetInfo(id, info);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, receiver)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		// Handed to that receiver alone, as Android does with an explicit broadcast (Robolectric would
		// also hand it to every receiver whose filter matches).
		((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, update);
		runStarted(app);
		View view = shadow.getViewFor(id);
		if (view == null)
			throw new IllegalStateException("the widget drew nothing");
		fillCollections(app, view);
		DisplayMetrics m = app.getResources().getDisplayMetrics();
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * m.density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (320 * m.density), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	/** Fills each collection list of the widget from its RemoteViewsService, as the launcher's adapter does. */
	static void fillCollections(Application app, View v) throws Exception {
		Intent intent = v instanceof AbsListView ? collectionIntent((AbsListView) v) : null;
		if (intent != null)
			((AbsListView) v).setAdapter(new FactoryAdapter(app, intent));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				fillCollections(app, ((ViewGroup) v).getChildAt(i));
	}

	/** The RemoteViewsService intent the widget set on this list, or null. */
	public static Intent collectionIntent(AbsListView list) throws Exception {
		Field remote = AbsListView.class.getDeclaredField("mRemoteAdapter");
		remote.setAccessible(true);
		RemoteViewsAdapter adapter = (RemoteViewsAdapter) remote.get(list);
		return adapter == null ? null : adapter.getRemoteViewsServiceIntent();
	}

	/** The rows of a RemoteViewsFactory, applied as views. */
	static class FactoryAdapter extends BaseAdapter {
		private final Application app;
		private final RemoteViewsService.RemoteViewsFactory factory;

		FactoryAdapter(Application app, Intent intent) throws Exception {
			this.app = app;
			Class<? extends RemoteViewsService> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(RemoteViewsService.class);
			factory = Robolectric.buildService(cls, intent).create().get().onGetViewFactory(intent);
			factory.onCreate();
			factory.onDataSetChanged();
		}

		public int getCount() {
			return factory.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return factory.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return factory.getViewAt(position).apply(app, parent);
		}
	}

	/** Runs the services and broadcasts that the app starts, in turn, until none is left. */
	public static void runStarted(Application app) throws Exception {
		for (int round = 0; round < 100; round++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null && deliverDueAlarm(app))
				continue;
			if (next == null)
				return;
			ResolveInfo info = app.getPackageManager().resolveService(next, 0);
			String name = next.getComponent() != null ? next.getComponent().getClassName()
					: info != null ? info.serviceInfo.name : null;
			if (name == null)
				continue;
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService s = Robolectric.buildService(cls.asSubclass(IntentService.class), next).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(s, next);
			} else {
				Robolectric.buildService(cls, next).create().startCommand(0, round);
			}
		}
	}

	/** Sends one alarm whose time has come (a widget's first REFRESH is set for "now"), as the host's AlarmManager does. */
	private static boolean deliverDueAlarm(Application app) throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.operation != null && a.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				am.cancel(a.operation);
				a.operation.send();
				return true;
			}
		}
		return false;
	}

	static void save(View v, View over) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		v.draw(canvas);
		if (over != null) {
			canvas.drawColor(0x99000000);
			canvas.translate((v.getWidth() - over.getWidth()) / 2f, (v.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Wrote target/start.png; texts shown:");
		printTexts(v);
		if (over != null)
			printTexts(over);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
