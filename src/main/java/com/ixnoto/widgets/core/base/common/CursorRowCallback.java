/*
 * Receives each merged row with its source: 0 first cursor, 1 second.
 */
package com.ixnoto.widgets.core.base.common;

import android.database.Cursor;

public interface CursorRowCallback {

	void onRow(Cursor source, int sourceId);
}
