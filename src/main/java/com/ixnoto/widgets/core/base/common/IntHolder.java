/*
 * Mutable int wrapper so one value is shared by reference.
 */
package com.ixnoto.widgets.core.base.common;

public class IntHolder {

	private int value;

	public IntHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
