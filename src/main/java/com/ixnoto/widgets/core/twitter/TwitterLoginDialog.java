/*
 * Shows the page at a given URL in an embedded web view under a custom Twitter title bar. onCreate
 * builds a vertical container, adds the title and then the web view, and sizes the container from
 * the display minus orientation-dependent margins. The web view runs JavaScript and routes its
 * navigation to an AuthWebViewClient that holds this dialog.
 */
package com.ixnoto.widgets.core.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.FixedWebView;

public class TwitterLoginDialog extends Dialog {

	/**
	 * Margins are in dp: index 0 comes off the width, index 1 off the height.
	 */
	static final float[] landscapeMargins = new float[] { 20, 60 };
	static final float[] portraitMargins = new float[] { 40, 60 };
	static final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);

	private LinearLayout container;
	TextView titleView;
	WebView webView;
	private String url;

	public TwitterLoginDialog(Context context, String url) {
		super(context);
		this.url = url;
	}

	private void buildTitle() {

		// This must run before addContentView in onCreate, which is why the title is built there.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Drawable icon = getContext().getResources().getDrawable(R.drawable.twitter_icon);

		titleView = new TextView(getContext());
		titleView.setText("Twitter");
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setBackgroundColor(0xFF33CCFF);
		titleView.setPadding(6, 4, 4, 4);
		titleView.setCompoundDrawablePadding(6);
		titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		container.addView(titleView);
	}

	private void buildWebView() {
		webView = new FixedWebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new AuthWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		container.addView(webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);

		// Order matters: the container must exist first, and adding the title before the web view
		// puts it on top.
		buildTitle();
		buildWebView();

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeMargins
				: portraitMargins;

		// Example: density 2 in portrait on a 480x800 display gives 480-80 by 800-120, a 400x680
		// container; the +0.5 rounds dp to pixels.
		addContentView(container, new LinearLayout.LayoutParams(display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)), display
				.getHeight()
				- ((int) (dimensions[1] * scale + 0.5f))));
	}
}
