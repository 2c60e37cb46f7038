/*
 * Shows the calendar widget in a window placed over the widget's own screen area, where the user
 * pages vertically between months. onCreate builds the first month page from a
 * CalendarWidgetProvider for the single widget id in the launch intent. The pager then asks
 * getCount and getView for neighbouring pages, each derived from the year and month of the page
 * passed as parent. When the pager reports a collapse on a different page, and again in onStop,
 * the shown year and month are stored for the widget and CalendarUpdateService is started so the
 * home-screen widget follows. currentPageView marks the page whose month was last stored.
 */
package com.ixnoto.widgets.core.calendar;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.GroupExpansionListener;
import com.ixnoto.widgets.core.base.ItemViewProvider;
import com.ixnoto.widgets.core.base.VerticalPager;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Calendar widget scroller
 * 
 * Pager activity for displaying the Calendar widget across multiple months
 */
public class CalendarScrollActivity extends Activity implements ItemViewProvider, GroupExpansionListener {
	/**
	 * Current scroller page
	 */
	private VerticalPager pager;
	/**
	 * Layout inflater
	 */
	private LayoutInflater inflater;
	/**
	 * Current page view
	 */
	protected View currentPageView;
	/**
	 * Current widgetId
	 */
	private int widgetId;
	/**
	 * Current {@link ThemeProvider}, loaded with the current theme settings and preferences
	 */
	protected ThemeProvider widgetSettings;
	/**
	 * Default/placeholder text view
	 */
	private TextView placeholderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		final Intent intent = getIntent();
		// Check for Intent that contains extras in the Bundle object
		final int[] widgetIds = WidgetIdUtils.getWidgetIdsFromBundle(
				CalendarScrollActivity.this, intent.getExtras());

