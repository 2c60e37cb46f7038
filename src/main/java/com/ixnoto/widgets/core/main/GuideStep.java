/*
 * Value holder for one guide page's icon, title, message and secondary string ids, where zero
 * makes GuideDialog.showStep treat that text as absent.
 */
package com.ixnoto.widgets.core.main;

class GuideStep {
	final GuideDialog dialog;
	int iconRes, titleRes, messageRes, secondaryRes;

	GuideStep(GuideDialog dialog, int icon, int title, int message, int secondary) {
		this.dialog = dialog;
		this.iconRes = icon;
		this.titleRes = title;
		this.messageRes = message;
		this.secondaryRes = secondary;
	}
	
}
