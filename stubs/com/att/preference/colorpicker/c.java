/*
 * Stand-in for the colour-picker library's colour listener (obfuscated name c): no served package
 * gives it. Called with the colour the user picked.
 */
package com.att.preference.colorpicker;

public interface c {
	void a(int color);
}
