/*
 * Turns a list of (reason code, count) pairs into one TextView per row, showing the code's
 * description from the player-rating string array with the count after it in bold parentheses.
 * Only the two-argument constructor sets the list and the descriptions, so getCount and getView
 * depend on it.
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
import java.util.Map;

public class RatingReasonsListAdapter extends BaseAdapter{

	private ArrayList<Map.Entry<Integer, Integer>> reasons;
    private Context mContext;
    private String[] descriptions;
    
	public RatingReasonsListAdapter(Context context, ArrayList<Map.Entry<Integer, Integer>> _reasons) {
        mContext = context;
        reasons = _reasons;
        descriptions = context.getResources().getStringArray(R.array.entries_player_rating);
    }

    public void clear()
    {
    	// Empties the same list object the caller passed in, not a copy.
    	reasons.clear();
    }
    
    public RatingReasonsListAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return reasons.size();
    }

    public Object getItem(int position) {
         return reasons.get(position);
    }

    public long getItemId(int position) {
        // The row id is the reason code, or -1 when the position is past the end or the entry is
        // null.
        return (reasons != null && reasons.size() > position && reasons.get(position) != null ? reasons.get(position).getKey() : -1);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	Map.Entry<Integer, Integer> reason = reasons.get(position);
    	TextView tv;
    	if(convertView == null) {
            tv = new TextView(mContext);
    	} else
    		tv = (TextView)convertView;
    	
    	String description = null;
    	int reasonCode = reason.getKey().intValue();
    	int reasonCount =  reason.getValue();
    	// Codes at or past the array length fall back to "Other".
    	if(reasonCode < descriptions.length)
    		description = descriptions[reasonCode];
    	if(description == null)
    		description = "Other";
        SpannableString s = new SpannableString(description + " (" + reasonCount + ")");
        // The span starts one past the description, skipping the space. For "Slow (3)" it covers
        // 5..8, so only "(3)" is bold.
        s.setSpan(new StyleSpan(Typeface.BOLD), description.length() + 1, s.length(), 0);			
		tv.setText(s);
       return tv;
   }
   
	public Context getMContext() {
		return mContext;
	}

	public void setMContext(Context context) {
		mContext = context;
	}
	
}
