/*
 * Dialog button handler that, when pressed, passes the owning buy listener's activity to
 * ProVersionChecker.openAndroidPit and ignores which button fired.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.DialogInterface;

import com.ixnoto.widgets.core.base.ProVersionChecker;

class AndroidPitClickListener implements DialogInterface.OnClickListener {
	final BuyClickListener owner;
	
	AndroidPitClickListener(BuyClickListener owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which){
		ProVersionChecker.openAndroidPit(owner.activity);
	}
}
