/*
 * Shows rating tallies in a list with one TextView per row. Each entry's key picks a label from
 * the entries_player_rating string array, and its value is shown after the label in bold
 * parentheses.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map.Entry;

public class RatingAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The key is an index into ratingNames and also serves as the row id. The value is the count
	 * shown.
	 */
	private ArrayList<Entry<Integer, Integer>> entries;
	private String[] ratingNames;


	
	public RatingAdapter(Context context, ArrayList<Entry<Integer,Integer>> entries) {
		this.context =  context;
		this.entries =  entries;
		this.ratingNames = context.getResources().getStringArray(R.array.entries_player_rating);
	}
	
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for an out-of-range position or a null entry, where getItem would throw.
		long val = -1;
		if (entries != null && entries.size() > position && entries.get(position) != null) {
			val = entries.get(position).getKey();
		}
		return val;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		Entry<Integer, Integer> e = entries.get(position);
		if (convertView == null) {
			view = new TextView(context);
		} else {
			view = (TextView) convertView;
		}

		int ratingId = e.getKey();
		int ratingAmount = e.getValue();
		
		String nameTemp = null;
		// A key past the array's end leaves nameTemp null, so the row reads "Other".
		if (ratingId < ratingNames.length) {
			nameTemp = ratingNames[ratingId];
		}
		
		String name = nameTemp != null ? nameTemp : "Other";
		
		SpannableString spanText = new SpannableString(name + " (" + ratingAmount + ")");
		// With "Expert" and 3 the text is "Expert (3)". Bolding starts at 7, just after the space,
		// so only "(3)" is bold.
		spanText.setSpan(new StyleSpan(Typeface.BOLD), name.length() + 1, spanText.length(), 0);
		view.setText(spanText);
		return view;
	}

}
