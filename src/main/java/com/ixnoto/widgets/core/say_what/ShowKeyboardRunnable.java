/*
 * Posted with a delay by SayWhatActivity.onStart, it opens the soft keyboard on the activity's
 * postText, but only while the hardware keyboard is hidden; otherwise it does nothing.
 */
package com.ixnoto.widgets.core.say_what;

import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {

    final SayWhatActivity activity;

    ShowKeyboardRunnable(SayWhatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            mgr.showSoftInput(activity.postText, 0);
        }
    }

}
