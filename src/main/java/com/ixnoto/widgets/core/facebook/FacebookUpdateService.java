package com.ixnoto.widgets.core.facebook;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.PagedServiceBase;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.WidgetIdUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.pager.DefaultPager;
import com.ixnoto.widgets.core.base.pager.PagerWidget;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x2;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x3;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget4x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x4;
import com.ixnoto.widgets.core.facebook.receivers.FacebookWidget5x5;
import com.ixnoto.widgets.core.timeline.PostComposer;

/**
 * Service that updates the Facebook widgets and handles clicks on their
 * buttons and list items.
 */
public class FacebookUpdateService extends PagedServiceBase {
	/** Constructor. */
	public FacebookUpdateService() {
		super(FacebookUpdateService.class.getSimpleName());
	}

	/** {@inheritDoc} */
	@Override
	protected int[] getWidgetIds(final Context ctx) {
		return WidgetIdUtils.getAllWidgetIds(ctx, FacebookWidget4x2.class,
				FacebookWidget4x3.class, FacebookWidget4x4.class,
				FacebookWidget5x4.class, FacebookWidget5x5.class);
	}

	/** {@inheritDoc} */
	@Override
	protected Class getConfigureActivity() {
		return FacebookPreferencesActivity.class;
	}

	/** {@inheritDoc} */
	@Override
	protected void reloadWidgets(final Context ctx, final boolean manual,
			final int... appWidgetIds) {
		// Run our data service first.
		ctx.startService(new Intent(ctx, FacebookUpdateDataService.class)
				.setAction(Intent.ACTION_MAIN).putExtra(
						"com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", manual));

		// Data reload runs whatever the widget count. The alarm is rescheduled only on a manual
		// reload, and cancelled when no widget is left, so it never fires for nothing. The default
		// interval is 3600000 ms, one hour.
		if (appWidgetIds.length > 0) {
			if (manual) {
				// Reschedule the periodic update.
				WidgetBase.scheduleAlarm(ctx, PreferenceStore
						.getLong(ctx, 0,
								"FACEBOOK_UPDATE_INTERVAL",
								3600000L),
						PreferenceStore.getBoolean(ctx, 0,
								"FACEBOOK_UPDATE_INTERVAL_DELAY_UNTIL_AWAKE",
								true), getClass());
			}
		} else {
			// No widgets active; cancel the alarm.
			WidgetBase.cancelAlarm(ctx, getClass());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (TextUtils.equals(action,
					"com.ixnoto.widgets.core.facebook.action.ACTION_SHOW_HOME")) {
				showHome(intent);
			} else if (TextUtils.equals(action,
					"com.ixnoto.widgets.core.facebook.action.ACTION_SHOW_WALL")) {
				showWall(intent);
			} else {
				super.onHandleIntent(intent);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected RemoteViews createFrame(final Context ctx, final int widgetId,
			final ThemeProvider theme) {
		// A theme may ship its own frame layout; 0 means it does not, and the base frame is used.
		final int resId = theme.findIdentifier("layout",
				"widget_frame_facebook");

		if (resId != 0) {
			return new RemoteViews(theme.getPackageName(), resId);
		}

		return super.createFrame(ctx, widgetId, theme);
	}

	/** {@inheritDoc} */
	@Override
	protected void populateViews(final Context ctx, final int widgetId,
			final RemoteViews rv, final ThemeProvider theme) {
		// Maps the app's view ids to the ids used by the theme's layout, which may be another
		// package.
		final int headerId = theme.resolveResourceId("id",
				R.id.header_text);
		final int wallId = theme.resolveResourceId("id",
				R.id.widget_button1);
		final int homeId = theme.resolveResourceId("id",
				R.id.widget_button2);
		final int updateId = theme.resolveResourceId("id",
				R.id.widget_button4);

		// Header text.
		rv.setTextViewText(headerId, ctx.getString(R.string.facebook));

		// Compose button.
		theme.setThemedImage(rv, updateId, R.drawable.button_compose);
		rv.setViewVisibility(updateId, View.VISIBLE);

		Intent intent = new Intent(ctx, PostComposer.class);
		intent.putExtra("source", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setOnClickPendingIntent(updateId, PendingIntent.getActivity(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Facebook home.
		rv.setViewVisibility(homeId, View.VISIBLE);

		intent = new Intent(ctx, getClass());
		intent.setAction("com.ixnoto.widgets.core.facebook.action.ACTION_SHOW_HOME");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setOnClickPendingIntent(homeId, PendingIntent.getService(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Facebook wall.
		rv.setViewVisibility(wallId, View.VISIBLE);

		intent = new Intent(ctx, getClass());
		intent.setAction("com.ixnoto.widgets.core.facebook.action.ACTION_SHOW_WALL");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		rv.setOnClickPendingIntent(wallId, PendingIntent.getService(ctx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// View 0 is home and any other value is wall; the selected image marks the active button.
		if (PreferenceStore.getInt(ctx, widgetId,
				"FacebookView-%d", 0) == 0) {
			// Home view is active.
			theme.setThemedImage(rv, wallId, R.drawable.button_wall_left);
			theme.setThemedImage(rv, homeId,
					R.drawable.button_home_right_selected);
		} else {
			theme.setThemedImage(rv, wallId,
					R.drawable.button_wall_left_selected);
			theme.setThemedImage(rv, homeId, R.drawable.button_home_right);
		}

		final String iconId = theme.getString("logo_id");

		// The logo is touched only when the theme names a logo view; it is hidden when the theme
		// has no drawable or the user turned off the icon.
		if (iconId != null) {
			final int resId = theme.findIdentifier("id", iconId);

			if (resId != 0) {
				final int iconResId = theme.findIdentifier("drawable",
						"logo_facebook");

				if (iconResId != 0
						&& PreferenceStore.getBoolean(ctx, widgetId,
								"ThemeShowIcon-%d", true)) {
					rv.setImageViewResource(resId, iconResId);
					rv.setViewVisibility(resId, View.VISIBLE);
				} else {
					rv.setViewVisibility(resId, View.GONE);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleItemClick(final Intent intent,
			final int[] appWidgetIds) {
		// The intent data holds the id of the clicked list item.
		final Uri commentUri = intent
				.getData();

		// Only a click on a single widget with a plain item id is handled here. Data with the
		// "intent" scheme comes from the button intents built in populateViews, and those, like
		// empty data or several widget ids, go to the superclass.
		if (appWidgetIds != null && appWidgetIds.length == 1
				&& commentUri != null && !commentUri.equals(Uri.EMPTY)
				&& (commentUri.getScheme() == null || !commentUri.getScheme()
						.equals("intent"))) {
			boolean launchInternal = true;
			// The data string is the row _ID, bound as the selection argument below and passed to
			// the internal viewer as "ID".
			final String id = commentUri.toString();
			final FacebookApp app = FacebookApp.fromCode(PreferenceStore
					.getString(this, appWidgetIds[0],
							"FacebookIntegrateWith-%d", "0"));

			if (app.getCode() != FacebookApp.INTERNAL.getCode()) {
				// See if we can launch an external app to view the feed item by
				// retrieving some necessary information from the database.
				final ContentResolver cr = getContentResolver();
				final Cursor c = cr.query(
						FacebookContentProvider.CONTENT_URI.buildUpon()
								.appendEncodedPath("main").build(),
						new String[] { FacebookColumn.POST_ID.name(),
								FacebookColumn.FROM_ID.name(),
								FacebookColumn.LINK_URL.name() },
						FacebookColumn._ID + "=?", new String[] { id }, null);

				if (c != null && c.moveToFirst()) {
					final String postId = c.getString(0);
					final String fromId = c.getString(1);

					// A stored literal "null" counts as missing, same as null or empty; without
					// both ids the internal viewer is used.
					if (postId != null && !postId.equals("")
							&& !postId.equals("null") && fromId != null
							&& !fromId.equals("") && !fromId.equals("null")) {
						// We have all the info we need.
						try {
							// Start the Facebook app.
							final Intent update = new Intent(
									Intent.ACTION_VIEW);

							if (app.getCode() == FacebookApp.OFFICIAL_FB_FOR_ANDROID
									.getCode()) {
								// Open via standard Facebook app.
								update.setData(Uri.parse(String.format(
										"fb://post/%s?owner=%s", postId, fromId)));
							} else if (app.getCode() == FacebookApp.FRIENDCASTER_FREE
									.getCode()) {
								// Open via FriendCaster Free.
								update.setData(Uri.parse(String.format(
										"fplusfree://postdialog?id=%s", postId)));
							} else if (app.getCode() == FacebookApp.FRIENDCASTER_PRO
									.getCode()) {
								// Open via FriendCaster Pro.
								update.setData(Uri.parse(String.format(
										"fplus://postdialog?id=%s", postId)));
							} else if (app.getCode() == FacebookApp.SEESMIC
									.getCode()) {
								// Open via Seesmic.
								final String[] split = postId.split("_");

								if (split.length == 2) {
									update.setClassName("com.seesmic",
											"com.seesmic.ui.facebook.FacebookUpdate");
									update.setData(Uri.parse(String.format(
											"http://facebook.com/permalink.php?story_fbid=%s&id=%s",
											split[1], split[0])));
								} else {
									throw new IllegalArgumentException(
											"bad post id!");
								}
							} else if (app.getCode() == FacebookApp.MOBILE_WEB
									.getCode()
									|| app.getCode() == FacebookApp.FULL_WEB
											.getCode()) {
								// Open via a web browser.
								final String[] split = postId.split("_");

								if (split.length == 2) {
									// For posts with a link, use the poster's id
									// as the owner.
									final String link = c.getString(2);

									// For a post carrying a link whose owner part differs from the
									// poster, the poster's id replaces the owner, e.g. "123_456"
									// from 789 gives id=789.
									if (link != null && !link.equals("")
											&& !fromId.equals(split[0])) {
										split[0] = fromId;
									}

									update
											.putExtra(
													Browser.EXTRA_APPLICATION_ID,
													getPackageName());
									update
											.setData(Uri
													.parse(String
															.format(
																	"http://%s.facebook.com/#!/story.php?story_fbid=%s&id=%s",
																	app
																			.getCode() == FacebookApp.FULL_WEB
																			.getCode() ? "www"
																			: "m",
																	split[1],
																	split[0])));
								} else {
									throw new IllegalArgumentException(
											"Illegal post id");
								}
							} else {
								throw new IllegalArgumentException(
										"Facebook app unknown!");
							}

							update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							startActivity(update);
							launchInternal = false;
						} catch (final Exception e) {
							launchInternal = true;
						}
					}
				}

				// Closed after the try block so it runs on every path, including a thrown
				// exception or a cursor with no rows.
				if (c != null) {
					c.close();
				}
			}

			if (launchInternal) {
				// External app did not work or not selected. Open the
				// item in our own viewer.
				final Intent update = new Intent(getApplicationContext(),
						PostViewer.class);
				update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				update.putExtra("ID", id);
				startActivity(update);
			}
		} else {
			super.handleItemClick(intent, appWidgetIds);
		}
	}

	/**
	 * Launches the selected app or, if none, the chosen Facebook client.
	 * 
	 * @param ctx
	 *            The context.
	 * @param appWidgetId
	 *            Unique ID of the app widget whose click was passed to us.
	 * @return Always <code>true</code>.
	 */
	@Override
	protected boolean launchSelectedApp(final Context ctx,
			final int appWidgetId) {
		// 1. See if there's a selected app.
		if (!super.launchSelectedApp(ctx, appWidgetId)) {
			// 2. No, we need to launch Facebook.
			final int view = PreferenceStore.getInt(ctx, appWidgetId,
					"FacebookView-%d", 0);
			// View 0 opens the stream or newsfeed, any other value the profile or wall; the web
			// and class-name clients ignore it.
			final Intent facebookBroadcast = new Intent(Intent.ACTION_VIEW);
			facebookBroadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			final FacebookApp app = FacebookApp.fromCode(PreferenceStore
					.getString(this, appWidgetId,
							"FacebookIntegrateWith-%d", "0"));

			if (app.getCode() == FacebookApp.FRIENDCASTER_FREE.getCode()) {
				// Launch FriendCaster Free.
				if (view == 0) {
					facebookBroadcast.setData(Uri
							.parse("fplusfree://stream"));
				} else {
					facebookBroadcast.setData(Uri
							.parse("fplusfree://profile?id=me"));
				}
			} else if (app.getCode() == FacebookApp.FRIENDCASTER_PRO.getCode()) {
				// Launch FriendCaster Pro.
				if (view == 0) {
					facebookBroadcast.setData(Uri.parse("fplus://stream"));
				} else {
					facebookBroadcast
							.setData(Uri.parse("fplus://profile?id=me"));
				}
			} else if (app.getCode() == FacebookApp.SEESMIC.getCode()) {
				// Launch Seesmic.
				facebookBroadcast.setClassName("com.seesmic",
						"com.seesmic.ui.facebook.FacebookUpdate");
				facebookBroadcast
						.setData(Uri
								.parse("http://facebook.com/home.php?sk=live"));
			} else if (app.getCode() == FacebookApp.MOBILE_WEB.getCode()) {
				// Launch mobile browser on facebook.com.
				facebookBroadcast
						.setData(Uri
								.parse("http://m.facebook.com/home.php?sk=live"));
				facebookBroadcast.putExtra(Browser.EXTRA_APPLICATION_ID,
						getPackageName());
			} else if (app.getCode() == FacebookApp.FULL_WEB.getCode()) {
				// Launch desktop browser on facebook.com.
				facebookBroadcast
						.setData(Uri
								.parse("http://www.facebook.com/home.php?sk=live"));
				facebookBroadcast.putExtra(Browser.EXTRA_APPLICATION_ID,
						getPackageName());
			} else {
				// Use official Facebook app for Android.
				if (view == 0) {
					// The newsfeed.
					facebookBroadcast.setData(Uri.parse("facebook:/newsfeed"));
				} else {
					// The wall.
					facebookBroadcast.setData(Uri.parse("facebook:/wall"));
				}
			}

			try {
				// 3. Launch.
				ctx.startActivity(facebookBroadcast);
			} catch (final Exception e) {
				// The fallback reuses the same intent, flags and any class name already set,
				// changing only the data; a second failure is only logged.
				try {
					// If our method of launching Facebook didn't work, we try
					// a final launch and at least attempt to display something.
					facebookBroadcast.setData(Uri.parse("http://www.facebook.com"));
					facebookBroadcast.putExtra(Browser.EXTRA_APPLICATION_ID,
							getPackageName());
					ctx.startActivity(facebookBroadcast);
				} catch (final Exception e2) {
					Log.e(FacebookUpdateService.class.getSimpleName(), e
							.getMessage());
				}
			}
		}

		// The click counts as handled even when every launch attempt failed.
		return true;
	}

	/**
	 * Switches the app widget to the home view and refreshes it.
	 * 
	 * @param intent
	 *            The activation intent.
	 */
	private void showHome(final Intent intent) {
		final Context ctx = getApplicationContext();
		final int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		// Default -1 means a widget with no stored view always gets 0 written and a refresh;
		// populateViews reads the same key with default 0, so it already shows home.
		if (PreferenceStore.getInt(ctx, appWidgetId,
				"FacebookView-%d", -1) != 0) {
			// The user selected a different view. Update preferences and
			// trigger data reload.
			PreferenceStore.putInt(ctx, appWidgetId,
					"FacebookView-%d", 0);
			PreferenceStore.commit();
			// Trigger reload.
			refreshWidgets(ctx, false, appWidgetId);
		}
	}

	/**
	 * Switches the app widget to the wall view and refreshes it.
	 * 
	 * @param intent
	 *            The activation intent.
	 */
	private void showWall(final Intent intent) {
		final Context ctx = getApplicationContext();
		final int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		// Same rule as showHome with view 1; an unchanged view skips the write and refresh.
		if (PreferenceStore.getInt(ctx, appWidgetId,
				"FacebookView-%d", -1) != 1) {
			// The user selected a different view. Update preferences and
			// trigger data reload.
			PreferenceStore.putInt(ctx, appWidgetId,
					"FacebookView-%d", 1);
			PreferenceStore.commit();
			// Trigger reload.
			refreshWidgets(ctx, false, appWidgetId);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected PagerWidget getPageController(final Context ctx,
			final int appWidgetId) {
		// Pagers are cached per widget id, so later calls reuse the same DefaultPager.
		PagerWidget pageController = PagerWidget.getPager(ctx, appWidgetId);

		if (pageController == null) {
			// Use the default pager.
			pageController = new DefaultPager(ctx, appWidgetId);
			PagerWidget.putPager(appWidgetId, pageController);
		}

		return pageController;
	}

	/** {@inheritDoc} */
	@Override
	protected Uri getDataUri(final Context ctx, final int appWidgetId) {
		return FacebookWidget.getContentUri(ctx,
				appWidgetId);
	}

	/** {@inheritDoc} */
	@Override
	protected Intent getListIntent(final Context ctx, final int appWidgetId) {
		return FacebookWidget.buildUpdateIntent(ctx,
				appWidgetId);
	}

	/** {@inheritDoc} */
	@Override
	protected Intent getRefreshIntent(final Context ctx, final int appWidgetId) {
		return FacebookWidget.buildConfigIntent(ctx,
				appWidgetId);
	}
}
