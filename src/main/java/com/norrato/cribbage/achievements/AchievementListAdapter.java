/*
 * Feeds a list of Achievement objects to an Android list view, one row per achievement. The list
 * is held by reference, so clearing or replacing it changes what the adapter reports. When no
 * recycled row is passed in, getView inflates the achievement item layout, then fills the row's
 * image, name, description, points and earned-count fields from the Achievement using the stored
 * context. Only setMUserRankList tells the view to redraw after the list changes.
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

public class AchievementListAdapter extends BaseAdapter {

    private final static String CLASS_NAME = AchievementListAdapter.class.getName();

    private LayoutInflater mInflater = null;
    private Context mContext = null;

    private ArrayList<Achievement> mUserAchievementList = null;
    private long myPlayerId;

    /**
     * Empties the list in place, which is the same object the caller passed in, and does not
     * notify the view, so callers must trigger a refresh themselves.
     */
    public void clear() {
        this.mUserAchievementList.clear();
    }

    // Constructor
    public AchievementListAdapter(Context context, ArrayList<Achievement> achList, long myPlayerId) {
        this.mContext = context;
        this.mUserAchievementList = achList;
        this.myPlayerId = myPlayerId;
        // The inflater is fetched once here and reused for every row that getView has to create.
        this.mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<Achievement> getUserRankList() {
        return mUserAchievementList;
    }

    /**
     * Swaps in the new list without calling notifyDataSetChanged, unlike setMUserRankList.
     */
    public void setUserRankList(ArrayList<Achievement> userRankList) {
        this.mUserAchievementList = userRankList;
    }

    /**
     * Leaves the list and inflater null, so setMUserRankList and setMInflater must be called
     * before the view asks for counts or rows.
     */
    public AchievementListAdapter(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mUserAchievementList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any position past the end; with three items, position 3 fails the size
        // minus one check and yields null.
        if (mUserAchievementList != null && mUserAchievementList.size() > 0 && mUserAchievementList.size() - 1 >= position) {
            Object obj = mUserAchievementList.get(position);
            return obj;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Achievement achievement = (Achievement) mUserAchievementList.get(position);

        // A recycled row already has the layout, so inflation happens only for new rows.
        if (convertView == null) {
            //The LayoutInflater inflates a layout from XML and returns the corresponding View object.
            convertView = mInflater.inflate(R.layout.achievementitem, null);
        }
        ImageView achImg = (ImageView) convertView.findViewById(R.id.achImageView);

        TextView name = (TextView) convertView.findViewById(R.id.nameTextView);
        TextView description = (TextView) convertView.findViewById(R.id.descriptionTextView);
        TextView earnedCount = (TextView) convertView.findViewById(R.id.earnedCountTextView);
        TextView achPointsTextView = (TextView) convertView.findViewById(R.id.achPointsTextView);

        name.setText(achievement.getName(this.mContext));
        description.setText(achievement.getDescription(this.mContext));
        achImg.setImageDrawable(achievement.getDrawable(this.mContext));
        achPointsTextView.setText("+" + achievement.getPoints(this.mContext) + " Points!");
        int earnedCountNumber = achievement.getEarnedCount();
        // Counts are capped for display: 7 shows as Earned: 5+, while 2 shows as Earned: 2x.
        if (earnedCountNumber >= 5) {
            earnedCount.setText("Earned: 5+");
        } else {
            earnedCount.setText("Earned: " + Integer.toString(earnedCountNumber) + "x");
        }
        return convertView;
    }

    public ArrayList<Achievement> getMUserRankList() {
        return mUserAchievementList;
    }

    /**
     * notifyDataSetChanged makes the list view call getCount and getView again for the new list.
     */
    public void setMUserRankList(ArrayList<Achievement> userRankList) {
        mUserAchievementList = userRankList;
        notifyDataSetChanged();
    }

    public LayoutInflater getMInflater() {
        return mInflater;
    }

    public void setMInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public Context getMContext() {
        return mContext;
    }

    public void setMContext(Context context) {
        mContext = context;
    }
}
