/*
 * Holds one achievement's id and earned count, and looks up its name, description, image, points
 * and earned maximum from app resource arrays. The instance getters pass their own id to the
 * static lookups. Each static lookup fills a shared static cache from the given Context on first
 * use and reuses it after that. Ids are 1-based into those arrays, and any id above 900 gets fixed
 * bonus values without reading an array.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.norrato.cribbage.R;

import java.io.Serializable;

public class Achievement implements Comparable<Achievement>, Serializable{
	private static final long serialVersionUID = 1L;
	private int achievementId = 0;
	private int earnedCount = 0;
	/**
	 * Static caches are shared by every instance and loaded lazily from the first Context passed
	 * in, then never reloaded.
	 */
	private static String[] descriptions;
	private static int[] earnedMaxes; 
	private static TypedArray drawables;
	private static int[] points;
	private static String[] names;
	
	public Achievement(int achievementId, int count) {
		this.achievementId = achievementId;
		this.earnedCount = count;
	}
	
	public Achievement(int id)
	{
		this.achievementId = id;
	}
	
	public String getDescription(Context c) {
		return getDescription(this.achievementId,c);
	}
	
	public Drawable getDrawable(Context c) {
		return getDrawable(this.achievementId,c);
	}
	
	public int getEarnedCount() {
		return earnedCount;
	}
	
	public int getEarnedMax(Context c) {
		return getEarnedMax(this.achievementId, c);
	}
	
	public int getId() {
		return achievementId;
	}
	
	public String getName(Context c) {
		return getName(this.achievementId, c);
	}
	
	public int getPoints(Context c) {
		return getPoints(this.achievementId, c);
	}
	
	public void setEarnedCount(int count)
	{
		this.earnedCount = count;
	}
	
	@Override
	public String toString() {
		return "Achievement ID:" + achievementId + " earnedCount:" + earnedCount;
	}
	
	public static String getDescription(int achId,Context c) {
		if (null == descriptions)
			descriptions = c.getResources().getStringArray(R.array.achievement_descriptions);
		// Id 1 reads index 0, so id 0 or an id past the array length throws, while an id such as
		// 901 returns the fixed bonus text.
		return achId > 900 ? "Deja Vu Bonus Achievement" : descriptions[achId-1];
	}

	
	public static Drawable getDrawable(int achId,Context c) {
		if (null == drawables)
			drawables = c.getResources().obtainTypedArray(R.array.achievement_drawables);
		// Bonus ids reuse the first drawable in the array.
		return achId > 900 ? drawables.getDrawable(0) : drawables.getDrawable(achId-1);
	}

	public static int getEarnedMax(int achId,Context c) {
		if (null == earnedMaxes)
			earnedMaxes = c.getResources().getIntArray(R.array.achievement_earnedMax_id);
		// Bonus ids report a max of 0, which AchievementStore.saveAchievement treats as no cap on
		// uploads.
		return achId > 900 ? 0 : earnedMaxes[achId-1];
	}

	public static String getName(int achId,Context c) {
		if (null == names)
			names = c.getResources().getStringArray(R.array.achievement_names);
		return achId > 900 ? "Bonus Achievement" : names[achId-1];
	}
	
	
	public static int getPoints(int achId,Context c) {
		if (null == points)
			points = c.getResources().getIntArray(R.array.achievement_points);
		return achId > 900 ? 10 : points[achId-1];
	}
	
	@Override
	public int compareTo(Achievement another) {
		if (null == another)
			return -1;
		// Orders by descending id: this id 3 against another id 5 gives 2, so this sorts after it,
		// and a null argument sorts after this.
		return another.getId() - achievementId;
	}
}
