/*
 * Lists the game sort options from a string resource as multiple-choice rows whose checks come
 * from a boolean array the caller passes in and keeps. Options 0 to 7 form pairs (0,1), (2,3),
 * (4,5) and (6,7). A row is drawn disabled and grey while its partner is checked. setSelectedItems
 * swaps in a new array and redraws the rows.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class SortOptionsAdapter extends BaseAdapter {

	private static final String TAG = SortOptionsAdapter.class.getName();

	private LayoutInflater inflater;

	private String[] entries;

	private boolean[] checkedItems;

	public SortOptionsAdapter(final Context context,
			final boolean[] checkedItems) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources r = context.getResources();
		this.entries = r.getStringArray(R.array.entries_game_sort);
		this.checkedItems = checkedItems;
	}

	@Override
	public int getCount() {
		return this.entries.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return (this.entries != null && this.entries.length > 0 && this.entries.length - 1 >= position) ? entries[position]
				: null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row; the cast below relies on this layout's root being a
		// CheckedTextView.
		if (convertView == null)
			convertView = inflater.inflate(
					android.R.layout.simple_list_item_multiple_choice, null);

		CheckedTextView text = (CheckedTextView) convertView;
		text.setText(this.entries[position]);
		text.setChecked(isSelected(position));

		boolean enabled = isOptionEnabled(position);
		log("getView position:" + position + " enabled:" + enabled);
		text.setEnabled(enabled);
		text.setTextColor(enabled ? Color.BLACK : Color.LTGRAY);

		return convertView;
	}

	public boolean isOptionEnabled(int index) {
		// options below 8 come in pairs; one is disabled while its partner is checked
		if (index >= 8)
			return true;
		// An even index checks the next entry and an odd index the previous one. For example,
		// index 3 is enabled only while checkedItems[2] is false, so the array needs at least
		// eight entries.
		if (index == 0 || (index % 2) == 0)
			return !checkedItems[index + 1];
		else
			return !checkedItems[index - 1];
	}

	public boolean isSelected(int index) {
		// A null or empty array, or an index past its end, reads as unchecked.
		return (checkedItems != null && checkedItems.length > 0 && checkedItems.length - 1 >= index) ? checkedItems[index]
				: false;
	}

	private void log(String msg) {
	}

	public void setSelectedItems(boolean[] checkedItems) {
		this.checkedItems = checkedItems;
		this.notifyDataSetChanged();
	}

}
