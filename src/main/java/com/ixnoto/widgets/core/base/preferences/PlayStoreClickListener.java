/*
 * Dialog button handler that, when pressed, passes the owning buy listener's activity to
 * ProVersionChecker.openPlayStore and ignores which button fired.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.DialogInterface;

import com.ixnoto.widgets.core.base.ProVersionChecker;

class PlayStoreClickListener implements DialogInterface.OnClickListener {
	final BuyClickListener owner;
	
	PlayStoreClickListener(BuyClickListener owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ProVersionChecker.openPlayStore(owner.activity);
	}
}
