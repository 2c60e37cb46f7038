/*
 * Adds nothing to PeopleWidget; all its behavior is inherited.
 */
package com.ixnoto.widgets.core.people.receivers;

import com.ixnoto.widgets.core.people.PeopleWidget;

public class PeopleWidget5x4 extends PeopleWidget {
}
