/*
 * Serves the people widget's rows and supporting data through one content provider backed by a
 * database whose helper is built here. query routes by URI: system_groups reads contact groups
 * from the platform contacts provider with a default projection, filter and order; a numeric last
 * segment is a widget id and goes to buildPeopleCursor; the internal table names go straight to
 * the base query. buildPeopleCursor reads that widget's theme and stored preferences, fills the
 * placeholders in PEOPLE_PROJECTION, builds the filter, order and joins, and queries the base
 * provider. openAssetFile hands out file descriptors for contacts URIs carried as the last path
 * segment.
 */
package com.ixnoto.widgets.core.people;

import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;
import android.view.View;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.DatabaseContentProvider;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PeopleContentProvider extends DatabaseContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixnoto.widgets.core.people.provider");

	@Override
	public void clearCache() {
		super.clearCache();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Drop and recreate the contacts cache and actions tables to reset the database
		databaseHelper.onDowngrade(db, db.getVersion(), db.getVersion());
	}

	/**
	 * Match codes; the several internal table paths share one code because they are all served
	 * unchanged by the base query.
	 */
	private static final int DEVICE_SOURCE_TYPE = 0;
	private static final int INTERNAL_TABLE_TYPE = 1;
	private static final int SYSTEM_GROUPS = 2;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "system_groups", SYSTEM_GROUPS);
		// '#' matches any numeric segment, so a URI ending in 5 is treated as the row list of
		// widget 5.
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "#", DEVICE_SOURCE_TYPE);
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "main", INTERNAL_TABLE_TYPE);
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "actions", INTERNAL_TABLE_TYPE);
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "custom_groups", INTERNAL_TABLE_TYPE);
		URI_MATCHER.addURI("com.ixnoto.widgets.core.people.provider", "custom_groups_members", INTERNAL_TABLE_TYPE);
	}

	@Override
	protected SQLiteOpenHelper createDatabaseHelper() {
		// The database file name comes from getContentName, giving people.db.
		return new PeopleDatabaseHelper(this, getContext(), getContentName() + ".db", null, 16);
	}

	@Override
	protected String getContentName() {
		return "people";
	}

	/**
	 * Used for system_groups when the caller gives no projection; SUMMARY_COUNT is available
	 * because that query goes to the groups summary URI.
	 */
	public static final String[] DEFAULT_GROUP_PROJECTION = new String[] { Groups._ID, Groups.TITLE, Groups.GROUP_VISIBLE, Groups.DELETED, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID, Groups.SUMMARY_COUNT };
	/**
	 * Column order must match the ContactsColumns ordinals: buildPeopleCursor replaces entries by
	 * ordinal and the hidden placeholder row fills values by position, 17 columns from 0 to 16.
	 * The {EDIT_ON} and {DEF_ICON} tokens and the NULL literals are swapped per widget before the
	 * query. Rows with no matching actions row get action type -1. Label visibility is 0
	 * (View.VISIBLE) when the contact has no photo and 8 (View.GONE) when it has one.
	 */
	public static final String[] PEOPLE_PROJECTION = new String[] { //
		"main." + ContactsColumns._ID.toString(), //
		"main." + ContactsColumns.LOOKUP_KEY.toString(), //
		"main." + ContactsColumns.LOOKUP_URI.toString(), //
		"main." + ContactsColumns.DISPLAY_NAME.toString(), //
		"main." + ContactsColumns.HAS_PHONE.toString(), //
		"main." + ContactsColumns.PHONE_NUMBER.toString(), //
		"main." + ContactsColumns.NUM_CONTACTED.toString(), //
		"main." + ContactsColumns.CALL_LOG_COUNT.toString(), //
		"main." + ContactsColumns.PHOTO_URI.toString(), //
		"main." + ContactsColumns.IN_VISIBLE_GROUP.toString(), //
		"main." + ContactsColumns.STARRED.toString(), //
		// Action type
		"ifnull(actions." + ActionsColumns.ACTIONS_ACTION_TYPE.name() + ", -1) AS " + ContactsColumns.ACTION_TYPE.name(), //
		// Action type image
		"CASE ifnull(actions." + ActionsColumns.ACTIONS_ACTION_TYPE.name() + ", -1) " //
				+ "WHEN 0 " //
				+ "THEN CASE WHEN {EDIT_ON}=1 THEN 2130837678 ELSE 0 END " //
				+ "WHEN 1 THEN 2130837679 " //
				+ "WHEN 2 THEN 2130837680 " //
				+ "WHEN 3 THEN 2130837681 " //
				+ "ELSE {DEF_ICON} END " //
				+ "AS " + ContactsColumns.ACTION_TYPE_IMAGE.name(), //
		// Background
		"NULL as " + ContactsColumns.BACKGROUND_URI.name(), //
		// Separator
		"NULL as " + ContactsColumns.LIST_SEPARATOR_URI.name(), //
		// Label background
		"NULL as " + ContactsColumns.DISPLAY_NAME_BACKGROUND.name(), //
		// Label visibility
		"CASE ifnull(main." + ContactsColumns.PHOTO_URI.toString() + ", '') " //
				+ "WHEN '' THEN 0 " //
				+ "ELSE 8 END " //
				+ "AS " + ContactsColumns.DISPLAY_NAME_VISIBILITY.name(), };

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// A URI with no path segments has nothing to open and returns null.
		if (uri.getLastPathSegment() == null)
			return null;

		// Segments starting with 'restricted_' are served by the base provider; any other last
		// segment is read as a whole encoded URI.
		if (uri.getLastPathSegment().startsWith("restricted_"))
			return super.openAssetFile(uri, mode);
		else {
			String encodedUri = uri.getLastPathSegment();
			Uri targetUri = Uri.parse(encodedUri);
			// Only content URIs of the platform contacts authority are opened; anything else
			// returns null instead of being forwarded.
			if (!"content".equals(targetUri.getScheme()) || !ContactsContract.AUTHORITY.equals(targetUri.getAuthority()))
				return null;
			try {
				// Opened read-only whatever mode was requested; any failure is logged and turned
				// into null.
				return getContext().getContentResolver().openAssetFileDescriptor(targetUri, "r");
			} catch (Exception ex) {
				Log.e("PeopleContentProvider", ex.getMessage());
				return null;
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Context context = getContext();
		Cursor result = null;
		// A URI matching none of the cases returns null.
		switch (URI_MATCHER.match(uri)) {
		case SYSTEM_GROUPS:
			// Caller values win; each default applies only to an argument left null.
			if (projection == null)
				projection = DEFAULT_GROUP_PROJECTION;
			if (selection == null) {
				// The default filter keeps groups with an id, with a title or system id, and not
				// marked deleted.
				selection = "(_id is not null) "//
						+ "and (title is not null or system_id is not null) "//
						+ "and (deleted = 0)";
			}
			if (sortOrder == null)
				sortOrder = String.format("%s COLLATE LOCALIZED ASC", Groups.ACCOUNT_NAME);

			// This cursor comes from the platform contacts provider, not from this provider's
			// database.
			result = context.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, selection, selectionArgs, sortOrder);
			break;
		case DEVICE_SOURCE_TYPE:
			result = buildPeopleCursor(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INTERNAL_TABLE_TYPE:
			result = super.query(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		return result;
	}

	private Cursor buildPeopleCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Context context = getContext();
		// The last segment is the widget id matched by '#'; it keys the theme and every preference
		// read below.
		int widgetId = Integer.parseInt(uri.getLastPathSegment());
		ThemeProvider currentTheme = ThemeFactory.createThemeForWidget(context, widgetId);
		// Scrolling counts as enabled only when it is allowed and scroll support is 1; otherwise
		// the text size factor below is never read.
		boolean scrollEnabled = WidgetBase.isScrollAllowed(context, widgetId) && WidgetBase.getScrollSupport(context, widgetId) == 1;
		boolean useDefaultStyle = PreferenceStore.getIntFromString(context, widgetId, "PeopleDisplayStyle-%d", 0) == 0;
		// Image background - Should be ensured in each theme (not necessarily
		// theme-defined, we can look for dark_text here)
		int defaultPicBorderId = R.drawable.list_item_background;
		// Non-default styles keep list_item_background. The default style prefers the theme's own
		// people_picture_border, then falls back to the light border for dark text and the normal
		// border otherwise.
		if (useDefaultStyle) {
			if (currentTheme.getResources().getIdentifier("people_picture_border", "drawable", currentTheme.getThemePackage()) != 0)
				defaultPicBorderId = R.drawable.people_picture_border;
			else {
				Boolean textIsDark = currentTheme.isDarkTextEnabled();
				// isDarkTextEnabled may return null, which is treated like false.
				if (textIsDark != null && textIsDark == true)
					defaultPicBorderId = R.drawable.people_picture_border_light;
				else
					defaultPicBorderId = R.drawable.people_picture_border;
			}
		}

		// Resource URIs come from the theme; a null background or separator leaves the matching
		// projection column as NULL.
		Uri backgroundUri = currentTheme.getResourceUri("drawable", defaultPicBorderId,
				false);
		// Line separator
		Uri listSeparatorUri = currentTheme.getResourceUri("drawable",
				R.drawable.divider_horizontal_bright, false);
		// Background for the label
		Uri textBackgroundUri = currentTheme.getResourceUri("drawable",
				R.drawable.widget_text_shadow_dark, true);

		// With no caller selection the filter is built from preferences; an explicit selection and
		// its args are used as given.
		String peopleSelection;
		String[] peopleSelectionArgs;
		// Build selection
		if (selection == null) {
			StringBuilder builder = new StringBuilder();
			ArrayList<String> filterArgs = new ArrayList<String>();
			// Showing invisible contacts uses the always-true 1=1 so later clauses can still be
			// appended with AND.
			if (PreferenceStore.getBoolean(context, widgetId, "PeopleShowInvisible-%d", false)) {
				builder.append("1=1");
			} else {
				builder.append(ContactsColumns.IN_VISIBLE_GROUP + " = 1");
			}

			// Defaults to true, so without a stored value only contacts with a phone are listed.
			if (PreferenceStore.getBoolean(context, widgetId, "PeopleShowOnlyWithPhone-%d", true)) {
				builder.append(" AND " + ContactsColumns.HAS_PHONE + " <> 0");
			}

			String groupIdStr = PreferenceStore.getString(context, widgetId, "PeopleGroupId-%d", "0");

			// Custom groups add no clause here; they are restricted by the join with
			// custom_groups_members further down. Other ids, such as 0 or -1, are parsed and
			// handed to ContactHelper.appendGroupFilter together with the builder and the args
			// list.
			if (!groupIdStr.startsWith("__custom_")) {
				int groupId = Integer.parseInt(groupIdStr);
				ContactHelper.appendGroupFilter(context, groupId, builder, filterArgs);
			}
			peopleSelection = builder.toString();
			peopleSelectionArgs = filterArgs.toArray(new String[filterArgs.size()]);
		} else {
			peopleSelection = selection;
			peopleSelectionArgs = selectionArgs;
		}

		// Build sorting
		if (sortOrder == null) {
			// The stored order defaults to 1, A to Z; unknown values also take the A to Z branch.
			// Ties on a count are broken by name, and equal names by NUM_CONTACTED descending.
			int peopleSortOrder = PreferenceStore.getIntFromString(context, widgetId, "PeopleSortOrder-%d", 1);
			switch (peopleSortOrder) {
			case 0:// Unsorted
				sortOrder = null;// Left open here, the default order is applied below
				break;
			case 2:// Most contacted
				sortOrder = String.format("%s DESC, %s COLLATE LOCALIZED ASC", ContactsColumns.NUM_CONTACTED.name(), ContactsColumns.DISPLAY_NAME.name());
				break;
			case 3:// Most called
				sortOrder = String.format("%s DESC, %s COLLATE LOCALIZED ASC", ContactsColumns.CALL_LOG_COUNT.name(), ContactsColumns.DISPLAY_NAME.name());
				break;
			case 1:// Alphabetic from A to Z
			default:
				sortOrder = String.format("%s COLLATE LOCALIZED ASC, %s DESC", ContactsColumns.DISPLAY_NAME.name(), ContactsColumns.NUM_CONTACTED.name());
			}
		}

		// Replace fixed references
		String[] transformedProjection = PEOPLE_PROJECTION.clone();
		// The clone keeps the shared static array's NULL placeholders intact for the next widget.
		// Each replacement turns NULL into a quoted literal, e.g. NULL as BACKGROUND_URI becomes
		// '<uri>' as BACKGROUND_URI.
		if (backgroundUri != null) {
			transformedProjection[ContactsColumns.BACKGROUND_URI.ordinal()] = transformedProjection[ContactsColumns.BACKGROUND_URI.ordinal()]
					.replace("NULL", "'" + backgroundUri.toString() + "'");
		}
		if (listSeparatorUri != null) {
			transformedProjection[ContactsColumns.LIST_SEPARATOR_URI.ordinal()] = transformedProjection[ContactsColumns.LIST_SEPARATOR_URI.ordinal()]
					.replace("NULL", "'" + listSeparatorUri.toString() + "'");
		}

		// Wrap names in a size tag if a non-normal text size is set while
		// scrolling
		int textSizeFactor = -1;
		// -1 means no factor was read, so names stay unwrapped when scrolling is off.
		if (scrollEnabled) {
			textSizeFactor = PreferenceStore.getIntFromString(context, widgetId, "TextSizeFactor-%d", 0);
		}
		if (textSizeFactor != -1 && !TextStyleUtils.isNormalLevel(textSizeFactor)) {
			// The name column becomes a string expression: the quotes around ||main.DISPLAY_NAME||
			// close and reopen a literal, so once wrapInSizeTag adds its text on both sides and
			// the outer quotes are added, the SQL reads 'before'||main.DISPLAY_NAME||'after'.
			String wrappedName = "'||main." + ContactsColumns.DISPLAY_NAME.toString() + "||'";
			wrappedName = TextStyleUtils.wrapInSizeTag(wrappedName, textSizeFactor);
			wrappedName = "'" + wrappedName + "'";
			transformedProjection[ContactsColumns.DISPLAY_NAME.ordinal()] = wrappedName;
		}

		// Label background - Should be ensured in each theme
		transformedProjection[ContactsColumns.DISPLAY_NAME_BACKGROUND.ordinal()] = transformedProjection[ContactsColumns.DISPLAY_NAME_BACKGROUND
				.ordinal()].replace("NULL", "'" + textBackgroundUri.toString() + "'");

		// People click action - Edit mode
		if (PreferenceStore.getBoolean(context, widgetId, "PeopleEditModeOn-%d", false)) {
			// Edit mode: rows with action type 0 get the first fixed image and rows with no stored
			// action get 0.
			transformedProjection[ContactsColumns.ACTION_TYPE_IMAGE.ordinal()] = transformedProjection[ContactsColumns.ACTION_TYPE_IMAGE.ordinal()]//
					.replace("{EDIT_ON}", "1")//
					.replace("{DEF_ICON}", "0");
		} else {
			// People click action - Normal mode
			int imageId = 0;
			// Normal mode: action type 0 gives 0, and rows with no stored action show the icon for
			// the widget's click action, 1 call, 2 message, 3 details, anything else 0.
			int clickActionId = PreferenceStore.getIntFromString(context, widgetId, "PeopleClickAction-%d", 0);
			switch (clickActionId) {
			case 1:// Call
				imageId = R.drawable.ic_launcher_shortcut_directdial;
				break;
			case 2:// Message
				imageId = R.drawable.ic_launcher_shortcut_directmessage;
				break;
			case 3:// View details
				imageId = R.drawable.ic_launcher_shortcut_view_contact;
				break;
			case 0:
			default:
				imageId = 0;
			}
			transformedProjection[ContactsColumns.ACTION_TYPE_IMAGE.ordinal()] = transformedProjection[ContactsColumns.ACTION_TYPE_IMAGE.ordinal()]//
					.replace("{EDIT_ON}", "0")//
					.replace("{DEF_ICON}", String.valueOf(imageId));
		}
		// Join with actions
		String actionsJoin = String.format("%1$s LEFT OUTER JOIN %2$s ON (%2$s.%3$s=%4$d AND %2$s.%5$s=%1$s.%6$s)"//
				, "main"//
				, "actions"//
				, ActionsColumns.ACTIONS_WIDGET_ID.name()//
				, widgetId//
				, ActionsColumns.ACTIONS_LOOKUP_KEY.name()//
				, ContactsColumns.LOOKUP_KEY.name());//
		// Join and sort with custom groups
		String groupIdStr = PreferenceStore.getString(context, widgetId, "PeopleGroupId-%d", "0");

		// Replace sorting
		if (groupIdStr.startsWith("__custom_")) {
			// '__custom_7' gives group 7; the inner JOIN keeps only contacts whose lookup key is a
			// member of that group, and the members' stored order is used when no order is set,
			// including the Unsorted choice.
			int groupId = Integer.parseInt(groupIdStr.substring("__custom_".length()));
			actionsJoin += String.format(" JOIN %1$s ON (%1$s.%2$s=%3$d AND %1$s.%4$s=%5$s.%6$s)"//
					, "custom_groups_members"//
					, CustomGroupMembersColumns.CGM_CG_ID.name()//
					, groupId//
					, CustomGroupMembersColumns.CGM_LOOKUP_KEY.name()//
					, "main"//
					, ContactsColumns.LOOKUP_KEY.name()//
			);//

			if (sortOrder == null)
				sortOrder = String.format("%s.%s ASC", "custom_groups_members", CustomGroupMembersColumns.CGM_ORDER.name());
		} else {
			// Outside custom groups, Unsorted (case 0) ends up with the same order as A to Z.
			if (sortOrder == null)
				sortOrder = String.format("%s COLLATE LOCALIZED ASC, %s DESC", ContactsColumns.DISPLAY_NAME.name(), ContactsColumns.NUM_CONTACTED.name());
		}

		// For widget 5 the join reads main LEFT OUTER JOIN actions ON (actions.ACTIONS_WIDGET_ID=5
		// AND actions.ACTIONS_LOOKUP_KEY=main.LOOKUP_KEY); the outer join keeps contacts without
		// an actions row. The join text goes to the base query as an appended path segment.
		Uri realUri = Uri.withAppendedPath(uri, actionsJoin);
		// A caller's selection and order pass through, but the projection and joins are always
		// built here.
		Cursor result = super.query(realUri, transformedProjection, peopleSelection, peopleSelectionArgs, sortOrder);

		// Sony Home scrolling workaround: a hidden placeholder row placed first in the list (not in
		// the rows picked by a selection, such as a clicked contact)
		if (selection == null && WidgetBase.isSonyScrollFix(context, widgetId)) {
			// Only the unfiltered list gets the placeholder row, so lookups by selection return
			// real contacts only. It has id -1, zero counts and flags, label visibility GONE and
			// null elsewhere; MergeCursor puts it before every real row.
			ArrayCursor invisible = new ArrayCursor(result.getColumnNames());
			// 17 matches the PEOPLE_PROJECTION column count; positions follow ContactsColumns
			// ordinals, so 16 is the label visibility column.
			Object[] values = new Object[17];
			values[0] = -1;
			values[3] = "I am an hidden Sony Home workaround.\nIf you see me disable it from preferences";
			values[4] = 0;
			values[6] = 0;
			values[7] = 0;
			values[9] = 0;
			values[10] = 0;
			values[11] = 0;
			values[12] = 0;
			values[16] = View.GONE;
			invisible.addRow(values);
			result = new MergeCursor(new Cursor[] { invisible, result });
		}
		return result;
	}
}
