/*
 * Edits the ordered member list of one custom group, identified by the "group_id" extra. onCreate
 * loads the group's rows, sorted by CGM_ORDER, into MembersAdapter. The contact picker adds lookup
 * keys that are not already present, and drag listeners on the list view move or remove entries.
 * Changes stay in the adapter until onPause, which deletes every stored row for the group and
 * reinserts the adapter's contents with their current positions as the order.
 */
package com.ixnoto.widgets.core.people;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.common.PageChangedListener;
import com.ixnoto.widgets.core.base.common.PositionChangedListener;
import com.ixnoto.widgets.core.base.common.TouchInterceptor;
import com.ixnoto.widgets.core.base.common.TouchInterceptorLegacy;

public class CustomGroupsMembersManager extends SherlockListActivity
{
    /**
     * Provider URI for group membership rows, made by appending "custom_groups_members" to the
     * base URI.
     */
    static final Uri membersUri =
            PeopleContentProvider.CONTENT_URI.buildUpon()
                    .appendEncodedPath("custom_groups_members").build();

    /**
     * Stays null when no group id was given, and onPause checks for that.
     */
    MembersAdapter membersAdapter = null;
    private long groupId;

    /**
     * Both listeners are attached in onCreate, to whichever touch-intercepting list class the API
     * level uses.
     */
    private PositionChangedListener dropListener =
            new MemberMoveListener(CustomGroupsMembersManager.this);
    private PageChangedListener removeListener =
            new MemberRemoveListener(CustomGroupsMembersManager.this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the contact picker started from the options menu.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
            // Only the first row of the picked contact is read; the cursor is closed whether or
            // not a row was found.
            if(c.moveToNext()) {
                String lookupKey =
                        c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                // Duplicates are skipped, so a group never lists the same lookup key twice.
                if(!membersAdapter.containsMember(lookupKey)) {
                    membersAdapter.addMember(lookupKey);
                    membersAdapter.notifyDataSetChanged();
                }
            }
            c.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getLongExtra("group_id", -1);
        // A missing extra yields -1 and the activity finishes without building a list.
        if(groupId == -1)
            finish();
        else {
            setContentView(R.layout.cgm_contacts_layout);
            ListView lv = getListView();
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setDivider(null);
            membersAdapter = new MembersAdapter(this, this);
            setListAdapter(membersAdapter);
            // The layout's list view must be a TouchInterceptor from FROYO on and a
            // TouchInterceptorLegacy before it; otherwise the cast fails.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ((TouchInterceptor) lv).setDropListener(dropListener);
                ((TouchInterceptor) lv).setRemoveListener(removeListener);
            } else {
                ((TouchInterceptorLegacy) lv).setDropListener(dropListener);
                ((TouchInterceptorLegacy) lv).setRemoveListener(removeListener);
            }
            // Null projection returns all columns, and the ASC order on CGM_ORDER restores the
            // saved sequence.
            Cursor groupMembers =
                    getContentResolver().query(
                            membersUri,
                            null,
                            CustomGroupMembersColumns.CGM_CG_ID.name() + "=?",
                            new String[] { Long.toString(groupId) },
                            CustomGroupMembersColumns.CGM_ORDER.name() + " ASC");
            if(groupMembers != null) {
                while(groupMembers.moveToNext()) {
                    // Reads by enum ordinal, so the table's column order must match the order of
                    // the CustomGroupMembersColumns constants.
                    String member =
                            groupMembers
                                    .getString(CustomGroupMembersColumns.CGM_LOOKUP_KEY.ordinal());
                    membersAdapter.addMember(member);
                }
                groupMembers.close();
                membersAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, getString(R.string.cgm_add_contact));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 opens the system contact picker, whose result comes back to onActivityResult
        // with request code 0.
        if(item.getItemId() == 0) {
            Intent intent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Skipped when onCreate finished early for a missing group id, so no rows are touched.
        if(groupId != -1 && membersAdapter != null) {
            // Removes every stored member of the group first. The reinsert below then fully
            // replaces the membership, so removals and reorders in the adapter take effect.
            getContentResolver().delete(
                    membersUri,
                    CustomGroupMembersColumns.CGM_CG_ID.name() + "=?",
                    new String[] { Long.toString(groupId) });
            int count = membersAdapter.getCount();
            // With an empty adapter the group simply ends up with no member rows.
            if(count > 0) {
                ContentValues[] cvs = new ContentValues[count];
                for(int i = 0; i < count; i++) {
                    ContentValues cv = new ContentValues();
                    cv.put(CustomGroupMembersColumns.CGM_CG_ID.name(), groupId);
                    cv.put(CustomGroupMembersColumns.CGM_LOOKUP_KEY.name(),
                            membersAdapter.getMemberLookupKey(i));
                    // The adapter position becomes the stored order. Members [A, B, C] are saved
                    // as (A, 0), (B, 1), (C, 2), which the ASC query in onCreate reads back in the
                    // same sequence.
                    cv.put(CustomGroupMembersColumns.CGM_ORDER.name(), i);
                    cvs[i] = cv;
                }
                getContentResolver().bulkInsert(membersUri, cvs);
            }
        }
        super.onPause();
    }
}
