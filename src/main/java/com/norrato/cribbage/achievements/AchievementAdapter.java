/*
 * Feeds a list of Achievement objects to a list view, filling one achievementitem row per entry
 * with its image, name, description, points and earned count. Recycled row views are reused, and
 * only a missing row view is inflated.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.R;

import java.util.ArrayList;

public class AchievementAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<Achievement> achievements;
	private long stamp;
	private static final String TAG=AchievementAdapter.class.getName();
	private LayoutInflater inflater;

	
	public AchievementAdapter(Context context, ArrayList<Achievement> achievements, long stamp) {
		this.context = context;
		this.achievements = achievements;
		this.stamp = stamp;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	public int getCount() {
		return achievements.size();
	}
	
	public Object getItem(int pos) {
		// Returns null instead of throwing when the list is null or empty, or pos is past the end,
		// for example size 3 and pos 3.
		if (null == achievements || achievements.size() <= 0 || achievements.size()-1 < pos) {
			return null;
		} else {
			return achievements.get(pos);
		}
	}
	
	public long getItemId(int pos) {
		// The position doubles as the row id.
		return pos;
	}
	
	public View getView(int pos, View v, ViewGroup parent) {
		Achievement ach = achievements.get(pos);
		// Inflates a row only when the list view offers no recycled view, with no parent, so every
		// field is reset below.
		if (v == null) {
			v = inflater.inflate(R.layout.achievementitem, null);
		}
		ImageView ach_img = (ImageView) v.findViewById(R.id.achImageView);
		TextView ach_name = (TextView) v.findViewById(R.id.nameTextView);
		TextView ach_desc = (TextView) v.findViewById(R.id.descriptionTextView);
		TextView ach_count = (TextView) v.findViewById(R.id.earnedCountTextView);
		TextView ach_points = (TextView) v.findViewById(R.id.achPointsTextView);
		
		ach_name.setText(ach.getName(this.context));
		ach_desc.setText(ach.getDescription(this.context));
		ach_img.setImageDrawable(ach.getDrawable(this.context));
		// Shows text such as "+10 Points!" for a bonus id above 900.
		ach_points.setText("+"+ach.getPoints(this.context) + " Points!");
		// The earned count comes from the in-memory object, not the database.
		ach_count.setText("Earned: " + Integer.toString(ach.getEarnedCount()) + "x");
		return v;
	}
	

}
