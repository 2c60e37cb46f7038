/*
 * Shows the composer's character-count view while the bound toggle is checked, and sets it to GONE
 * so it takes no layout space when the toggle is unchecked.
 */
package com.ixnoto.widgets.core.timeline;

import android.view.View;
import android.widget.CompoundButton;

class ComposerVisibilityListener implements CompoundButton.OnCheckedChangeListener{

	final PostComposer composer;

	ComposerVisibilityListener(PostComposer composer){
		this.composer = composer;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		composer.charCountView.setVisibility(isChecked? View.VISIBLE : View.GONE);
	}
}
