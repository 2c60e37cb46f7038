/*
 * Small dialog activity shown for one widget, with a configure and a refresh button. onCreate
 * reads the widget id, the reload service class name and the configuration activity class name
 * from the launching intent, and finishes at once if any is missing. It then themes the icons and
 * places the window just below the widget's source bounds. Either button starts the named
 * component for that widget and closes the menu; the menu also closes on stop or on a touch
 * outside its window.
 */
package com.ixnoto.widgets.core.base;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class WidgetMenu extends Activity implements View.OnClickListener {
	
	/**
	 * 0 means no widget, and onCreate finishes in that case.
	 */
	private int widgetId = 0;
	
	/**
	 * Class names within this package, read from the service and preferences extras.
	 */
	private String reloadService;
	private String configureClass;
	
	private void applyTheme() {
		// Holo dialog themes exist only from Honeycomb, so earlier releases keep the manifest
		// theme. This must run before setContentView, as onCreate does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			boolean darkText = PreferenceStore.getBoolean(this, widgetId, "ThemeDarkText-%d", false);
			if (darkText) {
				this.setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				this.setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.menu_configure) {
			Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			// Explicit component built from this package's name and the configured class name
			// string.
			configureIntent.setComponent(new ComponentName(this.getPackageName(), configureClass));
			configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(configureIntent);
			finish();
		} else if (view.getId() == R.id.menu_refresh) {
			Intent refreshIntent = new Intent("com.ixnoto.widgets.core.action.ACTION_RELOAD");
			refreshIntent.setComponent(new ComponentName(this.getPackageName(), reloadService));
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			refreshIntent.putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", true);
			startService(refreshIntent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		
		int[] widgetIds = WidgetIdUtils.getWidgetIdsFromBundle(this, i.getExtras());
		// Takes the first id when the array has one entry or a nonzero first entry: {0} gives 0
		// and finishes, {7, 9} gives 7, and {0, 9} leaves 0 and finishes.
		if (widgetIds != null && (widgetIds.length == 1 || widgetIds.length > 0 && widgetIds[0] != 0)) {
			widgetId = widgetIds[0];
		}
		
		applyTheme();
		
		if (widgetId != 0) {
	        	// Both extras must be non-empty, otherwise the menu closes without being shown.
	        	reloadService = i.getStringExtra("service");

	        if (reloadService == null || reloadService.equals("")) {
	        	finish();
	        	return;
	        }

	        configureClass = i.getStringExtra("preferences");

	        if (configureClass == null || configureClass.equals("")) {
	        	finish();
	        	return;
	        }
		} else {
			finish();
			return;
		}

        setContentView(R.layout.widget_menu);
        
        findViewById(R.id.menu_configure).setOnClickListener(this);
        findViewById(R.id.menu_refresh).setOnClickListener(this);
        
        // The buttons show the widget theme's version of each icon; getDrawable falls back to the
        // core drawable when the theme has none.
        ThemeProvider themeProvider = ThemeFactory.createThemeForWidget(this, widgetId);

        Drawable conf = themeProvider.getDrawable(R.drawable.button_preferences);
        if (conf != null) {
        	((ImageView)findViewById(R.id.menu_configure_image)).setImageDrawable(conf);
        }

        Drawable ref = themeProvider.getDrawable(R.drawable.button_refresh);
        if (ref != null) {
        	((ImageView)findViewById(R.id.menu_refresh_image)).setImageDrawable(ref);
        }

        // Screen rectangle set by whoever launched the intent; when it is null, the default dialog
        // placement is kept.
        Rect bounds = i.getSourceBounds();

    	if (bounds != null) {
	    	Window window = getWindow();
	    	LayoutParams wlp = window.getAttributes();
	    	// With TOP|LEFT gravity, x and y are offsets from the screen's top-left, so the menu's
	    	// corner sits at the widget's bottom-left corner.
	    	wlp.x = bounds.left;
	    	wlp.y = bounds.bottom;
	    	wlp.gravity = Gravity.TOP | Gravity.LEFT;

	    	// The window is laid out in full-screen coordinates, so the offsets line up with the
	    	// source bounds.
	    	wlp.flags = wlp.flags |	
	    			LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	    			LayoutParams.FLAG_LAYOUT_INSET_DECOR;

	    	// Outside touches arrive as ACTION_OUTSIDE and are handled in onTouchEvent; dimming is
	    	// removed so the home screen stays visible.
	    	wlp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	    	wlp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	    	getWindow().setAttributes(wlp);
    	}
	}
	
	@Override
	protected void onStop() {
		// Leaving the screen closes the menu, so it is not restored later.
		if (!isFinishing()) {
			finish();
		}
		
		super.onStop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		// Delivered only because onCreate set FLAG_WATCH_OUTSIDE_TOUCH.
		case MotionEvent.ACTION_OUTSIDE:
			finish();
			break;
			
		case MotionEvent.ACTION_DOWN:
			Window window = getWindow();
			LayoutParams margins = window.getAttributes();
			
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			
			// Closes the menu when the press falls outside the rectangle given by the window's x,
			// y, width and height attributes.
			if (x < margins.x || x > margins.x + margins.width ||
			    y < margins.y || y > margins.y + margins.height) {
				finish();
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
}
