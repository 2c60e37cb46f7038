/*
 * Fragment for the about page, built entirely in onCreateView from the host activity's state. It
 * inflates the layout and makes four contact text views follow their links. It shows the version
 * name and chooses between the license notice and the buy prompt based on the host's proVersion
 * flag. Its two click listeners keep a reference to the fragment and reach the activity only when
 * clicked.
 */
package com.ixnoto.widgets.core.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

public class AboutActivity extends Fragment {
	TextView buyLicenseView;
	TextView suggestView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_activty_about, container,
				false);
		// The cast assumes the fragment is hosted by MainActivity, which fills versionName and
		// proVersion in its onCreate before any tab is built.
		MainActivity activity = (MainActivity) getActivity();

		((TextView) view.findViewById(R.id.about_email))
				.setMovementMethod(new LinkMovementMethod());
		((TextView) view.findViewById(R.id.about_blog))
				.setMovementMethod(new LinkMovementMethod());
		((TextView) view.findViewById(R.id.about_facebook))
				.setMovementMethod(new LinkMovementMethod());
		((TextView) view.findViewById(R.id.about_twitter))
				.setMovementMethod(new LinkMovementMethod());

		((TextView) view.findViewById(R.id.about_version)).setText(
				getString(R.string.about_version, activity.versionName));

		buyLicenseView = (TextView) view.findViewById(R.id.about_buy_license);
		// The listener keeps the fragment and calls getActivity only when clicked, so it uses
		// whatever activity hosts the fragment at that moment.
		buyLicenseView.setOnClickListener(new BuyLicenseClickListener(this));

		// The two branches are mirror images, so exactly one of the license notice and the buy
		// hint with its button is visible.
		if (activity.proVersion) {
			view.findViewById(R.id.about_license).setVisibility(View.VISIBLE);
			view.findViewById(R.id.about_buy_license_hint).setVisibility(
					View.GONE);
			buyLicenseView.setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.about_license).setVisibility(View.GONE);
			view.findViewById(R.id.about_buy_license_hint).setVisibility(
					View.VISIBLE);
			buyLicenseView.setVisibility(View.VISIBLE);
		}

		suggestView = (TextView) view.findViewById(R.id.about_suggest);
		suggestView.setOnClickListener(new SuggestClickListener(this));

		return view;
	}
}
