/*
 * Network states; getNetworkState returns only NOT_AVAILABLE or AVAILABLE.
 */
package com.ixnoto.widgets.core.base.common;

public enum NetworkState {
	NOT_AVAILABLE,
	AVAILABLE,
	CONNECTING;
}
