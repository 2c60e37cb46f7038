/*
 * Defines the three source modes as plain ints: 0 posts to both services, 1 to Facebook only and 2
 * to Twitter only, and they index SOURCE_ICONS in that order. nextSource steps through them, and
 * the two predicates tell which services a mode includes.
 */
package com.ixnoto.widgets.core.say_what;

import android.content.Context;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.ProVersionChecker;

public class SocialSources {

    public static final int SOURCE_FACEBOOK = 1;

    public static final int[] SOURCE_ICONS = {
        R.drawable.saywhat_ft,
        R.drawable.saywhat_f,
        R.drawable.saywhat_t
    };

    public static int nextSource(Context context, int curentMode) {
        curentMode++;
        // Example: after 2 comes 0 for the pro version and 1 otherwise, so without pro the modes
        // only alternate between 1 and 2.
        if (curentMode > 2) {
            return (ProVersionChecker.isProVersion(context)) ? 0 : 1;
        }
        return curentMode;
    }

    public static boolean isTwitterSource(int sourceMode) {
        return (sourceMode == 2 || sourceMode == 0);
    }

    public static boolean isFacebookSource(int sourceMode) {
        return (sourceMode == 1 || sourceMode == 0);
    }

}
