/*
 * Closes the ActionSetActivity when its dialog is cancelled, so backing out of the choice leaves
 * no empty activity behind.
 */
package com.ixnoto.widgets.core.people;

import android.content.DialogInterface;

class ActionSetCancelListener implements DialogInterface.OnCancelListener {
	final ActionSetActivity activity;
	
	ActionSetCancelListener(ActionSetActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
};
