/*
 * Runs the people widgets on top of PagedServiceBase, handling their frame, header, edit button,
 * item clicks, pagers and reload scheduling. Clicking an item dials, opens messaging or shows a
 * QuickContact, depending on the item URI's scheme. reloadWidgets hands data loading to
 * PeopleUpdateDataService. When that finishes, it sends a REFRESH back here to redraw. The edit
 * toggle is a PendingIntent aimed at this service. onHandleIntent catches its action, stores the
 * flag per widget and redraws that widget, and passes every other action to the base class.
 */
package com.ixnoto.widgets.core.people;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.CursorPagerWidget;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget2x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget3x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x3;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget4x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x4;
import com.ixnoto.widgets.core.people.receivers.PeopleWidget5x5;

/**
 * PeopleUpdateService is an {@link PagedServiceBase} that implements the various actions supported
 * by PeopleWidget.
 *
 * It provides implementations to adapt the basic layout to a People-specific one, which includes
 * an edit button. It also handles view clicks, populating the necessary attributes to trigger
 * a QuickContact popup, a phone call or a sms/mms session.
 */
public class PeopleUpdateService extends PagedServiceBase {
    public PeopleUpdateService() {
        super("PeopleUpdateService");
    }

    @Override
    protected RemoteViews createFrame(Context context, int appWidgetId, ThemeProvider themeProvider) {
	    // Check if theme has defined its own layout
	    int layoutId=themeProvider.findIdentifier("layout", "widget_frame_people");
	    if (layoutId!=0) {
		    return new RemoteViews(themeProvider.getPackageName(), layoutId);
	    } else {
		    return super.createFrame(context, appWidgetId, themeProvider);
	    }
    }

	@Override
	protected void populateViews(Context context, int appWidgetId, RemoteViews mainView, ThemeProvider themeProvider) {
		// Group names stored with a "[Custom] " prefix are shown without it, so "[Custom] Family"
		// is displayed as "Family".
		String groupName=PreferenceStore.getString(context, appWidgetId, "PeopleGroupName-%d", context.getString(R.string.people_allcontacts));
		if (groupName.startsWith("[Custom] ")) {
			groupName=groupName.substring("[Custom] ".length());
		}



		int headerText = themeProvider.resolveResourceId("id", R.id.header_text);
		int editButton = themeProvider.resolveResourceId("id", R.id.widget_button4);

		if (headerText!=0) mainView.setTextViewText(headerText, groupName);

		boolean editModeOn = PreferenceStore.getBoolean(context, appWidgetId, "PeopleEditModeOn-%d", false);

		// The intent carries the inverse of the current edit mode, so each click flips it. The
		// intent's own URI form is set as its data. Intents that differ only in extras count as
		// equal for PendingIntent matching, so without this, every widget would share one
		// PendingIntent under request code 0 and FLAG_UPDATE_CURRENT would overwrite the widget
		// id.
		Intent buttonIntent = new Intent(context, getClass());
		buttonIntent.setAction("com.ixnoto.widgets.core.people.action.ACTION_EDIT_MODE");
		buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		buttonIntent.putExtra("PeopleEditModeOn-%d", !editModeOn);
		Uri data = Uri.parse(buttonIntent.toUri(Intent.URI_INTENT_SCHEME));
		buttonIntent.setData(data);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mainView.setOnClickPendingIntent(editButton, pendingIntent);
		// While edit mode is on, the button shows a save image, and otherwise an edit image. The
		// button is always made visible.
		if (editModeOn) {
			themeProvider.setThemedImage(mainView, editButton, R.drawable.button_save);
		} else {
			themeProvider.setThemedImage(mainView, editButton, R.drawable.button_edit);
		}
		mainView.setViewVisibility(editButton, View.VISIBLE);
		String logoIdName = themeProvider.getString("logo_id");
		if (logoIdName!=null) {
			int logoViewId = themeProvider.findIdentifier("id", logoIdName);
			if (logoViewId != 0) {
				// The logo is shown only when the theme names a logo view, that view id exists,
				// the theme has a "logo_people" drawable and the ThemeShowIcon preference is true.
				// Otherwise the view is hidden.
				int themeIconId = themeProvider.findIdentifier("drawable", "logo_people");
				if (themeIconId != 0 && PreferenceStore.getBoolean(context, appWidgetId, "ThemeShowIcon-%d", true)) {
					mainView.setImageViewResource(logoViewId, themeIconId);
					mainView.setViewVisibility(logoViewId, View.VISIBLE);
				} else {
					mainView.setViewVisibility(logoViewId, View.GONE);
				}
			}
		}
	}

