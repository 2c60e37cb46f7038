/*
 * Opens a scrollable widget's list in a window sized and placed over the widget, tied to that
 * widget's id. onCreate initialises preferences, registers a receiver for scroll-start broadcasts
 * and runs setupWidget; onNewIntent runs setupWidget again, which replaces the list view, header
 * and adapter. The receiver reads widgetId, theme, adapter and header from this activity, so those
 * fields only matter after a successful setup. onDestroy unregisters the receiver and calls b() on
 * the adapter.
 */
package com.ixnoto.widgets.core.base.pager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.DisplayUtils;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Activity that shows a scrollable widget's list in a window placed over the widget's bounds.
 * It finishes when the user touches outside of it, changes the configuration or presses HOME, MENU or SEARCH.
 */
public class ScrollableActivity extends Activity {

    protected mobi.intuitit.android.widget.e adapter;
    protected AbsListView listView;
    protected WidgetHeader header;
    protected ThemeProvider theme;
    /**
     * Stays invalid until setupWidget gets past the id check; the receiver drops every broadcast
     * while it is invalid.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Bound to the looper of the thread that constructs the activity, and passed to each adapter.
     */
    Handler handler = new Handler();
    Runnable scrollTask = new ScrollRunnable(this);
    protected ScrollableActivityReceiver receiver = new ScrollableActivityReceiver(this);

    /**
     * ListView and GridView are cast so their own setAdapter is called; any other AbsListView goes
     * through the base method.
     */
    private void setListAdapter(AbsListView listView, BaseAdapter adapter) {
        if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
        } else if (listView instanceof GridView) {
            ((GridView) listView).setAdapter(adapter);
        } else {
            listView.setAdapter(adapter);
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes on any configuration change rather than recomputing the window placed from the
        // widget's bounds.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Preferences are initialised first because setupWidget reads the skinny-frame flag
        // through PreferenceStore.
        PreferenceStore.init(getApplicationContext(), null);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.legacy_scroller_activity);

        // receiver gets the scroll widget broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
        // Registered before setup, so it exists even if setup fails; onDestroy unregisters it in
        // both cases.
        registerReceiver(receiver, filter);

        if (!setupWidget(getIntent())) {
            finish();      // invalid intent, finish self
        }

    }

    /**
     * Returns false, leaving the caller to finish, when the intent lacks a single valid widget id,
     * provider info, a list layout extra or an AbsListView root; returns true once the list is
     * installed.
     */
    private boolean setupWidget(final Intent intent) {

        if (intent == null) {
            return false; // return false if not bound to the widget
        }

        int[] appWidgetIds = WidgetIdUtils.getWidgetIdsFromBundle(this, intent.getExtras());
        // Exactly one valid id is accepted; arrays with zero or several ids are rejected.
        if (appWidgetIds == null || appWidgetIds.length != 1 || appWidgetIds[0] == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return false; // return false if not bound to the widget
        }
        
        final int appWidgetId = appWidgetIds[0];
        final Rect r = intent.getSourceBounds();
        
        // Without source bounds the window keeps its default attributes and outside touches are
        // not watched.
        if (r != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.x = r.left;
            params.y = r.top;
            if (PreferenceStore.getBoolean(this, appWidgetId, "ThemeSkinnyFrame-%d", false)) {
                // The skinny frame trims 10 dip from the height, other frames 20 dip.
                params.height = r.bottom - r.top - DisplayUtils.dipToPx(this, 10);
            } else {
                params.height = r.bottom - r.top - DisplayUtils.dipToPx(this, 20);
            }
            params.width = r.right - r.left;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Not-touch-modal plus watch-outside-touch lets touches elsewhere pass on while
            // delivering ACTION_OUTSIDE to onTouchEvent; clearing dim-behind leaves the screen
            // underneath undimmed.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            getWindow().setAttributes(params);
        }

        // Set before the provider check, so a later failure still leaves this id in place while
        // the activity finishes.
        this.widgetId = appWidgetId;
        this.theme = ThemeFactory.createThemeForWidget(this, this.widgetId);

        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        if (info == null) {
            return false; // the widget's provider is not installed any more
        }

        // -1 marks a missing extra, and the inflated layout's root must itself be an AbsListView.
        int listLayoutId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", -1);
        if (listLayoutId == -1) {
            return false; // no list layout given
        }
        View dummyView = LayoutInflater.from(this).inflate(listLayoutId, null);
        if (dummyView instanceof AbsListView) {
            // this should be an AbsListView
            this.listView = (AbsListView) dummyView;
        } else {
            Log.e("ScrollableActivity", "dummyView is not AbsListView");
            return false; // shall have itemViewId or widgetListID as AbsListView
        }
        ImageView headerShadow = (ImageView) findViewById(R.id.widget_header_shadow);
        // needed for adjusting parent
        ViewGroup contentHolder = (ViewGroup) findViewById(R.id.content_holder);
        header = new WidgetHeader(this, headerShadow, contentHolder);
        
        // On a repeated setup the earlier adapter gets b() before it is replaced.
        if (adapter != null) {
            adapter.b();
        }
        adapter = new mobi.intuitit.android.widget.e(this, handler, intent, info.provider, appWidgetId, R.id.content_holder, header);
        setListAdapter(listView, adapter);
        // Any list from an earlier setup is removed so the holder shows only the new one.
        contentHolder.removeAllViews();
        contentHolder.addView(listView);
        return true;

        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is assigned at construction, so this unregisters the one registered in
        // onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (adapter != null) {
            adapter.b();
        }
        header = null;
        }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // close on HOME, MENU and SEARCH buttons
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
        // The key event still goes on to the superclass after finishing.
        finish();
        }

        return super.onKeyDown(keyCode, event);
        }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Updating the stored intent makes getIntent return this one from now on.
        this.setIntent(intent);
        // launch as per new intent
        if (!setupWidget(intent)) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // ACTION_OUTSIDE arrives only when setupWidget set the watch-outside-touch flag, which
        // happens only when the intent had source bounds.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
        // User tapped outside the activity body
        finish();
        }
        return super.onTouchEvent(event);
        }
}
