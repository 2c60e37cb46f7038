package com.ixnoto.widgets.core.bookmarks;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

/**
 * Lists the browser's accounts for one widget (extra "appWidgetId") and stores the chosen one with
 * its root folder. It stays hidden until AccountListUpdater has filled the list.
 */
public class AccountSelector extends ListActivity {

	ArrayAdapter<AccountEntry> adapter;
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		PreferenceStore.init(getApplicationContext(), null);

		super.onCreate(savedInstanceState);

		widgetId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		adapter = new ArrayAdapter<AccountEntry>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		setVisible(false);

		new Thread(new AccountListLoader(this, getApplicationContext(), new Handler())).start();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		selectAccount(adapter.getItem(position));
	}

	/**
	 * The account's root folder becomes the widget's root, and the widget starts again from it.
	 */
	void selectAccount(AccountEntry entry) {
		PreferenceStore.putString(this, widgetId, "BookmarksAccountName-%d", entry.name);
		PreferenceStore.putString(this, widgetId, "BookmarksAccountType-%d", entry.type);
		PreferenceStore.putLong(this, widgetId, "BookmarksRootFolder-%d", entry.id);
		PreferenceStore.removeKeys(this, widgetId, "BookmarksCurrentFolder-%d");
		PreferenceStore.commit();
		finish();
	}
}
