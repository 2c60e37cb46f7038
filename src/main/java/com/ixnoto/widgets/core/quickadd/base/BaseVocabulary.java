/*
 * Holds one language's word tables as maps and sparse arrays keyed by enum constants or ints. The
 * constructor runs the eleven init hooks of the first field group, each empty here, so a subclass
 * fills its slots by overriding them. The ten hooks of the second group are not called from this
 * class.
 */
package com.ixnoto.widgets.core.quickadd.base;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Word lists of one language. Vocabulary (English) and HebrewPatterns (Hebrew) fill the same slots
 * under their own names: ordinals/shortcuts, monthsShort/emptyNames, monthsLong/monthNames,
 * repeatWords/recurrenceNames, unitsShort/otherNames, unitsLong/pluralUnitNames,
 * unitsSingular/singularUnitNames, nowWords/timeWords, weekdaysShort/ordinalLetters and
 * weekdaysLong/weekdayNames. dayShortcuts is shared.
 */
public abstract class BaseVocabulary {

	/**
	 * The only public table; every other slot is protected and read through subclasses.
	 */
	public Map<DayShortcut, String> dayShortcuts;

	protected Map<Ordinal, String> ordinals;
	protected SparseArray<String> monthsShort;
	protected SparseArray<String> monthsLong;
	protected Map<Frequency, String> repeatWords;
	protected SparseArray<String> unitsShort;
	protected SparseArray<String> unitsLong;
	protected HashMap<Integer, String> unitsSingular;
	protected Map<TimeOfDay, String> nowWords;
	protected SparseArray<String> weekdaysShort;
	protected SparseArray<String> weekdaysLong;

	/**
	 * Nothing here fills this group; it stays null until a subclass assigns it or calls its hooks
	 * itself.
	 */
	protected HashMap<String, Integer> shortcuts;
	protected SparseArray<String> emptyNames;
	protected SparseArray<String> monthNames;
	protected Map<Frequency, String> recurrenceNames;
	protected SparseArray<String> otherNames;
	protected SparseArray<String> pluralUnitNames;
	protected HashMap<Integer, String> singularUnitNames;
	protected Map<TimeOfDay, String> timeWords;
	protected SparseArray<String> ordinalLetters;
	protected SparseArray<String> weekdayNames;

	/**
	 * Fills the English slots. HebrewPatterns fills its own from its constructor.
	 */
	public BaseVocabulary() {
		// The hooks run inside the superclass constructor, before a subclass's field initializers
		// and constructor body, so an override must not rely on the subclass's own fields; a field
		// initializer there would also overwrite what the override set.
		initOrdinals();
		initDayShortcuts();
		initMonthsShort();
		initMonthsLong();
		initRepeatWords();
		initUnitsShort();
		initUnitsLong();
		initUnitsSingular();
		initNowWords();
		initWeekdaysShort();
		initWeekdaysLong();
	}

	public void initOrdinals() {
	}

	public void initDayShortcuts() {
	}

	public void initMonthsShort() {
	}

	public void initMonthsLong() {
	}

	public void initRepeatWords() {
	}

	public void initUnitsShort() {
	}

	public void initUnitsLong() {
	}

	public void initUnitsSingular() {
	}

	public void initNowWords() {
	}

	public void initWeekdaysShort() {
	}

	public void initWeekdaysLong() {
	}

	/**
	 * Not called from the constructor; a subclass that uses this group must call these hooks
	 * itself.
	 */
	public void initShortcuts() {
	}

	public void initEmptyNames() {
	}

	public void initMonthNames() {
	}

	public void initRecurrenceNames() {
	}

	public void initOtherNames() {
	}

	public void initUnitNames() {
	}

	public void initSingularUnitNames() {
	}

	public void initTimeWords() {
	}

	public void initOrdinalLetters() {
	}

	public void initWeekdayNames() {
	}
}
