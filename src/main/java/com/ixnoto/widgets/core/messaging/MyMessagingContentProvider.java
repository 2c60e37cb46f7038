package com.ixnoto.widgets.core.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.WidgetBase;
import com.ixnoto.widgets.core.base.common.ArrayCursor;
import com.ixnoto.widgets.core.base.common.DateTimeUtils;
import com.ixnoto.widgets.core.base.common.TextStyleUtils;
import com.ixnoto.widgets.core.base.drawable.ThemeFactory;
import com.ixnoto.widgets.core.base.drawable.ThemeProvider;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.util.HashMap;

/**
 * Read-only provider of one row per SMS/MMS conversation for a messaging widget, built from the
 * host's threads with the recipients resolved to contacts.
 */
public class MyMessagingContentProvider extends ContentProvider {

	/**
	 * Same authority as AUTHORITY; callers append the widget id as the last path segment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.ixnoto.widgets.core.messaging.provider");

	private static final String AUTHORITY = "com.ixnoto.widgets.core.messaging.provider";
	private static final UriMatcher uriMatcher;

	private static final int ID_CONVERSATIONS = 0;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "#", ID_CONVERSATIONS);
	}

	/**
	 * The widget binds the columns by WidgetField ordinal, so the names come in that order.
	 */
	public static final String[] PROJECTION = {
		WidgetField.ACTION.name(),
		WidgetField._ID.name(),
		WidgetField.SENDER.name(),
		WidgetField.DATE.name(),
		WidgetField.TITLE.name(),
		WidgetField.TEXT.name(),
		WidgetField.IMAGE.name(),
		WidgetField.BACKGROUND_URI.name(),
		WidgetField.LIST_SEPARATOR_URI.name()
	};

	/**
	 * The simple form of the query lists thread rows; queryConversations asks for them by
	 * ConversationColumn names.
	 */
	private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");
	private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
	private static final Uri ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
	private static final Uri SMS_URI = Uri.parse("content://sms");

	/**
	 * Set in onCreate before the SmsObserver is made, because the observer reads it.
	 */
	static Context context;
	private SmsObserver smsObserver;

	@Override
	public boolean onCreate() {
		// Done before any query, because queryConversations reads every widget setting through
		// PreferenceStore.
		PreferenceStore.init(getContext(), null);
		context = getContext();
		smsObserver = new SmsObserver(this);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Unmatched URIs return null instead of throwing.
		Cursor ret = null;
		switch (uriMatcher.match(uri)) {
		case ID_CONVERSATIONS:
			// The matcher lets through only digits, but a number larger than an int, such as
			// 99999999999, still makes parseInt throw NumberFormatException.
			ret = queryConversations(Integer.parseInt(uri.getLastPathSegment()));
			break;
		}
		return ret;
	}

	private Cursor queryConversations(int widgetId) {
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		// The two drawable URIs can be null; the row then carries null in those columns.
		ThemeProvider theme = ThemeFactory.createThemeForWidget(context, widgetId);
		Uri backgroundUri = theme.getResourceUri("drawable", R.drawable.list_item_background, false);
		Uri listSeparatorUri = theme.getResourceUri("drawable", R.drawable.divider_horizontal_bright, false);
		// The widget shows the texts as HTML (view type 104) in this scrolling mode.
		boolean html = WidgetBase.isScrollingEnabled(context, widgetId) && WidgetBase.getScrollSupport(context, widgetId) == 1;
		int textSizeFactor = PreferenceStore.getInt(context, widgetId, "TextSizeFactor-%d", 0);
		boolean useUtc = PreferenceStore.getBoolean(context, widgetId, "MessagingUseUTC-%d", false);
		boolean replyHack = PreferenceStore.getBoolean(context, widgetId, "MessagingReplyHackHTC-%d", false);

		// Display mode 0 lists every conversation, 1 only those with unread messages.
		String selection = null;
		String[] selectionArgs = null;
		// The display mode is stored as a string, hence getIntFromString; any value other than 1
		// lists all threads.
		if (PreferenceStore.getIntFromString(context, widgetId, "MessagingDisplayMode-%d", 0) == 1) {
			selection = ConversationColumn.read.name() + " = ?";
			selectionArgs = new String[] { "0" };
		}

		ArrayCursor cursor = new ArrayCursor(PROJECTION);
		ConversationColumn[] columns = ConversationColumn.values();
		// The projection follows the enum's declaration order, so each column's index equals its
		// ordinal, which the getLong and getString calls below rely on.
		String[] threadProjection = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			threadProjection[i] = columns[i].name();
		}
		Cursor threads = resolver.query(THREADS_URI, threadProjection, selection, selectionArgs,
			ConversationColumn.date.name() + " DESC");
		if (threads == null) {
			// A null threads cursor still yields an empty cursor with the full PROJECTION, so the
			// widget shows an empty list.
			return cursor;
		}

