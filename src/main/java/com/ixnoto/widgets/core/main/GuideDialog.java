/*
 * Step-by-step dialog for adding widgets. onCreateView rebuilds the list of GuideStep pages, with
 * content that depends on the platform level, and then shows the first one. Each press of the
 * single button moves stepIndex forward. The button changes to a done label on the last step, and
 * the dialog is dismissed after the last step. showStep reads the views that onCreateView assigns,
 * so it must only run after they are set.
 */
package com.ixnoto.widgets.core.main;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

import java.util.ArrayList;

public class GuideDialog extends DialogFragment implements
		android.view.View.OnClickListener {
	ImageView imageView;
	TextView titleView;
	TextView textView;
	TextView secondaryTextView;
	Button nextButton;
	/**
	 * Raw list of GuideStep objects, filled only in onCreateView.
	 */
	ArrayList steps;
	/**
	 * Position in steps of the page on screen; it stays between 0 and size-1 while the dialog is
	 * showing.
	 */
	int stepIndex;

	public GuideDialog() {
		super();
		steps = new ArrayList();
		stepIndex = 0;
	}

	/**
	 * A zero resource id means the part is absent. An absent title or message is hidden and
	 * cleared, while an absent secondary text is only cleared and stays visible. The icon is
	 * always set.
	 */
	void showStep() {
		GuideStep step = (GuideStep) steps.get(stepIndex);
		imageView.setImageResource(step.iconRes);
		if (step.titleRes != 0) {
			titleView.setText(step.titleRes);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
			titleView.setText("");
		}

		if (step.messageRes != 0) {
			textView.setText(step.messageRes);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
			textView.setText("");
		}
		if (step.secondaryRes != 0)
			secondaryTextView.setText(step.secondaryRes);
		else
			secondaryTextView.setText("");
	}

	public void onClick(View v) {
		// Example with four steps: clicks one to three show indexes 1 to 3, and at index 3 the
		// button becomes done. The fourth click makes the index 4, which equals the size, so the
		// dialog is dismissed.
		stepIndex++;
		if (stepIndex == steps.size())
			dismiss();
		else {
			showStep();
			if (stepIndex == steps.size() - 1)
				nextButton.setText(R.string.done);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.guide_title);
		View view = inflater.inflate(R.layout.main_activity_guide, container,
				false);
		// Cleared first so that a recreated view does not append a second set of steps.
		steps.clear();
		// Each branch adds four steps. Honeycomb and later describe drag and drop, while older
		// levels end with an app icon page that has a title and no message.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			steps.add(new GuideStep(this, R.drawable.guide_image_1, 0,
					R.string.guide_open_menu, 0));
			steps.add(new GuideStep(this, R.drawable.guide_image_2, 0,
					R.string.guide_select_widgets, 0));
			steps.add(new GuideStep(this, R.drawable.guide_image_3, 0,
					R.string.guide_drag, 0));
			steps.add(new GuideStep(this, R.drawable.guide_image_4, 0,
					R.string.guide_drop, R.string.guide_troubleshooting));
		} else {
			steps.add(new GuideStep(this, R.drawable.guide_image_1, 0,
					R.string.guide_open_menu_old, 0));
			steps.add(new GuideStep(this, R.drawable.guide_image_2, 0,
					R.string.guide_select_widgets, 0));
			steps.add(new GuideStep(this, R.drawable.guide_image_3, 0,
					R.string.guide_select_apw_widget, 0));
			steps.add(new GuideStep(this, R.drawable.icon, R.string.guide_done,
					0, R.string.guide_troubleshooting));
		}
		// Reset so that a recreated view starts again from the first page.
		stepIndex = 0;
		imageView = (ImageView) view.findViewById(R.id.guide_image);
		titleView = (TextView) view.findViewById(R.id.guide_text_title);
		textView = (TextView) view.findViewById(R.id.guide_text);
		secondaryTextView = (TextView) view
				.findViewById(R.id.guide_text_secondary);
		nextButton = (Button) view.findViewById(R.id.guide_next);
		nextButton.setOnClickListener(this);
		// Runs after every view is looked up, because showStep uses all of them.
		showStep();
		return view;
	}
}
