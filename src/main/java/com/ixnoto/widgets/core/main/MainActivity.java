/*
 * Main screen that holds three tab fragments in a ViewPager synchronised by TabsPagerAdapter.
 * onCreate first reads the app's version, whether the reader package is installed and the pro
 * status into fields that the fragments read in their onCreateView. Menu selections and the
 * automatic dialog on start both go through handleMenuItem. Preference entries record which guide
 * and change log version were already shown, so each automatic dialog appears once.
 */
package com.ixnoto.widgets.core.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ProVersionChecker;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Package name whose presence sets greaderInstalled.
	 */
	static String greaderPackage = "com.ixnoto.widgets.core.greader";

	ViewPager pager;

	TabsPagerAdapter tabsAdapter;

	/**
	 * Stays -1 when the app's own package info cannot be read, and onStart then shows no automatic
	 * dialog.
	 */
	int versionCode = -1;
	String versionName = "N/A";
	boolean greaderInstalled = false;
	boolean proVersion = false;

	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Take a look at Android Pro Widgets");
		shareIntent
				.putExtra(Intent.EXTRA_TEXT,
						"http://play.google.com/store/apps/details?id=com.ixnoto.widgets");

		return shareIntent;
	}

	/**
	 * Returns true for the three ids it handles and false otherwise, so onOptionsItemSelected can
	 * pass other items to the superclass.
	 */
	public boolean handleMenuItem(int id) {
		boolean result = true;

		switch (id) {
		case R.id.main_menu_changelog:
			// Stores the current versionCode so the change log is not shown again. For example, a
			// stored 12 with versionCode 13 shows it once and stores 13.
			PreferenceStore.putInt(this, 0, "MAIN_LAST_CHANGELOG", versionCode);
			PreferenceStore.commit();

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Removes an existing dialog with the same tag in the same transaction, so repeated
			// triggers never stack two copies.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"changelog");
			if (prev != null)
				ft.remove(prev);
			ft.addToBackStack(null);

			DialogFragment dialog = new ChangeLogDialog();
			dialog.show(ft, "changelog");
			break;

		case R.id.main_menu_guide:
			// Any nonzero value marks the guide as shown for onStart.
			PreferenceStore.putInt(this, 0, "MAIN_LAST_GUIDE", 1);
			PreferenceStore.commit();

			ft = getSupportFragmentManager().beginTransaction();
			prev = getSupportFragmentManager().findFragmentByTag("guide");
			if (prev != null)
				ft.remove(prev);
			ft.addToBackStack(null);

			dialog = new GuideDialog();
			dialog.show(ft, "guide");
			break;

		case R.id.main_menu_share:
			// Any failure to open the chooser is swallowed, so the share item then does nothing.
			try {
				startActivity(Intent.createChooser(createShareIntent(),
						getText(R.string.share)));
			} catch (Exception e) {
			}
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Returns false only when the package manager throws NameNotFoundException for the name.
	 */
	boolean isPackageInstalled(String packageName) {
		PackageManager packageManager = getPackageManager();
		boolean installed = false;
		try {
			packageManager.getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference store is initialised before super.onCreate, ahead of any fragment this
		// activity creates.
		PreferenceStore.init(this, null);
		super.onCreate(savedInstanceState);

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Set before the tabs are added, because the tab fragments read these flags when they
		// build their views.
		greaderInstalled = isPackageInstalled(greaderPackage);
		proVersion = ProVersionChecker.isProVersion(this);

		setContentView(R.layout.fragment_tabs_pager);
		pager = (ViewPager) findViewById(R.id.pager);

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tabs are added in the order introduction, settings, about, so saved tab indexes 0 to 2
		// map back to these.
		tabsAdapter = new TabsPagerAdapter(this, pager);
		tabsAdapter.addTab(
				bar.newTab().setText(R.string.introduction),
				IntroActivity.class, null);
		tabsAdapter
				.addTab(bar.newTab().setText(R.string.settings_title),
						SettingsActivity.class, null);
		tabsAdapter.addTab(bar.newTab().setText(R.string.about_title),
				AboutActivity.class, null);

		// Restores the tab index that onSaveInstanceState stored under "tab", with 0 as the
		// default.
		if (savedInstanceState != null) {
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleMenuItem(item.getItemId()))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tab index is stored before the superclass call, so it survives even if that call
		// throws and the exception is swallowed.
		outState.putInt("tab", getSupportActionBar()
				.getSelectedNavigationIndex());
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without a known version code neither dialog can be compared or recorded, so none is
		// shown.
		if (versionCode == -1)
			return;

		// show the guide if it was never shown, else the changelog after an update
		int result;
		// The guide takes precedence. On the first start only the guide appears, and since the
		// stored change log version defaults to 0, the change log follows on the next start.
		if (PreferenceStore.getInt(this, 0, "MAIN_LAST_GUIDE", 0) == 0)
			result = R.id.main_menu_guide;
		else if (PreferenceStore.getInt(this, 0, "MAIN_LAST_CHANGELOG", 0) < versionCode)
			result = R.id.main_menu_changelog;
		else
			result = 0;

		if (result != 0)
			handleMenuItem(result);
	}
}
