/*
 * Checks two small core rules under Robolectric: CursorMerger interleaves two cursors, each
 * already sorted newest-first, into one descending sequence tagged with the source index. It also
 * checks that ProVersionChecker reports neither a pro version nor a pro install in the bare test
 * application.
 */
package com.ixnoto.widgets.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.MatrixCursor;

import com.ixnoto.widgets.core.base.common.CursorMerger;
import com.ixnoto.widgets.core.base.common.CursorRowCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void mergesNewestFirst() {
		// Each source is given in descending TIME order, and the expected order comes from taking
		// the larger head at each step: 90 vs 70 gives 0:90, 50 vs 70 gives 1:70, and 50 vs 10
		// gives 0:50, which leaves 1:10.
		MatrixCursor facebook = new MatrixCursor(new String[] { "TIME" });
		facebook.addRow(new Object[] { 90L });
		facebook.addRow(new Object[] { 50L });
		MatrixCursor twitter = new MatrixCursor(new String[] { "TIME" });
		twitter.addRow(new Object[] { 70L });
		twitter.addRow(new Object[] { 10L });
		final List<String> order = new ArrayList<String>();
		CursorMerger.mergeSorted(facebook, twitter, "TIME", new CursorRowCallback() {
			public void onRow(android.database.Cursor c, int source) {
				// The expected string shows that source is 0 for the first cursor passed and 1 for
				// the second; column 0 is TIME because each cursor has only that column.
				order.add(source + ":" + c.getLong(0));
			}
		});
		assertEquals("[0:90, 1:70, 0:50, 1:10]", order.toString());
	}

	@Test
	public void notProWithoutTheKeyPackage() {
		// The plain test application has no key package installed, so both checks must answer
		// false.
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(ProVersionChecker.isProVersion(app));
		assertFalse(ProVersionChecker.isProInstalled(app));
	}
}
