/*
 * Click handler that builds and shows a cancelable license-purchase dialog with three buttons.
 * Each button listener is given this instance so it can reach the stored activity. The handler
 * always reports the click as handled.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;

import com.ixnoto.widgets.core.R;

public class BuyClickListener implements Preference.OnPreferenceClickListener {
	/**
	 * Package-visible so the button listeners can open their store pages from this activity.
	 */
	final Activity activity;
	
	public BuyClickListener(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference){
		new AlertDialog.Builder(activity)
		    .setTitle(R.string.buy_license_key)
		    .setMessage("Get the license key to unlock all features including:\n\n☆ Support for high quality themes.\n\n☆ Adjustable transparancy.\n\n☆ Text display in calendar month view.\n\n☆ Unlock Timeline widget (Twitter & Facebook).\n\n☆ And more...\n\nYou can buy it via Android Play Store or AndroidPIT which allows PayPal.")
		    .setPositiveButton("Play Store", new PlayStoreClickListener(this))
		    .setNeutralButton("AndroidPIT", new AndroidPitClickListener(this))
		    .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
		    .setCancelable(true)
		    .show();
		// True marks the click as consumed whether or not a button is then pressed.
		return true;
	}
}
