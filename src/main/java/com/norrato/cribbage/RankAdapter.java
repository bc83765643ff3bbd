/*
 * Builds one list row per ranked player, reading from the caller's `players` list, which the
 * adapter holds by reference. The constructor reads the avatar-blocking preference once and keeps
 * the selection, rank limit and competitive settings. `getView` then fills each row in a fixed
 * order: background highlight, rank label, avatar source, XP text, then either the competitive
 * rating block or the skunk stats, and finally the win/loss totals.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.ImageCacheManager;

import java.util.ArrayList;

public class RankAdapter extends BaseAdapter {
	private final static String logTag = RankAdapter.class.getName();

	private LayoutInflater inflater;
	private Context context;

	private ArrayList<PlayerInfo> players;
	/**
	 * Rows whose player id equals this value get the `rank_bg_sel` background; all other rows get
	 * `rank_bg`.
	 */
	private long selectedPlayerId;
	/**
	 * When this exceeds 50, rows from index 50 onward show "**" in place of a rank number.
	 */
	private int rankCount;
	/**
	 * Read only in the constructor, so changing the preference later has no effect on an existing
	 * adapter.
	 */
	private boolean blockAvatars = false;
	/**
	 * Players with fewer current-season games than this get "Pending" or "NA" in place of a tier.
	 */
	private int seasonGameMinimum = 0;
	private boolean showCompetitive = false;

	private BitmapCache avatarCache;
	private ImageLoader imageLoader;

	public RankAdapter(Context context, ArrayList<PlayerInfo> players, long selectedPlayerId, int rankCount, int seasonGameMinimum, boolean showCompetitive) {
		this.context = context;
		imageLoader = ImageCacheManager.getInstance(context).getImageLoader();
		
		this.players = players;
		this.selectedPlayerId = selectedPlayerId;
		this.rankCount = rankCount;
		this.seasonGameMinimum = seasonGameMinimum;
		this.showCompetitive = showCompetitive;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		avatarCache = BitmapCache.getInstance();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean blockAvatarsPref = sp.getBoolean("block_avatars_preference", false);

		this.blockAvatars = blockAvatarsPref;
	}

	/**
	 * Assumes `players` is non-null, while `getItem` returns null for a null or empty list or for
	 * a position past the last index.
	 */
	public int getCount() {
		return players.size();
	}

	public Object getItem(int position) {
		if (players != null && players.size() > 0 && players.size() - 1 >= position) {
			return players.get(position);
		} else {
			return null;
		}
	}

	/**
	 * The id is the row position, not the player id, so the same player gets a different id if the
	 * list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		PlayerInfo player = players.get(position);
		// Clearing the flag changes the shared `PlayerInfo` object itself, so that player then
		// takes the built-in avatar branch below.
		if (blockAvatars && player != null) {
			player.setCustomAvatar(false);
		}

		View listItemView;

		// Recycled rows keep their old content, so every view below is set again on each path.
		if (null == convertView)
			listItemView = inflater.inflate(R.layout.rankitem, null);
		else
			listItemView = convertView;

		if (player.getPlayerId() == selectedPlayerId) {
			listItemView.setBackgroundResource(R.drawable.rank_bg_sel);
		} else {
			listItemView.setBackgroundResource(R.drawable.rank_bg);
		}

		TextView rankTextView = (TextView) listItemView.findViewById(R.id.rankText);
		AvatarImage avatar = (AvatarImage) listItemView.findViewById(R.id.avatar);
		TextView name = (TextView) listItemView.findViewById(R.id.name);
		TextView level = (TextView) listItemView.findViewById(R.id.level);
		ImageView skillLevelImage = (ImageView) listItemView.findViewById(R.id.competitiveSkillLevelImage);
		TextView score = (TextView) listItemView.findViewById(R.id.score);
		TextView skillRank = (TextView) listItemView.findViewById(R.id.skillRank);
		TextView skillLevel = (TextView) listItemView.findViewById(R.id.skillLevel);
		TextView skunk = (TextView) listItemView.findViewById(R.id.skunk);
		TextView xskunk = (TextView) listItemView.findViewById(R.id.xskunk);
		TextView wins = (TextView) listItemView.findViewById(R.id.wins);
		TextView losses = (TextView) listItemView.findViewById(R.id.losses);
		TextView total = (TextView) listItemView.findViewById(R.id.total);

		ViewGroup skunkStatLayout = (ViewGroup) listItemView.findViewById(R.id.skunkStatlayout);

		// For example, with `rankCount` 120, position 49 shows "50" and position 50 shows "**".
		// With `rankCount` 50 or less, every row is numbered.
		if (position > 49 && rankCount > 50) {
			rankTextView.setText("**");
		} else {
			rankTextView.setText(Integer.toString(position + 1));
		}

		try {
			// Cancels any URL request left over from a recycled row before the avatar source is
			// chosen.
			avatar.setImageUrl(null, imageLoader);
			if (player.isCustomAvatar()) {
				// When a custom avatar has no enabled image, it is fetched from a URL built from
				// the player id. The first alternate resource shows while loading and on error.
				if (player.getCustomAvatarImage() == null || !player.getCustomAvatarImage().isEnabled()) {
					avatar.setAvatar(null);
					avatar.setLocalImageBitmap(null);
					avatar.setDefaultImageResId(CribbagePro.AVATAR_IDS_ALT[0]);
					avatar.setErrorImageResId(CribbagePro.AVATAR_IDS_ALT[0]);
					avatar.setImageUrl(AvatarLoader.getAvatarURL(player.getPlayerId()), imageLoader);
				} else {
					// Transparent placeholders keep a resource from showing under the locally set
					// avatar.
					avatar.setDefaultImageResId(android.R.color.transparent);
					avatar.setErrorImageResId(android.R.color.transparent);
					avatar.setLocalImageBitmap(null);
					avatar.setAvatar(player.getCustomAvatarImage());
				}
			} else {
				avatar.setAvatar(null);
				avatar.setLocalImageBitmap(null);
				// `avatarId` indexes `AVATAR_IDS` directly, so it must lie within that array's
				// bounds.
				avatar.setDefaultImageResId(CribbagePro.AVATAR_IDS[player.getAvatarId()]);
				avatar.setErrorImageResId(CribbagePro.AVATAR_IDS[player.getAvatarId()]);
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			BitmapCache.cleanup();
			System.gc(); // hint to garbage collector
		}
		name.setText(player.getName());
		level.setText("XP Level: " + Integer.toString(player.getLevel()));
		score.setText("XP: " + Integer.toString(player.getScore()));

		if (showCompetitive) {
			skillRank.setText("CR: " + Integer.toString(Math.round(player.getCompetitiveSkillRating())));
			skillLevel.setText("CR Level: " + Integer.toString(player.getCompetitiveSkillLevel()));
			skillRank.setVisibility(View.VISIBLE);
			skillLevel.setVisibility(View.VISIBLE);
			// `INVISIBLE` rather than `GONE` keeps the row's layout size the same in both modes.
			skunkStatLayout.setVisibility(View.INVISIBLE);

			// For example, with a minimum of 10, a player with 5 games shows "Pending", a player
			// with 0 or 1 game shows "NA", and a player with 10 games gets a tier.
			if (player.getCurrentSeasonGames() < seasonGameMinimum) {
				if (player.getCurrentSeasonGames() > 1) {
					skillRank.setText("CR: Pending");
					skillLevel.setText("CR Level: NA");
				} else {
					skillRank.setText("CR: NA");
					skillLevel.setText("CR Level: NA");
				}
				skillLevelImage.setVisibility(View.GONE);
			} else {
				skillRank.setText("CR: " + Math.round(player.getCompetitiveSkillRating()));

				int skillNum = player.getCompetitiveSkillLevel();

				// Tiers map as follows: below 1 is Bronze, 1 is Silver, 2 is Gold, 3 is Platinum,
				// 4 is Diamond, 5 is Master, and 6 or more is Grand-Master.
				if (skillNum < 1) {
					skillLevelImage.setImageResource(R.drawable.competitive_bronze);
					skillLevel.setText("CR Level: Bronze");
				} else if (skillNum < 2) {
					skillLevelImage.setImageResource(R.drawable.competitive_silver);
					skillLevel.setText("CR Level: Silver");
				} else if (skillNum < 3) {
					skillLevelImage.setImageResource(R.drawable.competitive_gold);
					skillLevel.setText("CR Level: Gold");
				} else if (skillNum < 4) {
					skillLevelImage.setImageResource(R.drawable.competitive_platinum);
					skillLevel.setText("CR Level: Platinum");
				} else if (skillNum < 5) {
					skillLevelImage.setImageResource(R.drawable.competitive_diamond);
					skillLevel.setText("CR Level: Diamond");
				} else if (skillNum < 6) {
					skillLevelImage.setImageResource(R.drawable.competitive_master);
					skillLevel.setText("CR Level: Master");
				} else {
					skillLevelImage.setImageResource(R.drawable.competitive_grandmaster);
					skillLevel.setText("CR Level: Grand-Master");
				}

				skillLevelImage.setVisibility(View.VISIBLE);
			}
		} else {
			skillLevelImage.setVisibility(View.INVISIBLE);
			skillRank.setVisibility(View.INVISIBLE);
			skillLevel.setVisibility(View.INVISIBLE);
			skunkStatLayout.setVisibility(View.VISIBLE);
		}

		// Set even in competitive mode, where the layout holding the skunk counts is invisible.
		skunk.setText(Integer.toString(player.getSkunk()));
		xskunk.setText(Integer.toString(player.getXskunk()));
		wins.setText("Win: " + player.getWins());
		losses.setText("Loss: " + player.getLosses());
		total.setText("Total: " + player.getTotal());

		return listItemView;
	}
}