		// Exactly one valid id is accepted; a null array, several ids or INVALID_APPWIDGET_ID make
		// the activity finish without building any view.
		if (widgetIds != null && widgetIds.length == 1 && widgetIds[0] != AppWidgetManager.INVALID_APPWIDGET_ID) {
			widgetId = widgetIds[0];
			widgetSettings = ThemeFactory.createThemeForWidget(this, widgetId);
			WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
			WallpaperInfo wi = wm.getWallpaperInfo();
			Drawable previewDrawable = null;
			// A non-null WallpaperInfo means a live wallpaper, which has no plain drawable, so its
			// thumbnail is used; otherwise the static wallpaper is drawn.
			if (wi != null) {
				previewDrawable = wi.loadThumbnail(getPackageManager());
			} else {
				previewDrawable = wm.getFastDrawable();
			}
			if (previewDrawable != null) {
				getWindow().setBackgroundDrawable(previewDrawable);
			} else {
				getWindow().setBackgroundDrawableResource(R.color.extra_lt_gray);
			}
			// Added before the pager, so the pager added next lies over it in the window content.
			placeholderView = new TextView(this);
			placeholderView.setGravity(Gravity.CENTER);
			getWindow().addContentView(placeholderView, 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			pager = new VerticalPager(this, null);
			pager.setPageLoader(this);
			pager.addGroupExpansionListener(this);
			getWindow().addContentView(pager, 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// Source bounds are the widget's rectangle on screen; e.g. bounds (10,200)-(330,520)
			// give x=10, y=200, width 320, height 320, so the window covers the widget exactly.
			// Without bounds the window keeps its default layout.
			Rect bounds = intent.getSourceBounds();
			if (bounds != null) {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.x = bounds.left;
				params.y = bounds.top;
				params.height = bounds.bottom - bounds.top;
				params.width = bounds.right - bounds.left;
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
				// NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
				// WATCH_OUTSIDE_TOUCH delivers them here as ACTION_OUTSIDE, which onTouchEvent
				// uses to close.
				params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
				params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				getWindow().setAttributes(params);
			}
			// Set transparency from settings 
			int transparency = PreferenceStore.getInt(CalendarScrollActivity.this, widgetId, 
					"ThemeTransparency-%d", 255);
			Drawable backDrawable = widgetSettings.getDrawable(R.drawable.widget_background_default);
			// 255 is fully opaque, so alpha is only changed for lower values, e.g. 128 draws the
			// background at about half opacity.
			if (backDrawable != null && transparency != 255) {
				backDrawable.setAlpha(transparency);
			}
			pager.setBackgroundDrawable(backDrawable);
			
			CalendarWidgetProvider widgetProvider = new CalendarWidgetProvider(this, widgetId);
			widgetProvider.handleIntent(null);
			View view = widgetProvider.buildGridView(inflater);
			// The provider is kept in the view tag; getView and onGroupCollapsed read its
			// calendarGrid to know which month a page shows.
			view.setTag(widgetProvider);
			currentPageView = view;
			pager.addView(view);
			pager.setCurrentPage(0);
		} else {
			finish();
		}
	}

	@Override
	public int getCount() {
		// Position 0 is the previous month and 1 the next; any other position keeps the parent's
		// month.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, View parent) {
		// A new provider is only built when the pager has no view to recycle; a recycled view is
		// re-aimed via setYearMonth below.
		if (convertView == null) {
			CalendarWidgetProvider widgetProvider = new CalendarWidgetProvider(this, widgetId);
			widgetProvider.handleIntent(null);
			convertView = widgetProvider.buildGridView(inflater);
			convertView.setTag(widgetProvider);
		}
		CalendarWidgetProvider model = ((CalendarWidgetProvider) convertView.getTag());
		CalendarWidgetProvider parentModel = ((CalendarWidgetProvider) parent.getTag());
		int year = parentModel.calendarGrid.year;
		int month = parentModel.calendarGrid.month;
		// Months run 0 to 11 and wrap into the year: month 0 at position 0 becomes month 11 of the
		// previous year, and month 11 at position 1 becomes month 0 of the next year.
		if (position == 0) {
			month--;
			if (month < 0) {
				month = 11;
				year--;
			}
		} else if (position == 1) {
			month++;
			if (month > 11) {
				month = 0;
				year++;
			}
		}
		model.setYearMonth(year, month);
		return convertView;
	}

	@Override
	public void onGroupExpanded(int groupPos) {
		// Do nothing
	}

	@Override
	public void onGroupCollapsed(int groupPos) {
		final View child = pager.getChildAt(pager.getCurrentPage());
		// Only act if the displayed month changed
		if (child != null && !child.equals(currentPageView)) {
			currentPageView = child;
			CalendarWidgetProvider model = ((CalendarWidgetProvider) child.getTag());
			// Store the displayed year and month
			PreferenceStore.putInt(getBaseContext(), widgetId, 
					"CalendarYear-%d", model.calendarGrid.year);
			PreferenceStore.putInt(getBaseContext(), widgetId, 
					"CalendarMonth-%d", model.calendarGrid.month);
			PreferenceStore.commit();
			// Refresh the widget from the scroller
			Intent startIntent = new Intent(getApplicationContext(), CalendarUpdateService.class);
			// Uses the scroller-specific refresh action, unlike the general REFRESH sent from
			// onStop.
			startIntent.setAction("com.ixnoto.widgets.core.calendar.action.ACTION_REFRESH_FROM_SCROLLER");
			startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			getApplicationContext().startService(startIntent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Saves the last shown month when the window leaves the screen, so the home-screen widget
		// is redrawn on that month.
		CalendarWidgetProvider model = ((CalendarWidgetProvider) currentPageView.getTag());
		// Store the displayed year and month
		PreferenceStore.putInt(getBaseContext(), widgetId, 
				"CalendarYear-%d", model.calendarGrid.year);
		PreferenceStore.putInt(getBaseContext(), widgetId, 
				"CalendarMonth-%d", model.calendarGrid.month);
		PreferenceStore.commit();
		Intent startIntent = new Intent(
				getApplicationContext(), CalendarUpdateService.class);
		// Refresh the widget
		startIntent.setAction("com.ixnoto.widgets.core.action.REFRESH");
		startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		getApplicationContext().startService(startIntent);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If we've received a touch notification that the user has touched
		// outside the app, finish the activity.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			finish();
		}
		return super.onTouchEvent(event);
	}
}
