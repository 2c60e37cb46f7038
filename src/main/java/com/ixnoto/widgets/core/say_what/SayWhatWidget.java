/*
 * Widget provider that hands each update to SayWhatService as an ACTION_REFRESH carrying the ids
 * under PARAM_WIDGET_LIST, so the drawing runs on the service's worker thread.
 */
package com.ixnoto.widgets.core.say_what;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class SayWhatWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null) {
            context.startService(new Intent(context, SayWhatService.class)
                    .setAction(SayWhatService.ACTION_REFRESH)
                    .putExtra(SayWhatService.PARAM_WIDGET_LIST, appWidgetIds));
        }
    }

}
