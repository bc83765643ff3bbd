/*
 * Feeds a list view one row per PlayerInfo in friends, and getView fills each row with avatar,
 * presence, XP level, unread count or friend status, and competitive tier badge. The
 * avatar-blocking preference is read once in the constructor. The list reference changes only
 * through setFriendList, which tells the view to redraw. For a position past the end or a null
 * entry, getItem returns a boxed -1 and getItemId returns -1.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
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

import java.util.concurrent.CopyOnWriteArrayList;

public class FriendListAdapter extends BaseAdapter {
	private Context context;
	private CopyOnWriteArrayList<PlayerInfo> friends;
	private LayoutInflater inflater;
	private boolean blockAvatars = false;
	private int minSeasonGames = 0;
	private ImageLoader imageLoader = null;
	
	public FriendListAdapter(Context context, CopyOnWriteArrayList<PlayerInfo> friends, int minSeasonGames) {
		this.context = context;
		this.minSeasonGames = minSeasonGames;
		this.imageLoader = ImageCacheManager.getInstance(context).getImageLoader();
		this.friends = friends;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// block avatars without using constant
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Read only here, so a later change to the preference affects only adapters created
		// afterwards.
		blockAvatars = preferences.getBoolean("block_avatars_preference", false);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int i) {
		// Callers that cast the result to PlayerInfo must first rule out this boxed Integer.
		Object item = -1;
		
		if (friends != null && friends.size() > i && friends.get(i) != null) {
			item = friends.get(i);
		}
		
		return item;
	}

	@Override
	public long getItemId(int i) {
		long itemId = -1;

		if (friends != null && friends.size() > i && friends.get(i) != null) {
			itemId = friends.get(i).getPlayerId();
		}

		return itemId;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		PlayerInfo friend = friends.get(i);

		// Clears the flag on the shared PlayerInfo object itself, so other code reading that
		// friend also sees no custom avatar.
		if (blockAvatars && friend != null) {
			friend.setCustomAvatar(false);
		}

		View v = view;
		// A recycled row may still show another friend's data, which is why each branch below
		// resets every avatar property it does not set.
		if (view == null) {
			v = inflater.inflate(R.layout.frienditem, null);
		}

		AvatarImage avatarImage = (AvatarImage) v.findViewById(R.id.avatar);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView level = (TextView) v.findViewById(R.id.level);
		ImageView status = (ImageView) v.findViewById(R.id.status); 
		ImageView comp = (ImageView) v.findViewById(R.id.competitiveSkillLevelImage);
		TextView unread = (TextView) v.findViewById(R.id.unreadMessageCountText);  
		TextView friendStatusText = (TextView) v.findViewById(R.id.friendStatusText);
		TextView statusText = (TextView) v.findViewById(R.id.statusText);

		if (friend.getStatus() == 1) {
			status.setImageResource(R.drawable.presence_online);
			statusText.setText("Online");
		} else {
			status.setImageResource(R.drawable.presence_offline);
			statusText.setText("Offline");
		}

		log("FriendList playerId: " + friend.getPlayerId() + " isCustomAvatar: " + friend.isCustomAvatar() +
				" getCustomAvatarImage: " + friend.getCustomAvatarImage() + " getAvatarId:" + friend.getAvatarId());

		// Every row gets a null URL here and only the URL branch below sets a real one, so a
		// recycled row does not keep the previous friend's URL.
		avatarImage.setImageUrl(null, imageLoader);

		if (!friend.isCustomAvatar()) {
			// use some local avatar
			avatarImage.setAvatar(null);
			avatarImage.setLocalImageBitmap(null);
			// getAvatarId indexes AVATAR_IDS directly, so an id outside the array throws
			// ArrayIndexOutOfBoundsException.
			avatarImage.setDefaultImageResId(CribbagePro.AVATAR_IDS[friend.getAvatarId()]);
			avatarImage.setErrorImageResId(CribbagePro.AVATAR_IDS[friend.getAvatarId()]);
			log("FriendList playerId: " + friend.getPlayerId() + " using local avatar id: " + friend.getAvatarId());
		} else {
			// player has custom avatar set
			if (friend.getCustomAvatarImage() != null && friend.getCustomAvatarImage().isEnabled()) {
				// custom avatar image is available
				avatarImage.setDefaultImageResId(android.R.color.transparent);
				avatarImage.setErrorImageResId(android.R.color.transparent);
				avatarImage.setLocalImageBitmap(null);
				avatarImage.setAvatar(friend.getCustomAvatarImage());
				log("FriendList playerId: " + friend.getPlayerId() + " using CustomAvatarImage...");
			} else {
				// custom avatar not available, remove whatever used previously and load it from its URL
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(null);
				avatarImage.setDefaultImageResId(CribbagePro.AVATAR_IDS_ALT[0]);
				avatarImage.setErrorImageResId(CribbagePro.AVATAR_IDS_ALT[0]);

				String avatarUrl = AvatarLoader.getAvatarURL(friend.getPlayerId());
				avatarImage.setImageUrl(avatarUrl, imageLoader);
				
				log("FriendList playerId: " + friend.getPlayerId() + " using URL: " + avatarUrl);
			}
		}

		// mutate() gives this view its own drawable state, so the alpha does not spread to other
		// drawables loaded from the same resource. Type 3 shows at 70 of 255, about 27% opacity.
		// Every other type is reset to 255 because rows are recycled.
		if (friend.getFriendType() == 3) {
			// gray out the avatar
			avatarImage.getDrawable().mutate().setAlpha(70);
		} else {
			avatarImage.getDrawable().mutate().setAlpha(255);
		}

		name.setText(friend.getName());
		level.setText("XP Level: " + Integer.toString(friend.getLevel()));
		// Types 0 and 1 show the friend-status text, and types 2 and up show the unread count.
		// INVISIBLE keeps both views' layout space.
		if (friend.getFriendType() < 2) {
			friendStatusText.setVisibility(View.VISIBLE);
			unread.setVisibility(View.INVISIBLE);
		} else {
			friendStatusText.setVisibility(View.INVISIBLE);
			unread.setVisibility(View.VISIBLE);
			SpannableString unreadString = new SpannableString("Unread: " + Integer.toString(friend.getUnreadPrivateMessageCount()));
			if (friend.getUnreadPrivateMessageCount() > 0) {
				// The bold span starts at 8, the length of "Unread: ", so only the number is bold:
				// "Unread: 12" bolds "12".
				unreadString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 8, unreadString.length(), 0);
				unread.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.mail_small), null, null, null);
			} else {
				unread.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.mail_small_light), null, null, null);
			}
			unread.setText(unreadString);
		}

		// The badge shows only when the friend has played at least minSeasonGames this season, and
		// GONE removes it from the layout otherwise. Tiers step by one skill level: below 1 is
		// bronze, 3 is platinum, and 6 or more is grandmaster.
		if (friend.getCurrentSeasonGames() >= minSeasonGames) {
			int skillLevel = friend.getCompetitiveSkillLevel();
			if (skillLevel < 1) {
				comp.setImageResource(R.drawable.competitive_bronze);
			} else if (skillLevel < 2) {
				comp.setImageResource(R.drawable.competitive_silver);
			} else if (skillLevel < 3) {
				comp.setImageResource(R.drawable.competitive_gold);
			} else if (skillLevel < 4) {
				comp.setImageResource(R.drawable.competitive_platinum);
			} else if (skillLevel < 5) {
				comp.setImageResource(R.drawable.competitive_diamond);
			} else if (skillLevel < 6) {
				comp.setImageResource(R.drawable.competitive_master);
			} else {
				comp.setImageResource(R.drawable.competitive_grandmaster);
			}
			comp.setVisibility(View.VISIBLE);
		} else {
			comp.setVisibility(View.GONE);
		}

		return v;
	}
   
	/**
	 * Stores the given list itself rather than a copy, so later changes to that list appear on the
	 * next redraw.
	 */
	public void setFriendList(CopyOnWriteArrayList<PlayerInfo> friends) {
		this.friends = friends;
		notifyDataSetChanged(); // this makes listview refresh
	}

	/**
	 * The body is empty, so the messages built in getView are discarded.
	 */
	private void log(String msg) {
	}
}
