/*
 * Rebuilds a local copy of the device's contacts and keeps it for the people widgets.
 * onHandleIntent throttles runs, shows toasts for manual reloads and calls refreshContactCache.
 * That method gathers rows through loadContacts, replaces everything under the provider's "main"
 * path, and then asks PeopleUpdateService to redraw. loadContacts reads the contacts table and the
 * call log, and rewrites photo URIs so that the provider serves them. lastUpdate is static, so the
 * throttle spans every intent handled in the same process.
 */
package com.ixnoto.widgets.core.people;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract.Contacts;

import com.ixnoto.widgets.core.base.common.ToastRunnable;

import java.util.ArrayList;

public class PeopleUpdateDataService extends IntentService {

    /**
     * Time in milliseconds of the last successful refresh, or 0 before any. It is set only on
     * success, so a failed run does not block a retry within the 3000 ms window.
     */
    private static long lastUpdate = 0;
    /**
     * The Handler is created when the service is constructed, which Android does on the main
     * thread. Toasts posted through it therefore run on the main thread and not on the
     * IntentService worker thread that calls onHandleIntent.
     */
    private Handler handler = new Handler();

    public PeopleUpdateDataService() {
        super("PeopleUpdateDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        boolean userInitiated=intent.getBooleanExtra("com.ixnoto.widgets.core.param.ACTION_RELOAD_PARAM_MANUAL", false);
        // A request within 3 s of the last success is dropped. With lastUpdate = 10000, a call at
        // 12500 is skipped (2500 ≤ 3000) and a call at 13001 runs. A manual request also gets a
        // "skipped" toast.
        if ((System.currentTimeMillis()-lastUpdate)>3000) {
            if (userInitiated) {
                handler.post(new ToastRunnable(context,"Updating contacts widget..."));
            }
            if (refreshContactCache(context,userInitiated)) {
                if (userInitiated) {
                    handler.post(new ToastRunnable(context,"Contacts widget update completed"));
                }
                lastUpdate=System.currentTimeMillis();
            } else if (userInitiated) {
                handler.post(new ToastRunnable(context,"Contacts widget update failed!"));
            }
        } else if (userInitiated) {
            handler.post(new ToastRunnable(context,"Contacts widget update skipped..."));
        }
    }

    @SuppressLint("InlinedApi")
    // NOTE: Contacts.PHOTO_URI only available in API>=11
    private static void loadContacts(Context context, ArrayList<ContactInfo> contacts) {
        // The projection and the read of column 7 below both depend on this flag. It must be the
        // same value in both places, or getString(7) would read past the selected columns.
        final boolean PHOTO_URI_COLUMN_AVAILABLE=Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;

        // Data contains:
        // _ID - id of the contact
        // LOOKUP_KEY
        // DISPLAY_NAME - name to display in list
        // HAS_PHONE_NUMBER
        // TIMES_CONTACTED
        // IN_VISIBLE_GROUP
        // STARRED
        // [HONEYCOMB+]
        // PHOTO_URI - if available.  Otherwise, we'll need to do a lookup to get it.

        String[] cursorColumns;
        if (PHOTO_URI_COLUMN_AVAILABLE) {
            cursorColumns = new String[]{
                    Contacts._ID,
                    Contacts.LOOKUP_KEY,
                    Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER,
                    Contacts.TIMES_CONTACTED,
                    Contacts.IN_VISIBLE_GROUP,
                    Contacts.STARRED,
                    Contacts.PHOTO_URI
            };
        } else {
            cursorColumns = new String[]{
                    Contacts._ID,
                    Contacts.LOOKUP_KEY,
                    Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER,
                    Contacts.TIMES_CONTACTED,
                    Contacts.IN_VISIBLE_GROUP,
                    Contacts.STARRED
            };
        }

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor;

        // From ICS on, a plain query over Contacts.CONTENT_URI is used with no selection and no
        // sort order.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Run Query
            cursor = resolver.query(
                    Contacts.CONTENT_URI,
                    cursorColumns,
                    null,
                    null,
                    null
            );
        } else {
            // Before ICS, select the columns straight from view_contacts through a UNION in the selection;
            // fall back to a plain query if that fails
            String onlyRealColumns = "";
            // Builds "col0, col1, ... FROM view_contacts WHERE (1=1". The selection "1=0) UNION
            // ALL SELECT ..." then leaves the parenthesis open so that it pairs with the closing
            // one in the surrounding query. The 1=0 part returns no rows, so all rows come from
            // view_contacts, in the same column order as cursorColumns.
            for (int i = 0; i < cursorColumns.length; i++) {
                if (i != 0) {
                    onlyRealColumns += ", ";
                }
                onlyRealColumns += cursorColumns[i];
            }
            onlyRealColumns+=" FROM view_contacts WHERE (1=1";
            try {
                cursor = resolver.query(//
                        Contacts.CONTENT_URI, //
                        cursorColumns, //
                        "1=0) UNION ALL SELECT "+onlyRealColumns,//
                        null, //
                        null);
            } catch (Exception e) {
                // If the UNION selection throws, the same projection is queried with no selection,
                // so the column indexes used below stay valid.
                cursor = resolver.query(Contacts.CONTENT_URI, //
                        cursorColumns, //
                        null,//
                        null, //
                        null);
            }
        }

        // An empty or null cursor leaves contacts empty. refreshContactCache then clears the cache
        // and inserts nothing.
        if (cursor!=null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ContactInfo item = new ContactInfo();
                // Indexes 0–6 follow the order of cursorColumns: id, lookup key, name, has-phone,
                // times contacted, visible group, starred.
                long contactId = cursor.getLong(0);
                item.lookupKey = cursor.getString(1);
                Uri lookupUri=Contacts.getLookupUri(contactId,item.lookupKey);
                if (lookupUri!=null) {
                    item.lookupUri = lookupUri.toString();
                } else {
                    item.lookupUri = "";
                }
                item.displayName = cursor.getString(2);
                item.hasPhone = Integer.parseInt(cursor.getString(3));
                item.callLogCount=0;
                // phoneNumber and callLogCount are filled only for contacts with a phone. Without
                // one, phoneNumber stays at the ContactInfo default and the count stays 0.
                if (item.hasPhone!=0) {
                    String phoneNumbers[]=ContactHelper.getPhoneNumbers(context, contactId, true);
                    if (phoneNumbers!=null && phoneNumbers.length!=0) {
                        item.phoneNumber=phoneNumbers[0];
                        // For two numbers this builds "(number=? OR number=? OR 0=1) AND (type=1
                        // OR type=2)". The trailing 0=1 closes the last OR. The phone numbers are
                        // passed as selection arguments, one for each "?". Only incoming and
                        // outgoing calls are counted.
                        String queryWhere="(";
                        for (int i=0;i<phoneNumbers.length;++i) {
                            queryWhere+="number=? OR ";
                        }
                        queryWhere+="0=1)";
                        queryWhere+=" AND (type="+CallLog.Calls.INCOMING_TYPE+" OR type="+CallLog.Calls.OUTGOING_TYPE+")";
                        // Any failure in the call-log query leaves callLogCount at 0 and does not
                        // stop the contact from being added.
                        try {
                            Cursor callCursor = resolver.query(CallLog.Calls.CONTENT_URI,
                                    new String[]{CallLog.Calls._ID},
                                    queryWhere, phoneNumbers, null);
                            if (callCursor != null) {
                                item.callLogCount += callCursor.getCount();
                                callCursor.close();
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        item.phoneNumber="";
                    }
                }
                item.numContacted = cursor.getInt(4);
                item.inVisibleGroup = Integer.parseInt(cursor.getString(5));
                item.starred = Integer.parseInt(cursor
                        .getString(6));

                // Column 7 exists only when PHOTO_URI was selected. Otherwise ContactHelper gets
                // null and resolves the photo from the id.
                Uri uri = ContactHelper.getPhotoUri(context,contactId,(PHOTO_URI_COLUMN_AVAILABLE?cursor.getString(7):null));
                item.photoUri=(uri!=null && !uri.equals(""))?uri.toString():null;
                // A photo URI that is not already under the provider is appended as an encoded
                // path segment of PeopleContentProvider.CONTENT_URI, so that the widget loads
                // every photo through that provider. A URI already under the provider is kept as
                // is.
                if (item.photoUri!=null && !item.photoUri.startsWith(PeopleContentProvider.CONTENT_URI.toString())) {
                    item.photoUri=PeopleContentProvider.CONTENT_URI.buildUpon().appendPath(item.photoUri).toString();
                }

                contacts.add(item);
                cursor.moveToNext();
            }
        }
        if (cursor!=null) {
            cursor.close();
        }
    }

    /**
     * Loads all contacts before deleting, so the cache is empty only between the delete and the
     * bulk insert. Every call then starts PeopleUpdateService with REFRESH and the data-changed
     * flag so that the widgets redraw, and the method returns true.
     */
    public static boolean refreshContactCache(Context context, boolean inUIThread) {
        final ContentResolver resolver = context.getContentResolver();
        Uri cacheUri = PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("main").build();

        ArrayList<ContactInfo> contacts=new ArrayList<ContactInfo>();
        loadContacts(context,contacts);

        // Clears every cached row under "main" with no selection. Rows for deleted contacts
        // therefore do not survive a refresh.
        resolver.delete(cacheUri, null, null);
        int count=contacts.size();
        if (count>0) {
            ContentValues[] values = new ContentValues[count];
            for (int i=0;i<count;++i) {
                values[i]=contacts.get(i).toContentValues();
            }
            resolver.bulkInsert(cacheUri,values);
        }

        Intent intent = new Intent(context, PeopleUpdateService.class);
        intent.setAction("com.ixnoto.widgets.core.action.REFRESH");
        intent.putExtra("com.ixnoto.widgets.core.param.ACTION_REFRESH_PARAM_ONLY_DATA_CHANGED", true);
        context.startService(intent);

        return true;
    }


}
