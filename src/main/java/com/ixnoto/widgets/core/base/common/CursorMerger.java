package com.ixnoto.widgets.core.base.common;

import android.database.Cursor;

/**
 * Merges two cursors into one pass, reporting each row with its source.
 */
public class CursorMerger {

	/**
	 * Walks two cursors sorted in descending order of the given column and
	 * passes each row, in merged order, to the callback together with its
	 * source (0 for the first cursor, 1 for the second).
	 */
	public static void mergeSorted(Cursor cursor1, Cursor cursor2,
			String sortByColumn, CursorRowCallback callback) {

		int sourceId = 0;
		int column1 = -1;
		int column2 = -1;
		boolean hasRows1 = (cursor1 != null && cursor1.moveToFirst());
		boolean hasRows2 = (cursor2 != null && cursor2.moveToFirst());

		if (hasRows1) {
			column1 = cursor1.getColumnIndex(sortByColumn);
		}

		if (hasRows2) {
			column2 = cursor2.getColumnIndex(sortByColumn);
		}

		// Each pass emits exactly one row. The larger sort value goes first, and on equal values
		// the first cursor wins. For example, 7 against 5 emits the first cursor's row.
		while (hasRows1 || hasRows2) {
			if (hasRows1 && hasRows2) {
				if (cursor1.getLong(column1) < cursor2.getLong(column2)) {
					hasRows1 = false;
				} else {
					hasRows2 = false;
				}
			}
			if (hasRows1) {
				sourceId = 0;
				callback.onRow(cursor1, sourceId);
				cursor1.moveToNext();
			} else if (hasRows2) {
				sourceId = 1;
				callback.onRow(cursor2, sourceId);
				cursor2.moveToNext();
			}
			// Both flags are recomputed from the cursors because the comparison above may have
			// cleared one just for this pass.
			hasRows1 = (cursor1 != null && !cursor1.isAfterLast());
			hasRows2 = (cursor2 != null && !cursor2.isAfterLast());
		}
	}
}
