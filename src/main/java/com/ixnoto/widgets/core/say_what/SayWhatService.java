/*
 * Background worker that redraws the home-screen widgets and advances their social source.
 * onHandleIntent treats ACTION_SOCIAL_SERVICES_SWITCH as cycling each given widget's stored source
 * and then redrawing, and ACTION_REFRESH as redrawing only. Each redraw builds RemoteViews whose
 * source icon sends the switch action back to this service and whose frame opens SayWhatActivity
 * for that widget. getResourceProvider is shared with SayWhatActivity so both borrow the search
 * app's drawables.
 */
package com.ixnoto.widgets.core.say_what;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.drawable.ThemeProviderInternal;
import com.ixnoto.widgets.core.base.drawable.ThemeProviderLegacy;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.say_what.receivers.SayWhatWidget4x1;

public class SayWhatService extends IntentService {

    public static final String SAY_WHAT_PACKAGE_NAME = "com.ixnoto.widgets.core";

    private static final String INTERNAL_PACKAGE_NAME = "0";

    public static final String PARAM_WIDGET_LIST = "appWidgetIds";

    public static final String ACTION_REFRESH = SAY_WHAT_PACKAGE_NAME + ".saywhat.action.ACTION_REFRESH";
    public static final String ACTION_SOCIAL_SERVICES_SWITCH = SAY_WHAT_PACKAGE_NAME + ".saywhat.action.ACTION_SOCIAL_SERVICES_SWITCH";

    public static final String GOOGLE_SEARCH = "com.google.android.googlequicksearchbox";

    public SayWhatService() {
        super("SayWhatService");
    }

    /**
     * Returns a provider over this app's resources when packageName is its own, one over the other
     * package's resources when they can be loaded, and null when they can't; callers fall back to
     * their own package on null.
     */
    public static ThemeProvider getResourceProvider(Context ctx, String packageName) {
        ThemeProvider provider = null;

        if (packageName.equals(ctx.getPackageName())) {
            provider = new ThemeProviderInternal(ctx, INTERNAL_PACKAGE_NAME, null);
        } else {
            Resources res = ThemeFactory.getThemeResources(ctx, packageName);
            if (res != null) {
                provider = new ThemeProviderLegacy(ctx, packageName, res);
            }
        }
        return provider;
    }

    private void cycleSocialSources(Context context, int[] widgetIds) {
        // May be null (no id extra): nothing is cycled, and refreshWidgets redraws every instance.
        if (widgetIds != null)
        for (int appWidgetId : widgetIds) {
            PreferenceStore.putInt(context, appWidgetId, SayWhatActivity.PREFERENCE_SOCIAL_SOURCE,
                    SocialSources.nextSource(getApplicationContext(),
                            PreferenceStore.getInt(context, appWidgetId, SayWhatActivity.PREFERENCE_SOCIAL_SOURCE,
                                    SocialSources.SOURCE_FACEBOOK)));
            PreferenceStore.commit();
        }
        refreshWidgets(context, widgetIds);
    }

    private void refreshWidgets(Context context, int... widgetIds) {
        if (widgetIds == null) {
            widgetIds = WidgetIdUtils.getAllWidgetIds(context, SayWhatWidget4x1.class);
        }

        if (widgetIds != null) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int appWidgetId : widgetIds) {

                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.say_what_layout);

                Intent intent = new Intent(context, SayWhatService.class);
                intent.setAction(ACTION_SOCIAL_SERVICES_SWITCH);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Using the intent as its own data URI makes each widget's intent distinct, so
                // PendingIntents that share request code 0 aren't merged and FLAG_UPDATE_CURRENT
                // can't overwrite another widget's extras.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                view.setOnClickPendingIntent(R.id.social_services, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Reads the same per-widget key that SayWhatActivity writes, so the widget and the
                // compose window show the same icon.
                int sourceMode = PreferenceStore.getInt(context, appWidgetId, SayWhatActivity.PREFERENCE_SOCIAL_SOURCE, SocialSources.SOURCE_FACEBOOK);
                view.setImageViewResource(R.id.social_services, SocialSources.SOURCE_ICONS[sourceMode]);

                Intent saywhat = new Intent(context, SayWhatActivity.class);
                saywhat.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                saywhat.setData(Uri.parse(saywhat.toUri(Intent.URI_INTENT_SCHEME)));
                view.setOnClickPendingIntent(R.id.say_what_entire_frame, PendingIntent.getActivity(context, 0, saywhat, PendingIntent.FLAG_UPDATE_CURRENT));

                ThemeProvider tp = getResourceProvider(context, GOOGLE_SEARCH);
                if (tp == null) {
                    tp = getResourceProvider(context, context.getPackageName());
                }

                // Themed from the search app when it is available, otherwise from this app's own
                // drawables.
                tp.setThemedImage(view, R.id.saywhat_background, R.drawable.search_floater);
                tp.setThemedImage(view, R.id.saywhat_text_background, R.drawable.textfield_search_empty_default);

                appWidgetManager.updateAppWidget(appWidgetId, view);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an action, does nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (action != null) {
            final Context appContext = getApplicationContext();
            // WidgetIdUtils reads the ids from the extras; SayWhatActivity sends
            // EXTRA_APPWIDGET_ID and SayWhatWidget sends PARAM_WIDGET_LIST. A null result makes
            // either handler redraw every widget.
            final int widgetIds[] = WidgetIdUtils.getWidgetIdsFromBundle(this, intent.getExtras());
            if (ACTION_SOCIAL_SERVICES_SWITCH.equals(action)) {
                cycleSocialSources(appContext, widgetIds);
            } else if (ACTION_REFRESH.equals(action)) {
                refreshWidgets(appContext, widgetIds);
            }
        }
    }

}
