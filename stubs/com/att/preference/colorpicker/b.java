/*
 * Stand-in for the colour-picker library's dialog (obfuscated name b): no served package gives it.
 * Shows a row of colour swatches, the initial colour first; a tap on one tells the listener and
 * closes the dialog.
 */
package com.att.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class b extends Dialog {
	private static final int[] PALETTE = { 0xffcc0000, 0xffff8800, 0xffffcc00, 0xff00aa00, 0xff00aacc,
			0xff0044cc, 0xff8800cc, 0xff000000, 0xff888888, 0xffffffff };

	private c listener;

	public b(Context context, int initialColor) {
		super(context);
		LinearLayout row = new LinearLayout(context);
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		addSwatch(row, initialColor | 0xff000000, size);
		for (int color : PALETTE)
			if (color != (initialColor | 0xff000000))
				addSwatch(row, color, size);
		setContentView(row);
	}

	private void addSwatch(LinearLayout row, final int color, int size) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setContentDescription(String.format("#%06X", color & 0xffffff));
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.a(color);
				dismiss();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(2, 2, 2, 2);
		row.addView(swatch, params);
	}

	public void a(c listener) {
		this.listener = listener;
	}
}
