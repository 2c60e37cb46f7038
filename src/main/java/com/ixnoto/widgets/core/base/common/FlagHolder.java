/*
 * Mutable boolean wrapper so one on/off flag can be shared by reference.
 */
package com.ixnoto.widgets.core.base.common;

public class FlagHolder {

	private boolean enabled;

	public FlagHolder(boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
