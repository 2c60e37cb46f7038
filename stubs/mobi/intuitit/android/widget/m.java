/*
 * Stand-in for the scrollable-widget launcher API's item view holder (obfuscated as m): one cached
 * view per item mapping, as WidgetStaticAdapter.fillViews uses it.
 */
package mobi.intuitit.android.widget;

import android.view.View;

public class m {

	public final View[] a;

	public m(int size) {
		a = new View[size];
	}
}
