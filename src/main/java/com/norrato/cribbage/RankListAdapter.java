/*
 * Fills a leaderboard list, one row per player, with rank, avatar, name, level, points, skunk
 * counts, wins, losses and total. The row whose player id matches the selected id gets a distinct
 * background. Avatars come from one of three sources: an enabled custom avatar object, an image
 * URL fetched through the shared Volley ImageLoader, or a built-in drawable picked by avatar id.
 * The "block avatars" preference is read once when the adapter is built. When it is set, each
 * player is forced onto the built-in avatar as its row is drawn.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.VolleySingleton;

import java.util.ArrayList;

public class RankListAdapter extends BaseAdapter {

	private ArrayList<PlayerInfo> players;
	private LayoutInflater inflater;
	private long selectedPlayerId;
	private int playerCount;
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Read once in the constructor, so changing the preference affects only adapters created
	 * later.
	 */
	private boolean blockAvatars = false;
	
	public RankListAdapter(Context context, ArrayList<PlayerInfo> players, long selectedId, int playerCount) {
		this.context = context;
		this.imageLoader = VolleySingleton.getInstance(this.context).getImageLoader();
		
		//Init the info
		this.players = players;
		this.selectedPlayerId = selectedId;
		this.playerCount = playerCount;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		BitmapCache.getInstance();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.blockAvatars = prefs.getBoolean("block_avatars_preference", false);
	}
	
	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		if (players != null && players.size() > 0 && players.size() - 1 >= position) {
			return players.get(position);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PlayerInfo player = players.get(position);
		
		// This changes the PlayerInfo held in the list itself, so the player stays on the built-in
		// avatar after its row is drawn.
		if (blockAvatars) {
			if(player != null) {
				player.setCustomAvatar(false);
			}
		}
		
		View row = convertView;

		if (row == null) {
			row = inflater.inflate(R.layout.rankitem, null);
		}

		
		//Find id for selected player
		
		if (player.getPlayerId() == selectedPlayerId) {
			row.setBackgroundResource(R.drawable.rank_bg_sel);
		}
		else {
			row.setBackgroundResource(R.drawable.rank_bg);
		}
				
		//Set values
		TextView rank = (TextView) row.findViewById(R.id.rankText);
        AvatarImage icon = (AvatarImage) row.findViewById(R.id.avatar);
        TextView name = (TextView) row.findViewById(R.id.name);
        TextView level = (TextView) row.findViewById(R.id.level);
        TextView score = (TextView) row.findViewById(R.id.score);
        TextView skunked = (TextView) row.findViewById(R.id.skunk);  
        TextView xSkunked = (TextView) row.findViewById(R.id.xskunk); 
        TextView wins = (TextView) row.findViewById(R.id.wins); 
        TextView losses = (TextView) row.findViewById(R.id.losses); 
        TextView total = (TextView) row.findViewById(R.id.total); 
        
        
        
		//Write out position in top 50, or show 50+
        if (position <= 49 || playerCount <= 50) {
			rank.setText(Integer.toString(position + 1));
		} else {
			rank.setText("**");
		}

		try {
			// Rows are recycled, so the previous row's image request is cleared before a new
			// source is set.
			icon.setImageUrl(null, imageLoader);
			//Load avatar image
			if (player.isCustomAvatar()) {
				// An enabled custom avatar is drawn directly. Its default and error images are
				// transparent, so no placeholder shows behind it.
				if (player.getCustomAvatarImage() != null && player.getCustomAvatarImage().isEnabled()) {
					icon.setDefaultImageResId(android.R.color.transparent);
					icon.setErrorImageResId(android.R.color.transparent);
					icon.setLocalImageBitmap(null);
					icon.setAvatar(player.getCustomAvatarImage());
				}
				else {
					icon.setAvatar(null);
					icon.setLocalImageBitmap(null);
					icon.setDefaultImageResId(CribbagePro.customAvatarPlaceholderIds[0]);
					icon.setErrorImageResId(CribbagePro.customAvatarPlaceholderIds[0]);
					// Otherwise the avatar is fetched by player id, and the first placeholder
					// shows while it loads or if it fails.
					icon.setImageUrl(AvatarLoader.getAvatarURL(player.getPlayerId()), imageLoader);
				}
			}
			else {
				icon.setAvatar(null);
				icon.setLocalImageBitmap(null);
				// avatarId indexes avatarResIds directly, so it must be within that array's range.
				icon.setDefaultImageResId(CribbagePro.avatarResIds[player.getAvatarId()]);
				icon.setErrorImageResId(CribbagePro.avatarResIds[player.getAvatarId()]);
			}
		}
		catch(final OutOfMemoryError e) {
			e.printStackTrace();
			BitmapCache.cleanup();
			System.gc();
		}
		
		name.setText(player.getName());
		level.setText("Level: " + Integer.toString(player.getLevel()));
        
		SpannableString scoreString = new SpannableString("Points: " + Integer.toString(player.getScore()));
        // Index 8 is the length of "Points: ", so only the number is bold. For example, "Points:
        // 121" bolds "121".
        scoreString.setSpan(new StyleSpan(Typeface.BOLD), 8, scoreString.length(), 0);
        score.setText(scoreString);
        
        skunked.setText(Integer.toString(player.getSkunk()));
        xSkunked.setText(Integer.toString(player.getXskunk()));
        wins.setText("Win: " + player.getWins());
        losses.setText("Loss: " + player.getLosses());
        total.setText("Total: " + player.getTotal());
		
		return row;
	}

}
