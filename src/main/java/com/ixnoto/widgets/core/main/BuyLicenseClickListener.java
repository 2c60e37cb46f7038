/*
 * Click listener for the about page's buy button, which starts the license purchase through
 * ProVersionChecker using the fragment's current activity.
 */
package com.ixnoto.widgets.core.main;

import android.view.View;

import com.ixnoto.widgets.core.base.ProVersionChecker;

class BuyLicenseClickListener implements View.OnClickListener {
	final AboutActivity aboutActivity;

	BuyLicenseClickListener(AboutActivity aboutActivity) {
		this.aboutActivity = aboutActivity;
	}

	public void onClick(View arg0) {
		ProVersionChecker.buyLicense(this.aboutActivity.getActivity());
	}
}
