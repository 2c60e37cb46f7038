/*
 * Negative-button handler that only dismisses the purchase dialog; the stored owner is never read.
 */
package com.ixnoto.widgets.core.base.preferences;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final BuyClickListener owner;
	
	CancelClickListener(BuyClickListener owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
