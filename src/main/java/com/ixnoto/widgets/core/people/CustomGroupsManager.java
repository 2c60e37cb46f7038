/*
 * Lists custom groups from the people content provider, sorted by name with localized collation,
 * and opens dialogs to add, rename, remove or duplicate a group. onCreate wires item-click and
 * context-menu listeners onto the list and starts an asynchronous query through
 * GroupsQueryHandler. Both the options menu and menu item clicks route through
 * handleContextAction. That method only shows the dialog. The actual change happens in the
 * listener class given to the dialog's positive button, and the negative button has a matching
 * cancel listener.
 */
package com.ixnoto.widgets.core.people;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.ixnoto.widgets.core.R;

public class CustomGroupsManager extends SherlockListActivity implements MenuItem.OnMenuItemClickListener
{
    /**
     * Provider URI for the custom groups table, made by appending "custom_groups" to the
     * provider's base URI. It is used for the initial list query.
     */
    static final Uri groupsUri =
            PeopleContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("custom_groups")
                    .build();

    /**
     * Set in onCreate and passed to the query as its cookie.
     */
    ListView listView;
    GroupsQueryHandler queryHandler;

    // 0: add, 1: rename, 2: remove, 3: duplicate
    public boolean handleContextAction(int itemId, ContextMenu.ContextMenuInfo menuInfo) {
        // Each id from 0 to 3 returns true; any other id returns false, so the options-menu caller
        // can fall back to super.
        boolean result = true;
        switch(itemId) {
            // Add needs no menuInfo, which is why the options-menu item with id 0 can reuse it.
            case 0:
                result = true;
                final AlertDialog.Builder createDialogBuilder =
                        new AlertDialog.Builder(CustomGroupsManager.this);
                final EditText createEdit = new EditText(CustomGroupsManager.this);
                createDialogBuilder.setTitle(getString(R.string.cgm_add_group))
                        .setMessage(getString(R.string.cgm_enter_group_name)).setView(createEdit)
                        .setPositiveButton(getString(android.R.string.ok),
                                new GroupCreateListener(CustomGroupsManager.this, createEdit))
                        .setNegativeButton(getString(android.R.string.cancel),
                                new GroupCreateCancelListener(CustomGroupsManager.this)).show();
                break;
            case 1:
                result = true;
                // Ids 1 to 3 cast menuInfo to AdapterContextMenuInfo, so they must come from the
                // list's context menu and not from the options menu. The cast info gives the
                // listener the row that was long-pressed.
                AdapterView.AdapterContextMenuInfo renameMenuInfo =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The rename listener reads the entered name from this field only when OK is
                // pressed.
                final EditText renameEdit = new EditText(CustomGroupsManager.this);
                final AlertDialog.Builder renameDialogBuilder =
                        new AlertDialog.Builder(CustomGroupsManager.this);
                renameDialogBuilder
                        .setTitle(getString(R.string.cgm_rename_group))
                        .setMessage(getString(R.string.cgm_enter_group_name))
                        .setView(renameEdit)
                        .setPositiveButton(
                                getString(android.R.string.ok),
                                new GroupRenameListener(CustomGroupsManager.this, renameEdit,
                                        renameMenuInfo))
                        .setNegativeButton(getString(android.R.string.cancel),
                                new GroupRenameCancelListener(CustomGroupsManager.this)).show();
                break;
            case 2:
                result = true;
                // Remove has no text field; the yes button alone confirms the deletion of the
                // selected row.
                AdapterView.AdapterContextMenuInfo deleteMenuInfo =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                final AlertDialog.Builder deleteDialogBuilder =
                        new AlertDialog.Builder(CustomGroupsManager.this);
                deleteDialogBuilder
                        .setTitle(getString(R.string.cgm_remove_group))
                        .setMessage(getString(R.string.cgm_remove_group_confirm_message))
                        .setPositiveButton(
                                getString(android.R.string.yes),
                                new GroupDeleteListener(CustomGroupsManager.this, deleteMenuInfo))
                        .setNegativeButton(getString(android.R.string.no),
                                new GroupDeleteCancelListener(CustomGroupsManager.this)).show();
                break;
            case 3:
                result = true;
                AdapterView.AdapterContextMenuInfo duplicateMenuInfo =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Duplicate asks for a new name and also passes the source row's menuInfo to the
                // listener.
                final EditText duplicateEdit = new EditText(CustomGroupsManager.this);
                final AlertDialog.Builder duplicateDialogBuilder =
                        new AlertDialog.Builder(CustomGroupsManager.this);
                duplicateDialogBuilder
                        .setTitle(getString(R.string.cgm_duplicate_group))
                        .setMessage(getString(R.string.cgm_enter_group_name))
                        .setView(duplicateEdit)
                        .setPositiveButton(getString(android.R.string.ok),
                                new GroupDuplicateListener(CustomGroupsManager.this, duplicateEdit,
                                        duplicateMenuInfo))
                        .setNegativeButton(getString(android.R.string.cancel),
                                new GroupDuplicateCancelListener(CustomGroupsManager.this)).show();
                break;
            // Unknown ids are left unhandled.
            default:
                return false;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cgm_groups_layout);
        listView = getListView();
        // Taps on a row and long-presses that open the context menu are handled by separate
        // listener classes that receive this activity.
        listView.setOnItemClickListener(new GroupItemClickListener(this));
        listView.setOnCreateContextMenuListener(new GroupContextMenuListener(this));
        queryHandler = new GroupsQueryHandler(this, getContentResolver());
        // Token 0 and the list view as cookie go to the handler with the results; rows are ordered
        // by CG_NAME with COLLATE LOCALIZED ASC.
        queryHandler.startQuery(0, listView, groupsUri, null, null, null, CustomGroupsColumns.CG_NAME
                .name() + " COLLATE LOCALIZED ASC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, item id 0, order 0; id 0 matches the add case in handleContextAction.
        menu.add(0, 0, 0, getString(R.string.cgm_add_group));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Passes the clicked item's id and menu info straight to the shared dispatcher.
        return handleContextAction(item.getItemId(), item.getMenuInfo());
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Ids the dispatcher does not handle fall back to the default handling.
        if(handleContextAction(item.getItemId(), item.getMenuInfo()))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }
}
