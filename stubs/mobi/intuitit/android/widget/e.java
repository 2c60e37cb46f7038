/*
 * Stand-in for the scrollable-widget launcher library's list adapter (obfuscated as e), which
 * ScrollableActivity uses to show the widget's list.
 */
package mobi.intuitit.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.ixnoto.widgets.core.base.pager.WidgetHeader;
import com.ixnoto.widgets.core.base.pager.WidgetStaticAdapter;

/**
 * ScrollableActivity's list adapter: the rows of the widget's list, queried and bound as the start
 * intent's mappings say. A row tap is sent to the widget's provider as ACTION_VIEW_CLICK.
 */
public class e extends BaseAdapter implements View.OnClickListener {

	private final Context context;
	private final ComponentName provider;
	private final int appWidgetId;
	private final WidgetStaticAdapter binder;
	private Intent startIntent;
	private Cursor cursor;
	private WidgetHeader header;

	public e(Context context, Handler handler, Intent startIntent, ComponentName provider, int appWidgetId, int listViewId, WidgetHeader header) {
		this.context = context;
		this.provider = provider;
		this.appWidgetId = appWidgetId;
		this.binder = new WidgetStaticAdapter(context);
		a(context, startIntent, header);
	}

	/**
	 * Rebinds to a new start intent.
	 */
	public void a(Context context, Intent startIntent, WidgetHeader header) {
		this.startIntent = startIntent;
		this.header = header;
		binder.handleAction(new Intent(startIntent).setAction("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START"));
		Cursor c = binder.queryCursor();
		b();
		cursor = c;
		notifyDataSetChanged();
	}

	/**
	 * Releases the cursor.
	 */
	public void b() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof AbsListView) {
			((AbsListView) parent).setOnScrollListener(header);
		}
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(binder.getLayoutId(), parent, false);
			view.setOnClickListener(this);
		}
		cursor.moveToPosition(position);
		view.setTag(binder.fillViews((m) view.getTag(), view, cursor));
		int uriIndex = startIntent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", -1);
		view.setContentDescription(uriIndex >= 0 ? cursor.getString(uriIndex) : Integer.toString(position));
		return view;
	}

	public void onClick(View view) {
		Intent click = new Intent("mobi.intuitit.android.hpp.ACTION_VIEW_CLICK");
		click.setComponent(provider);
		click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		click.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", String.valueOf(view.getContentDescription()));
		context.sendBroadcast(click);
	}
}
