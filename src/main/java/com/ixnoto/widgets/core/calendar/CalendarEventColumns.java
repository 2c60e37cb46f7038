/*
 * Names the columns of a calendar event row, from ids and times to display and click fields.
 */
package com.ixnoto.widgets.core.calendar;

public enum CalendarEventColumns
{

    _id,
    event_id,
    calendar_id,
    color,
    color_mark,
    begin,
    end,
    allDay,
    header,
    text,
    text2,
    clickAction,
    background,
    LIST_SEPARATOR_URI
}
