/*
 * Holds four drawable or color resource ids for a built-in palette; zero means unset.
 */
package com.ixnoto.widgets.core.base.drawable;

class ThemePalette {
	public int headerImage;
	public int footerImage;
	public int background;
	public int headerShadow;
	
	public ThemePalette() {
		headerImage  = 0;
		footerImage  = 0;
		background   = 0;
		headerShadow = 0;
	}
}
