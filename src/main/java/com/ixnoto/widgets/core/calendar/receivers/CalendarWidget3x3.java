/*
 * Declares a widget size variant that inherits all behavior from CalendarWidget.
 */
package com.ixnoto.widgets.core.calendar.receivers;

import com.ixnoto.widgets.core.calendar.CalendarWidget;

public class CalendarWidget3x3 extends CalendarWidget
{
}
