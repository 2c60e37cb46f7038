/*
 * Feeds a list view from an externally supplied list of AppEntry objects, inflating one row layout
 * per position. Recycled rows are reused through an AppViewHolder kept in the view's tag. An entry
 * without ApplicationInfo shows a fixed default label with no icon. The other entries load their
 * label and icon through the picker's shared static package manager.
 */
package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;

import java.util.List;

class AppPickerAdapter extends BaseAdapter {

	private List items;
	private LayoutInflater inflater;

	public AppPickerAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public AppEntry getAppEntry(int position) {
		// Returns null until setItems has been called; otherwise the position must stay below
		// getCount.
		return this.items == null ? null : (AppEntry) this.items.get(position);
	}

	public void setItems(List list) {
		this.items = list;
	}

	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	/**
	 * Returns the position itself, not the entry; callers read row data through getAppEntry.
	 */
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		// A new row stores its holder in the tag, so a recycled row skips the findViewById
		// lookups.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.package_list_item, null);
			holder = new AppViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}
		AppEntry appEntry = getAppEntry(position);
		// A null info marks the default entry, and the icon is cleared so a recycled row does not
		// keep an old image.
		if (appEntry.info == null) {
			holder.name.setText("Default");
			holder.description.setText("Use default application");
			holder.icon.setImageDrawable(null);
		} else {
			holder.name.setText(getAppEntry(position).info.loadLabel(AppPicker.packageManager));
			holder.description.setText(getAppEntry(position).info.packageName);
			holder.icon.setImageDrawable(getAppEntry(position).info.loadIcon(AppPicker.packageManager));
		}
		return convertView;
	}
}
