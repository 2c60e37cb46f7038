/*
 * Dialog fragment that sets its title and loads a change log HTML page bundled in the app's assets
 * into a WebView.
 */
package com.ixnoto.widgets.core.main;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixnoto.widgets.core.R;

public class ChangeLogDialog extends DialogFragment {
	WebView changeLogView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.change_log_title);
		View view = inflater.inflate(R.layout.main_activty_change_log,
				container, false);
		changeLogView = (WebView) view.findViewById(R.id.change_log_text);
		String url = String.format("file:///android_asset/%s.html", "changelog");
		changeLogView.loadUrl(url);

		changeLogView.computeScroll();
		return view;
	}
}
