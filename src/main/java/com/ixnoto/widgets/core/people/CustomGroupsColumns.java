package com.ixnoto.widgets.core.people;

/**
 * Таблица кастомных групп
 */
public enum CustomGroupsColumns {
	/**
	 * Lowercase _id is used as the column name exactly as written.
	 */
	_id, // ид
	CG_NAME, // название
}
