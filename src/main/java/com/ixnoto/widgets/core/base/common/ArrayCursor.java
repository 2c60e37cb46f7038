/*
 * Read-only cursor over rows held in memory in one flat, row-major Object array, so the cell at
 * row r and column c sits at index r * columnCount + c. Rows are appended with addRow, which grows
 * the array by doubling. The typed getters read the cell at the current position and either parse
 * strings or convert numbers. fillWindow copies rows from a start position into a CursorWindow and
 * then puts the cursor position back.
 */
package com.ixnoto.widgets.core.base.common;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWindow;

public class ArrayCursor extends AbstractCursor {

	private Object[] data;
	private final int columnCount;
	private int rowCount = 0;
	private final String[] columnNames;

	public ArrayCursor(String[] columnNames) {
		this(columnNames, 16);
	}

	public ArrayCursor(String[] columnNames, int capacity) {
		this.columnNames = columnNames;
		this.columnCount = columnNames.length;

		// Capacity counts rows; the floor of one keeps the array nonempty when there are columns,
		// so ensureCapacity has a base to double.
		if (capacity < 1) {
			capacity = 1;
		}
		this.data = new Object[columnCount * capacity];
	}

	private Object getValue(int column) {

		if (column < 0 || column >= columnCount) {
			throw new CursorIndexOutOfBoundsException("Requested column: "
					+ column + ", # of columns: " + columnCount);
		}
		if (mPos < 0) {
			throw new CursorIndexOutOfBoundsException("Before first row.");
		}
		if (mPos >= rowCount) {
			throw new CursorIndexOutOfBoundsException("After last row.");
		}
		// mPos is the current row from AbstractCursor; for example, with 3 columns, row 2 column 1
		// is index 7.
		return data[mPos * columnCount + column];
	}

	private void ensureCapacity(int size) {

		// Size is in array slots, not rows; the array grows to double its length or to the
		// requested size if larger, so 48 slots needing 51 become 96.
		if (size > data.length) {
			Object[] oldData = this.data;
			int newSize = data.length * 2;
			if (newSize < size) {
				newSize = size;
			}
			this.data = new Object[newSize];
			System.arraycopy(oldData, 0, data, 0, oldData.length);
		}
	}

	public void addRow(Object[] columnValues) {

		if (columnValues.length != columnCount) {
			throw new IllegalArgumentException("columnNames.length = "
					+ columnCount + ", columnValues.length = "
					+ columnValues.length);
		}

		// The old row count gives the start slot; with 3 columns the fourth row starts at 9 and
		// needs 12 slots.
		int start = rowCount++ * columnCount;
		ensureCapacity(start + columnCount);
		System.arraycopy(columnValues, 0, data, start, columnCount);
	}

	@Override
	public void close() {
		super.close();
		data = null;
	}

	@Override
	public void fillWindow(int position, CursorWindow window) {

		// A position equal to the count passes the check and yields a cleared, empty window.
		if (position < 0 || position > getCount()) {
			return;
		}
		window.acquireReference();
		try {
			int oldPos = mPos;
			// Starts one before the position so the first moveToNext lands on it.
			mPos = position - 1;
			window.clear();
			window.setStartPosition(position);
			int columnNum = getColumnCount();
			window.setNumColumns(columnNum);
			while (moveToNext() && window.allocRow()) {
				for (int i = 0; i < columnNum; i++) {
					Object value = getValue(i);
					if (value == null) {
						// A failed put means the window has no room, and the partly written row is
						// freed.
						if (!window.putNull(mPos, i)) {
							window.freeLastRow();
							break;
						}
					} else if (value instanceof byte[]) {
						byte[] field = (byte[]) value;
						if (!window.putBlob(field, mPos, i)) {
							window.freeLastRow();
							break;
						}
					} else {
						// Numbers and other non-blob objects are written as their string form.
						String field = getString(i);
						if (field != null) {
							if (!window.putString(field, mPos, i)) {
								window.freeLastRow();
								break;
							}
						}
					}
				}
			}
			mPos = oldPos;
		} catch (IllegalStateException e) {
		} finally {
			window.releaseReference();
		}
	}

	@Override
	public byte[] getBlob(int column) {
		Object value = getValue(column);
		if (value instanceof byte[]) {
			// Any cell that is not a byte array, including null, gives null.
			return (byte[]) value;
		}
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public double getDouble(int column) {
		Object value = getValue(column);
		if (value instanceof String) {
			// String cells are parsed, so non-numeric text throws NumberFormatException; the other
			// typed getters follow the same rule.
			return Double.valueOf((String) value);
		}
		return ((Number) value).doubleValue();
	}

	@Override
	public float getFloat(int column) {
		Object value = getValue(column);
		if (value instanceof String) {
			return Float.valueOf((String) value);
		}
		return ((Number) value).floatValue();
	}

	@Override
	public int getInt(int column) {
		Object value = getValue(column);
		if (value instanceof String) {
			return Integer.valueOf((String) value);
		}
		return ((Number) value).intValue();
	}

	@Override
	public long getLong(int column) {
		Object value = getValue(column);
		if (value instanceof String) {
			return Long.valueOf((String) value);
		}
		return ((Number) value).longValue();
	}

	@Override
	public short getShort(int column) {
		Object value = getValue(column);
		if (value instanceof String) {
			return Short.valueOf((String) value);
		}
		return ((Number) value).shortValue();
	}

	@Override
	public String getString(int column) {
		Object value = getValue(column);
		// A null cell yields the text "null" rather than null, so isNull is the way to test for an
		// empty cell.
		return String.valueOf(value);
	}

	@Override
	public boolean isNull(int column) {
		return (getValue(column) == null);
	}
}
