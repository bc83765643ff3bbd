/*
 * Builds each list row from the imagelistitem layout. The string item at a position is paired with
 * the image resource at the same index of the id array. Only the preselected row is checked, and
 * every row from the lock index onward shows a lock icon.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

/** 
 * Adapter rendering a checked list where each row has an image and, from the lock index on, a lock icon
 */
public class ImageListAdapter extends ArrayAdapter<CharSequence> {

	private int selectedIndex = 0;
	private int lockStartIndex = 99;
	private int[] imageResIds = null;

	public ImageListAdapter(Context context, int resourceId, CharSequence[] allItems, int[] resIds, int selectedIdx, int lockIdx) 
	{
		super(context, resourceId, allItems);
		selectedIndex = selectedIdx;
		imageResIds = resIds;
		lockStartIndex = lockIdx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		View row = inflater.inflate(R.layout.imagelistitem, parent, false);
		 
		ImageView image = (ImageView) row.findViewById(R.id.image);
		ImageView lockImage = (ImageView) row.findViewById(R.id.lockImage);
		// imageResIds is indexed by the same position as the items, so it must have at least as
		// many entries as there are items.
		image.setImageResource(imageResIds[position]);
		 
		CheckedTextView textView = (CheckedTextView) row.findViewById(R.id.check);
		textView.setText(getItem(position));
		if (position == selectedIndex) {
			 textView.setChecked(true);
		}
		 
		// Example: with lockIdx 3, rows 0 to 2 hide the lock and rows 3 onward show it.
		if (position >= lockStartIndex) {
			lockImage.setVisibility(View.VISIBLE);
		} else {
			lockImage.setVisibility(View.GONE);
		}
		return row;
	}
	 
}
