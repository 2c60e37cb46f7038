package com.ixnoto.widgets.core.people;

/**
 * Таблица пересечений контактов и кастомных групп
 */
public enum CustomGroupMembersColumns {
	/**
	 * Constant names are used verbatim as columns of custom_groups_members.
	 */
	_id, // ид
	CGM_ORDER, // номер в списке в кастомной группе
	CGM_CG_ID, // внеший ключ на кастомную группу
	CGM_LOOKUP_KEY, // внешний ключ на контакт
	
}
