/*
 * Reads the browser's account list on a background thread and hands the result to the UI thread.
 * Each account row is turned into an AccountEntry keyed by its root folder id. AccountListUpdater
 * then fills the shared AccountSelector's adapter. When the platform has ICE_CREAM_SANDWICH or
 * later, the root id comes straight from the accounts query. Otherwise each account costs a second
 * query against the folder URI.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

class AccountListLoader implements Runnable {

    private final Context context;
    private final Handler handler;

    final AccountSelector selector;

    AccountListLoader(AccountSelector selector, Context context, Handler handler) {
        this.selector = selector;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList accounts = new ArrayList();
        boolean hasDefault = false;
        Cursor cursor;
        // The local hasDefault here only records whether the query includes a third root_id
        // column, which is read at index 2 further down.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final String[] HELPER_PROJECTION = new String[]{"account_name", "account_type", "root_id"};
            hasDefault = true;
            cursor = context.getContentResolver().query(AccountsContract.ACCOUNTS_URI.buildUpon().appendQueryParameter("allowEmptyAccounts", "false").build(), HELPER_PROJECTION, null, null, null);
        } else {
            hasDefault = false;
            final String[] HELPER_PROJECTION = new String[]{"account_name", "account_type"};
            cursor = context.getContentResolver().query(AccountsContract.ACCOUNTS_URI.buildUpon().appendQueryParameter("allowEmptyAccounts", "false").build(), HELPER_PROJECTION, null, null, null);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String type = cursor.getString(1);
                long rootId = 0;
                // On the root_id path every row is kept. On the fallback path a row is kept only
                // if the per-account folder query returns at least one row.
                boolean hasRoot = hasDefault;
                if (hasDefault) {
                    rootId = cursor.getLong(2);
                } else {
                    // Older browsers have no root_id column, so look the root folder up per account
                    Cursor rootCursor = selector.getContentResolver().query(Uri.withAppendedPath(BookmarksContract.FOLDER_URI, "id").buildUpon().appendQueryParameter("acct_name", name).appendQueryParameter("acct_type", type).build(), null, null, null, null);
                    if (rootCursor != null) {
                        if (rootCursor.moveToFirst()) {
                            // Only the first column of the first folder row is used as the root
                            // id.
                            rootId = rootCursor.getLong(0);
                            hasRoot = true;
                        }
                        rootCursor.close();
                    }
                }
                if (hasRoot) {
                    AccountEntry entry = new AccountEntry(name, type, rootId);
                    accounts.add(entry);
                }
            }
            cursor.close();
        }
        // The list is posted even when the cursor was null or empty, so the updater always runs
        // and can still add the local entry.
        handler.post(new AccountListUpdater(this, accounts));
    }
}
