/*
 * An empty subclass whose behavior is entirely TimelineWidget's, with nothing added.
 */
package com.ixnoto.widgets.core.timeline.receivers;

import com.ixnoto.widgets.core.timeline.TimelineWidget;

public class TimelineWidget4x4 extends TimelineWidget {

}
