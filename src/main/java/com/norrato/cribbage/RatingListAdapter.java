/*
 * Shows each (rating, count) entry as a single TextView row, naming the rating by its index into
 * the player-rating string array and showing the count in bold after it.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class RatingListAdapter extends BaseAdapter {
	
	private ArrayList<Map.Entry<Integer, Integer>> entries;
	private Context context;
    private String[] labels;
	
	public RatingListAdapter(Context context, ArrayList<Map.Entry<Integer, Integer>> counts) {
		this.context = context;
		this.entries = counts;
		labels = context.getResources().getStringArray(R.array.entries_player_rating);
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The item id is the rating key itself, and an out-of-range position or a null entry gives
		// -1.
		if (entries != null && entries.size() > pos && entries.get(pos) != null) {
			return entries.get(pos).getKey().intValue();
		}
		
		return -1;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = null;
		Map.Entry<Integer,Integer> entry = entries.get(position);
		
		if (convertView == null) {
			textView = new TextView(context);
		} else {
			textView = (TextView)convertView;
		}
		
		int rating = entry.getKey().intValue();
		int count = entry.getValue().intValue();
		String label = null;
    	// A rating at or past the end of the label array, or a null label, is shown as Other.
    	if (rating < labels.length) {
    		label = labels[rating];
    	}
    	
    	if (label == null) {
    		label = "Other";
    	}
    	
    	SpannableString spannableString = new SpannableString(label + " (" + count + ")");
		StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
		// The span starts one past the label, after the space, so for Expert with count 12 only
		// "(12)" is bold.
		spannableString.setSpan(bold, label.length() + 1, spannableString.length(), 0);
		
		textView.setText(spannableString);
		
		return textView;
	}
	
}
