/*
 * Settings tab that combines an expandable list of widget entries with a language selector.
 * onCreateView inflates the layout, embeds the list view from ExpandableListFragment and shows the
 * current language. onActivityCreated then either explains that the SDK is unsupported or starts a
 * WidgetLoader thread with a Handler made on the calling thread. Clicking a selectable child
 * toggles its state through WidgetCatalog, and choosing a language restarts the activity with the
 * new locale.
 */
package com.ixnoto.widgets.core.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ExpandableListFragment;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.Locale;

public class SettingsActivity extends ExpandableListFragment implements
		View.OnClickListener {
	private TextView widgetSizesTitle;
	WidgetCatalog widgetCatalog;
	private View languageSection;
	private TextView selectLanguageView;
	private TextView selectLanguageCreditView;

	public SettingsActivity() {
		super();
		widgetCatalog = new WidgetCatalog();
	}

	// gives the language dialog's listener access to the private restart
	static void selectLanguage(SettingsActivity settings, String languageCode) {
		settings.restartWithLanguage(languageCode);
	}

	/**
	 * The new code is passed to PreferenceStore.init, and then the activity is finished and
	 * relaunched with its own intent, so every view is built again.
	 */
	private void restartWithLanguage(String languageCode) {
		Activity a = getActivity();
		PreferenceStore.init(a, languageCode);
		a.finish();
		startActivity(a.getIntent());
	}

	/** Shows the widget list that WidgetLoader built. */
	void setWidgetList(WidgetListAdapter adapter) {
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context c = getActivity();
		PackageManager pm = c.getPackageManager();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);

		// Created on the thread running onActivityCreated, so the loader thread can post results
		// back to it.
		Handler handler = new Handler();

		// widgetSizesTitle is already set because onCreateView runs before onActivityCreated.
		if (!widgetCatalog.isSupportedSdk()) {
			// Only exactly Honeycomb gets the update message; other unsupported levels get the
			// normal title with a resize hint appended.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
				widgetSizesTitle
						.setText("Enabling/Disabling widgets sizes is not supported on your system. Please update to Android 3.2!");
			} else {
				widgetSizesTitle.setText(getString(
						R.string.settings_enable_widget_sizes).concat(
						"\nYou can resize widgets from the home screen."));
			}
		} else {
			new Thread(new WidgetLoader(this, c, pm, appWidgetManager, handler))
					.start();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Children are WidgetEntry objects; a non-selectable entry ignores the click.
		WidgetEntry w = (WidgetEntry) parent.getExpandableListAdapter()
				.getChild(groupPosition, childPosition);
		if (w.selectable) {
			PackageManager pm = getActivity().getApplicationContext()
					.getPackageManager();
			// Requests the opposite of the current state, then sets the checkbox from w.enabled as
			// it stands after the call.
			widgetCatalog.applyWidgetState(getActivity()
					.getApplicationContext(), pm, w, !w.enabled);
			((CheckBox) v.findViewById(R.id.chck_enable_size))
					.setChecked(w.enabled);
		}

		// Returning false leaves the list's default click handling in place.
		return false;
	}

	public void onClick(View v) {
		// entries and values are parallel arrays, so the label at index i selects values[i]. For
		// example, "Hebrew" at index 7 passes "iw", and "System Default" passes the empty code.
		// Both arrays must keep the same order and length.
		String[] entries = { "System Default", Locale.ENGLISH.getDisplayName(),
				"Bosnian", "Catalan", "Czech", "Finnish",
				Locale.FRANCE.getDisplayName(), "Hebrew", "Hungarian",
				Locale.ITALIAN.getDisplayName(), Locale.KOREAN.getDisplayName(),
				"Polish", "Russian", "Serbian", "Spanish" };
		String[] values = { "", Locale.ENGLISH.getLanguage(), "bs", "ca", "cs",
				"fi", Locale.FRANCE.getLanguage(), "iw", "hu",
				Locale.ITALIAN.getLanguage(), Locale.KOREAN.getLanguage(),
				"pl", "ru", "sr", "es" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Language");
		builder.setInverseBackgroundForced(true);
		builder.setItems(entries, new ChoiceClickListener(this, values));

		builder.show();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_activty_settings, container,
				false);
		// The list view built by the superclass is placed inside this layout's container, not
		// returned directly.
		View expListView = super.onCreateView(inflater, container,
				savedInstanceState);
		((FrameLayout) view.findViewById(R.id.settings_widget_sizes_container))
				.addView(expListView);
		widgetSizesTitle = (TextView) view
				.findViewById(R.id.settings_enable_widget_sizes_title);

		languageSection = view.findViewById(R.id.language_section);
		selectLanguageView = (TextView) view.findViewById(R.id.select_language);
		selectLanguageCreditView = (TextView) view.findViewById(R.id.select_language_credit);

		// Calling init with null returns the current locale; null is shown as "System Default" and
		// hides the translator credit.
		Locale locale = PreferenceStore.init(getActivity(), null);
		if (locale == null) {
			selectLanguageView.setText("System Default");
			selectLanguageCreditView.setVisibility(View.GONE);
		} else {
			selectLanguageView.setText(locale.getDisplayName());
			selectLanguageCreditView.setText(R.string.about_translated_by);
			selectLanguageCreditView.setVisibility(View.VISIBLE);
		}
		// The whole section opens the language dialog in onClick.
		languageSection.setOnClickListener(this);
		return view;
	}
}
