/*
 * Accepts names starting with prefix unless they also start with the optional exclude prefix.
 */
package com.ixnoto.widgets.core.base.common;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFilter implements FilenameFilter {

	private final String prefix;
	private final String exclude;

	PrefixFilter(String prefix, String exclude) {
		this.prefix = prefix;
		this.exclude = exclude;
	}

	public boolean accept(File dir, String name) {
		// With prefix "img" and exclude "img-keep", "img1.png" passes and "img-keep.png" is
		// rejected.
		return name.startsWith(prefix)
				&& (exclude == null || !name.startsWith(exclude));
	}
}
