/*
 * Orders AppEntry objects by label using the default-locale Collator; the untyped Comparator
 * overload casts both arguments and delegates to the typed compare.
 */
package com.ixnoto.widgets.core.base.common;

import java.text.Collator;
import java.util.Comparator;

class AppNameComparator implements Comparator
{
	private final Collator collator = Collator.getInstance();
	public final int compare(AppEntry a, AppEntry b) 
	{
		return collator.compare(a.label, b.label);
	}

	@Override
	public int compare(Object a, Object b) {
		return compare((AppEntry) a, (AppEntry) b);
	}  
}