		// Addresses are loaded once per query. Contacts are cached per address, null results
		// included, because containsKey decides, so a number without a contact is looked up only
		// once.
		HashMap<String, String> addresses = loadAddresses(resolver);
		HashMap<String, String[]> contacts = new HashMap<String, String[]>();
		try {
			while (threads.moveToNext()) {
				long threadId = threads.getLong(ConversationColumn._id.ordinal());
				String firstAddress = null;
				String[] firstContact = null;
				StringBuilder sender = new StringBuilder();
				// recipient_ids holds canonical address ids separated by spaces.
				for (String recipientId : TextUtils.split(threads.getString(ConversationColumn.recipient_ids.ordinal()), " ")) {
					String address = addresses.get(recipientId);
					if (address == null) {
						continue;
					}
					if (!contacts.containsKey(address)) {
						contacts.put(address, findContact(resolver, address));
					}
					String[] contact = contacts.get(address);
					// The first recipient that resolves decides the reply address, the contact
					// lookup URI and the image.
					if (firstAddress == null) {
						firstAddress = address;
						firstContact = contact;
					}
					if (sender.length() > 0) {
						sender.append(", ");
					}
					// Recipients without a contact show their address, so two recipients could
					// read "Ann, 5551234".
					sender.append(contact != null ? contact[0] : address);
				}

				Intent open;
				if (replyHack && firstAddress != null) {
					open = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", firstAddress, null));
				} else {
					open = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CONVERSATIONS_URI, threadId));
				}
				open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				long date = threads.getLong(ConversationColumn.date.ordinal());
				Object[] row = new Object[PROJECTION.length];
				// MessagingWidget.handleViewClick splits this at the space: the row's intent, then the contact.
				row[WidgetField.ACTION.ordinal()] = open.toUri(Intent.URI_INTENT_SCHEME) + " " + (firstContact != null ? firstContact[1] : "");
				row[WidgetField._ID.ordinal()] = threadId;
				row[WidgetField.SENDER.ordinal()] = format(sender.toString(), html, textSizeFactor);
				// With MessagingUseUTC set, the short date-time format is used.
				row[WidgetField.DATE.ordinal()] = format(useUtc ? DateTimeUtils.formatDateTimeShort(context, date)
					: DateTimeUtils.formatDateTime(context, date), html, textSizeFactor);
				// The title is the message count in parentheses, for example "(4)" for four
				// messages.
				row[WidgetField.TITLE.ordinal()] = format("(" + threads.getInt(ConversationColumn.message_count.ordinal()) + ")", html, textSizeFactor);
				row[WidgetField.TEXT.ordinal()] = format(threads.getString(ConversationColumn.snippet.ordinal()), html, textSizeFactor);
				row[WidgetField.IMAGE.ordinal()] = firstContact != null ? firstContact[2] : null;
				row[WidgetField.BACKGROUND_URI.ordinal()] = backgroundUri != null ? backgroundUri.toString() : null;
				row[WidgetField.LIST_SEPARATOR_URI.ordinal()] = listSeparatorUri != null ? listSeparatorUri.toString() : null;
				cursor.addRow(row);
			}
		} finally {
			// Closed in finally so a failure while building a row does not leave the cursor open.
			threads.close();
		}
		return cursor;
	}

	/**
	 * Plain mode and null text pass through unchanged; HTML mode escapes the text, so "a<b"
	 * becomes "a&lt;b", then wraps it in a size tag unless the factor is the normal level.
	 */
	private static String format(String text, boolean html, int textSizeFactor) {
		if (!html || text == null) {
			return text;
		}
		text = TextUtils.htmlEncode(text);
		return TextStyleUtils.isNormalLevel(textSizeFactor) ? text : TextStyleUtils.wrapInSizeTag(text, textSizeFactor);
	}

	private static HashMap<String, String> loadAddresses(ContentResolver resolver) {
		HashMap<String, String> addresses = new HashMap<String, String>();
		// A null cursor gives an empty map, and then every recipient of every thread is skipped.
		Cursor c = resolver.query(ADDRESSES_URI, new String[] { "_id", "address" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				addresses.put(c.getString(0), c.getString(1));
			}
			c.close();
		}
		return addresses;
	}

	/**
	 * @return name, lookup URI and photo URI of the contact with this number, or null
	 */
	private static String[] findContact(ContentResolver resolver, String address) {
		Cursor c = null;
		try {
			c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
				new String[] { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI },
				null, null, null);
			if (c != null && c.moveToFirst()) {
				// The projection order puts the name at 2, the id and lookup key at 0 and 1, and
				// the photo at 3; only the first match is used, and the photo may be null.
				return new String[] { c.getString(2), Contacts.getLookupUri(c.getLong(0), c.getString(1)).toString(), c.getString(3) };
			}
		} catch (Exception ex) {
			// Without contacts (or the permission to read them) the number is shown.
			Log.e("MyMessagingContentProvider", "contact lookup failed", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * @return the number of messages marked as read, or -1 on failure
	 */
	public static int markAllAsRead(Context ctx) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		try {
			return ctx.getContentResolver().update(SMS_URI, values, "read = ?", new String[] { "0" });
		} catch (Exception ex) {
			Log.e("MyMessagingContentProvider", "markAllAsRead failed", ex);
			return -1;
		}
	}

	/**
	 * Refreshes the data of every messaging widget at the given wall-clock time. A later call
	 * replaces the pending one.
	 */
	public static void scheduleUpdate(Context ctx, long atMillis) {
		Intent i = new Intent(ctx, MessagingUpdateService.class);
		i.setAction("com.ixnoto.widgets.core.action.REFRESH");
		i.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
		// Same component, action and request code 0 give an equal PendingIntent each time, and
		// AlarmManager.set with an equal PendingIntent replaces the earlier alarm.
		PendingIntent pi = PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; the alarm fires once it is next awake.
		am.set(AlarmManager.RTC, atMillis, pi);
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is returned for every URI, matched or not.
		return "vnd.android.cursor.dir/vnd.ixnoto.messaging";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// contract: cannot add from here
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// contract: cannot update from here
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// contract: cannot delete from here
		return 0;
	}
}
