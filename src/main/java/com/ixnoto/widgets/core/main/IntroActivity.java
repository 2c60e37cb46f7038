/*
 * Fragment for the introduction tab that adjusts its layout from the host MainActivity's flags. It
 * hides the get-reader button when that package is installed and otherwise attaches a click
 * listener. In the free version it disables the timeline entry and labels it as pro only.
 */
package com.ixnoto.widgets.core.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

public class IntroActivity extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_activty_intro, container,
				false);
		// The cast requires MainActivity as host; greaderInstalled and proVersion are set in its
		// onCreate before the tabs are added.
		MainActivity activity = (MainActivity) getActivity();

		Button b = (Button) view.findViewById(R.id.intro_getreader);
		if (activity.greaderInstalled) {
			b.setVisibility(View.GONE);
		} else {
			b.setOnClickListener(new GetReaderClickListener(this));
		}
		
		// For a free user the text becomes the timeline string followed by the pro-only string in
		// parentheses.
		if(!activity.proVersion) {
			TextView tv = (TextView) view.findViewById(R.id.intro_timeline);
			tv.setEnabled(false);
			tv.setText(getString(R.string.timeline) + " (" + getString(R.string.pro_only) + ")");
		}

		return view;
	}
}
