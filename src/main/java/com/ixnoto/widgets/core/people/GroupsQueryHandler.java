/*
 * Runs group queries asynchronously and, when one completes, attaches a new GroupsAdapter over the
 * result to the ListView passed as cookie.
 */
package com.ixnoto.widgets.core.people;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

class GroupsQueryHandler extends AsyncQueryHandler
{
    Context context;
    ContentResolver resolver;

    public GroupsQueryHandler(Context context, ContentResolver cr)
    {
        super(cr);
        this.context = context;
        resolver = cr;
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
        super.onQueryComplete(token, cookie, cursor);
        // The cookie must be a ListView; callers pass the manager's list view.
        ListView listView = (ListView)cookie;
        // Tying the cursor to the groups URI lets later inserts, updates or deletes there notify
        // it.
        cursor.setNotificationUri(resolver, CustomGroupsManager.groupsUri);
        GroupsAdapter adapter = new GroupsAdapter(context, cursor);
        listView.setAdapter(adapter);
    }
}