    @Override
    protected void handleItemClick(Intent intent, int[] appWidgetIds) {
		// A null or empty data URI does nothing.
		Uri itemUri=intent.getData();
		if (itemUri != null && !itemUri.equals(Uri.EMPTY)) {
			Rect sourceBounds;
			Context context=getApplicationContext();
			int mode=ContactsContract.QuickContact.MODE_MEDIUM;
			// Item URIs starting with "sms:" open a messaging view and "tel:" or "sip:" places a call.
			// Anything else is treated as a contact URI for QuickContact.
			if (itemUri.toString().startsWith("sms:")) {
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, itemUri);
				smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(smsIntent);
				} catch (ActivityNotFoundException ignored) {
				} catch (SecurityException ignored) {
				}
			} else if (itemUri.toString().startsWith("tel:") || itemUri.toString().startsWith("sip:")) {
				// A missing activity or a denied permission is swallowed, and the click has no
				// effect.
				Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, itemUri);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(callIntent);
				} catch (ActivityNotFoundException ignored) {
				} catch (SecurityException ignored) {
				}
			} else {
				// Prefer the item bounds passed as extra, else the intent's source bounds
				if (intent.hasExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS")) {
					sourceBounds = intent.getParcelableExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS");
				} else {
					sourceBounds = intent.getSourceBounds();
				}
				// Without bounds, a zero-width rect at y = 250 is used, and MODE_LARGE is chosen
				// in place of MODE_MEDIUM.
				if (sourceBounds==null) {
					// If we don't have source bounds then we need to change the mode for the QuickContact to display
					sourceBounds=new Rect(0,250,0,250);
					mode=ContactsContract.QuickContact.MODE_LARGE;
				}

				try {
					// If QuickContact throws, the contact URI is opened with ACTION_VIEW instead.
					// Failures from that are ignored as well.
					ContactsContract.QuickContact.showQuickContact(context, sourceBounds, itemUri, mode, null);
				} catch (Exception e) {
					Log.e(PeopleUpdateService.class.getSimpleName(), e.getMessage());
					// Just open the contact details then...
					Intent viewContact = new Intent(android.content.Intent.ACTION_VIEW, itemUri);
					viewContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(viewContact);
					} catch (ActivityNotFoundException ignored) {
					} catch (SecurityException ignored) {
					}
				}
			}
		}

	}

	@Override
	protected boolean launchSelectedApp(Context context, int appWidgetId) {
		// Falls back to the contacts list only when the base class launches nothing. The method
		// returns true in both cases.
		if (!super.launchSelectedApp(context, appWidgetId)) {
			// Means no app to launch displayed, launch the contacts list
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("content://contacts/people/"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e(PeopleUpdateService.class.getSimpleName(), e.getMessage());
			}
		}
		return true;
	}

    @Override
    protected int[] getWidgetIds(Context context) {
        // Collects widget ids from all six people widget sizes. A size that is missing here would
        // get no reloads, alarms or edit-mode fallback.
        return WidgetIdUtils.getAllWidgetIds(context,
                PeopleWidget2x4.class,
                PeopleWidget4x3.class,
                PeopleWidget4x4.class,
                PeopleWidget3x3.class,
                PeopleWidget5x4.class,
                PeopleWidget5x5.class);
    }

	@Override
	protected Class getConfigureActivity() {
		return PeoplePreferencesActivity.class;
	}

	@Override
	protected void reloadWidgets(Context context, boolean userInitiated, int... appWidgetIds) {
		// Handle snapshot refresh in separate service
		Intent intent = new Intent(context, PeopleUpdateDataService.class)
				.setAction("android.intent.action.MAIN").putExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", userInitiated);
		context.startService(intent);

		// Only a manual reload reschedules the alarm, using the stored interval (half a day by
		// default) and the delay-until-awake flag from preferences under widget id 0. With no
		// widgets left, the alarm is cancelled.
		if (appWidgetIds.length>0) {
			if (userInitiated) {
				WidgetBase.scheduleAlarm(context, PreferenceStore.getLong(context, 0, "PEOPLE_UPDATE_INTERVAL", AlarmManager.INTERVAL_HALF_DAY), PreferenceStore.getBoolean(context, 0, "PEOPLE_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE", true),
						getClass());
			}
		} else {
			WidgetBase.cancelAlarm(context, getClass());
		}
	}

	@Override
	protected PagerWidget getPageController(Context context, int appWidgetId) {
		PagerWidget controller=PagerWidget.getPager(context, appWidgetId);

		// Display style 0 needs a CursorPagerWidget and any other style needs a DefaultPager. A
		// cached pager of the wrong type is removed and replaced, so changing the style takes
		// effect on the next update.
		if (PeopleWidget.getDisplayStyle(context, appWidgetId) == 0) {
			if (!(controller instanceof CursorPagerWidget)) {
				PagerWidget.removePager(appWidgetId);
				controller = null;
			}
			if (controller == null) {
				controller=new CursorPagerWidget(context, appWidgetId);
				PagerWidget.putPager(appWidgetId, controller);
			}
		} else {
			if (!(controller instanceof DefaultPager)) {
				PagerWidget.removePager(appWidgetId);
				controller = null;
			}
			if (controller == null) {
				controller=new DefaultPager(context, appWidgetId);
				PagerWidget.putPager(appWidgetId, controller);
			}
		}
		return controller;
	}

	@Override
	protected Uri getDataUri(Context context, int appWidgetId) {
		return PeopleWidget.getContentUri(context, appWidgetId);
	}

	@Override
	protected Intent getListIntent(Context context, int appWidgetId) {
		return PeopleWidget.createUpdateIntent(context, appWidgetId);
	}

	@Override
	protected Intent getRefreshIntent(Context context, int appWidgetId) {
		return PeopleWidget.createIntentForUri(context, appWidgetId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			if (TextUtils.equals("com.ixnoto.widgets.core.people.action.ACTION_EDIT_MODE", intent.getAction())) {
				Context context=getApplicationContext();
				// Ids are read from the intent's extras. A null result falls back to every people
				// widget.
				int appWidgetIds[]=WidgetIdUtils.getWidgetIdsFromBundle(context, intent.getExtras());

				// If no widgets found, apply to all PeopleWidgets instead
				if (appWidgetIds == null) {
					appWidgetIds = getWidgetIds(context);
				}
				// The edit flag is stored only when exactly one widget is targeted. With zero or
				// several ids, nothing changes and no redraw happens.
				if (appWidgetIds.length == 1) {
					int appWidgetId=appWidgetIds[0];

					// Stores the inverted flag that populateViews put in the intent. A missing
					// extra turns edit mode off. commit persists it before updateWidget redraws
					// the widget.
					PreferenceStore.putBoolean(context,
							appWidgetId,
							"PeopleEditModeOn-%d", intent.getBooleanExtra("PeopleEditModeOn-%d", false));
					PreferenceStore.commit();
					updateWidget(context, appWidgetId, true);
				}
			} else {
				super.onHandleIntent(intent);
			}
		}
	}

}
