/*
 * Checks that the app picker returns the tapped row's package name as the result intent's action,
 * and returns no action when row 0, "(none)", is tapped.
 */
package com.ixnoto.widgets.core.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

	@Test
	public void answersWithThePackageChosenOrNone() {
		AppPicker picker = Robolectric.buildActivity(AppPicker.class).setup().get();
		ListView list = picker.getListView();
		AppPickerAdapter adapter = (AppPickerAdapter) list.getAdapter();
		assertEquals("(none)", adapter.getAppEntry(0).label);
		// The search starts at row 1 because row 0 is the "(none)" entry. It stops at the row
		// labelled with this test app's own package name.
		int own = 1;
		while (!picker.getPackageName().equals(adapter.getAppEntry(own).label))
			own++;
		list.performItemClick(null, own, own);
		assertEquals(picker.getPackageName(), shadowOf(picker).getResultIntent().getAction());

		// A fresh activity keeps the first pick's result out of the second check.
		picker = Robolectric.buildActivity(AppPicker.class).setup().get();
		picker.getListView().performItemClick(null, 0, 0);
		assertNull(shadowOf(picker).getResultIntent().getAction());
	}
}
