/*
 * Spinner adapter for CalendarInfo items: the closed spinner shows a color swatch and the calendar
 * name from calendars_item, while the open list uses calendars_dropdown_item and adds a "provider
 * / owner account" line. CalendarLoadTask sets this adapter on the spinner and then adds only the
 * calendars that accept new events. Both views reuse a recycled row when one is passed in, and
 * they fill only the child views that the layout actually contains.
 */
package com.ixnoto.widgets.core.quickadd;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.calendar.model.CalendarInfo;

class CalendarAdapter extends ArrayAdapter {

	public CalendarAdapter(Context context) {

		// The layout passed here is only the base default, because getView and getDropDownView
		// each inflate their own row. Changing it alone does not change what appears.
		super(context, R.layout.calendars_item);
	}

	@Override
	public View getDropDownView(int position, View convertView,	ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated without a parent, so the root layout parameters are not resolved
			// against the spinner's list.
			convertView = inflater.inflate(R.layout.calendars_dropdown_item, null);
		}		

		CalendarInfo item = (CalendarInfo) getItem(position);

		View colorView = convertView.findViewById(R.id.color);
		if (colorView != null) {
			colorView.setBackgroundColor(item.getColor());
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.calendar_name);		
		if (nameView != null) {
			nameView.setText(item.getDisplayName());
			nameView.setTextColor(Color.BLACK);

			TextView accountView = (TextView) convertView.findViewById(R.id.account_name);
			if (accountView != null) {
				// Example: provider name P and owner account A give the line "P / A". The account
				// line is looked up only when the name view exists.
				String acc = String.format("%s / %s", 
						item.getProvider().getName(), item.getOwnerAccount());
				accountView.setText(acc);
				accountView.setVisibility(View.VISIBLE);
			}		
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.calendars_item, null);
		}		

		CalendarInfo item = (CalendarInfo) getItem(position);

		View colorView = convertView.findViewById(R.id.color);
		if (colorView != null) {
			colorView.setBackgroundColor(item.getColor());
		}

		TextView nameView = (TextView) convertView.findViewById(R.id.calendar_name);
		if (nameView != null) {
			nameView.setText(item.getDisplayName());
			nameView.setTextColor(Color.BLACK);
		}

		return convertView;
	}

}
