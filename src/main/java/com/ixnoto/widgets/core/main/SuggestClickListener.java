/*
 * Click listener that opens the feedback page with an ACTION_VIEW intent. It adds the app's
 * package name as the browser application id, which lets the browser reuse a window for this app,
 * and sets FLAG_ACTIVITY_NEW_TASK before starting the intent from the fragment.
 */
package com.ixnoto.widgets.core.main;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;

class SuggestClickListener implements View.OnClickListener {
	final AboutActivity aboutActivity;

	SuggestClickListener(AboutActivity aboutActivity) {
		this.aboutActivity = aboutActivity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example/"));
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, aboutActivity.getActivity().getPackageName()); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aboutActivity.startActivity(intent);
	}
}
