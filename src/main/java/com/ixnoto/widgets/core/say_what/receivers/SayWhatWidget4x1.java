/*
 * Declares a widget receiver subclass that inherits everything from SayWhatWidget unchanged.
 */
package com.ixnoto.widgets.core.say_what.receivers;

import com.ixnoto.widgets.core.say_what.SayWhatWidget;

public class SayWhatWidget4x1 extends SayWhatWidget {}
