/*
 * Click handler that opens the market details page of the package named by
 * MainActivity.greaderPackage, started through the IntroActivity it was built with.
 */
package com.ixnoto.widgets.core.main;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;

class GetReaderClickListener implements View.OnClickListener {
	final IntroActivity introActivity;

	GetReaderClickListener(IntroActivity introActivity) {
		this.introActivity = introActivity;
	}

	public void onClick(View v) {
		// Opens the add-on's store page.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.greaderPackage));
		// Tags the view intent with this app's package, the extra a browser reads to reuse one
		// window per calling app.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, introActivity.getActivity().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		introActivity.startActivity(intent);
	}
}
