/*
 * Binds a list of ClientRoom game rooms to list rows. Each row shows the room's number, name, time
 * limit and best-of count, the owner's avatar, level, rating and competitive badge, its privacy,
 * chat, rating, counting and gold settings, and an overlay for a scheduled start, an invite or a
 * starting game. The list is the caller's own reference, and roomIndex maps each room to its
 * load-time position so item ids stay stable. disableRoom, removeRoom and setUserRankList change
 * that shared state and then call notifyDataSetChanged so the ListView calls getView again.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.ImageCacheManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomListAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list object itself, so the in-place edits made by disableRoom and
	 * removeRoom are visible to the caller too.
	 */
	private CopyOnWriteArrayList<ClientRoom> rooms;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private BitmapCache appState;
	/**
	 * Maps each room to its position when the list was last loaded, in the constructor or
	 * setUserRankList. getItemId reads it so ids survive later removals.
	 */
	private SimpleArrayMap<ClientRoom,Integer> roomIndex = new SimpleArrayMap<ClientRoom,Integer>();
	private boolean blockCustomAvatars = false;
	/**
	 * Owners who have played fewer games than this in the current season get no competitive badge.
	 */
	private int minSeasonGames = 0;
	
	public RoomListAdapter(Context context, CopyOnWriteArrayList<ClientRoom> rooms, int minSeasonGames) {
		this.rooms = rooms;
		this.minSeasonGames = minSeasonGames;
		imageLoader = ImageCacheManager.getInstance(context).getImageLoader();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appState = BitmapCache.getInstance();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is read only here. Later changes reach the adapter only through
		// setBlockCustomAvatars.
		blockCustomAvatars = preferences.getBoolean("block_avatars_preference", false);
		for(int i=0;i<rooms.size();i++){
			roomIndex.put(rooms.get(i), Integer.valueOf(i));
		}
	}
	
	/**
	 * Returning false makes ListView ask isEnabled for each row, which lets disabled rooms ignore
	 * clicks.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
	    return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// A position past the end, or a null entry, counts as disabled instead of throwing.
		if(rooms!=null && rooms.size()>position && rooms.get(position)!=null){
			return !rooms.get(position).isDisabled();
		}
	    return false;
	}

	/**
	 * Marks the room disabled. getView then shows the "Game Starting..." overlay and disables the
	 * row, but only when no start-time or invite overlay applies. If the room appears more than
	 * once, lastIndexOf picks the last copy.
	 */
	public void disableRoom(ClientRoom room){
		
		if(!rooms.contains(room))
			return;

		int position = rooms.lastIndexOf(room);

		ClientRoom tmpRoom = (ClientRoom)rooms.get(position);
		tmpRoom.setDisabled(true);
		rooms.set(position, tmpRoom);
		
		log("*** SET Room Disabled *** position:"+position+" room:"+tmpRoom);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Drops the room and its index entry without renumbering the others. For example, removing the
	 * room at index 0 of three leaves ids 1 and 2 at positions 0 and 1.
	 */
	public void removeRoom(ClientRoom room){
		rooms.remove(room);
		roomIndex.remove(room);
		notifyDataSetChanged();
	}
	
    /**
     * Does not call notifyDataSetChanged, so the new value applies only as rows are next bound.
     */
    public void setBlockCustomAvatars(boolean blockCustomAvatars) {
		this.blockCustomAvatars = blockCustomAvatars;
	}

	/**
	 * Ids come from getItemId's roomIndex lookup and do not change when earlier rooms are removed.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}	
	
	@Override
	public int getCount() {
		return rooms.size();
	}
	
	public CopyOnWriteArrayList<ClientRoom> getUserRankList() {
		return rooms;
	}
	
	/**
	 * Replaces the list and rebuilds roomIndex from zero, so ids match positions again.
	 */
	public void setUserRankList(CopyOnWriteArrayList<ClientRoom> rooms) {
		this.rooms = rooms;
		roomIndex.clear();
		for(int i=0;i<this.rooms.size();i++){
			roomIndex.put(this.rooms.get(i), Integer.valueOf(i));
		}
		notifyDataSetChanged();
	}	
	
	public Object getItem(int position) {
		if(rooms!=null && rooms.size()>position && rooms.get(position)!=null){
			return rooms.get(position);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Uses the load-time index when the room is in roomIndex. Otherwise, including for a null
	 * slot, it falls back to the current position.
	 */
	public long getItemId(int position) {
		ClientRoom room = (ClientRoom) getItem(position);
		if(room!=null && roomIndex.get(room)!=null){
			return roomIndex.get(room).intValue();
		}
		else{
			return position;
		}
	}
	
	// Logging is disabled
	private void log(String msg){
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ClientRoom room = null;
		
		// An out-of-range or null slot gets a placeholder room built from an empty name, so the
		// row can still be bound.
		if(rooms!=null && rooms.size()>position && rooms.get(position)!=null){
			room = rooms.get(position);
		}
		else{
			room = new ClientRoom("");
		}
		
		PlayerInfo ownerPlayer = room.getOwnerPlayer();
		// This clears the flag on the owner's PlayerInfo object itself, not just for this row, so
		// it stays cleared for anything else holding that object.
		if(blockCustomAvatars && ownerPlayer!=null){
			ownerPlayer.setCustomAvatar(false);
		}
		
		// Reuses the recycled row when one is given. Every widget below is therefore set on every
		// call, so no state is left over from another room.
		View room_row = convertView;
		if (room_row == null) { 
			room_row = inflater.inflate(R.layout.gameitem, null);
		}
		
		
		TextView gameNumber =(TextView)room_row.findViewById(R.id.gameNumber);
		AvatarImage avatar = (AvatarImage)room_row.findViewById(R.id.gameAvatar);
		TextView gameName =(TextView)room_row.findViewById(R.id.gameName);
		TextView gameOwnerName =(TextView)room_row.findViewById(R.id.gameOwnerName);
		TextView gameOwnerLevel =(TextView)room_row.findViewById(R.id.gameOwnerLevel);
		ImageView competitiveSkillLevelImage =(ImageView)room_row.findViewById(R.id.competitiveSkillLevelImage);
		RatingBar playerRatingBar =(RatingBar)room_row.findViewById(R.id.playerRatingBar);
		TextView timeTextView =(TextView)room_row.findViewById(R.id.timeTextView);
		ImageView timeImageView =(ImageView)room_row.findViewById(R.id.timeImageView);
		ImageView bestOfImageView =(ImageView)room_row.findViewById(R.id.bestofImageView);
		TextView countTextView =(TextView)room_row.findViewById(R.id.countTextView);
		ImageView countImageView =(ImageView)room_row.findViewById(R.id.countImageView);
		ImageView gamePrivateImg = (ImageView) room_row
				.findViewById(R.id.gamePrivateImg);
		TextView gamePrivateTextView =(TextView)room_row.findViewById(R.id.gamePrivateTextView);
		ImageView gameChatImageView = (ImageView) room_row
				.findViewById(R.id.gameChatImageView);
		TextView gameChatTextView =(TextView)room_row.findViewById(R.id.gameChatTextView);
		ImageView ratedImageView =(ImageView)room_row.findViewById(R.id.ratedImageView);
		TextView ratedTextView =(TextView)room_row.findViewById(R.id.ratedTextView);
		ImageView goldImageView =(ImageView)room_row.findViewById(R.id.goldImageView);
		TextView goldTextView =(TextView)room_row.findViewById(R.id.goldTextView);


		// Shows a one-based number, so position 0 displays as "1".
		gameNumber.setText(Integer.toString(position+1));
		
		gameName.setText(room.getName());
		
		// Picks the largest threshold the limit reaches. For example, 45 seconds shows "30", 99 or
		// more shows "None", and anything under 15 also shows "None".
		if(room.getLimitSeconds()>=99){
			timeImageView.setImageResource(R.drawable.time_none);
			timeTextView.setText("None");
		}
		else if(room.getLimitSeconds()>=60){
			timeImageView.setImageResource(R.drawable.time_60);
			timeTextView.setText("60");
		}
		else if(room.getLimitSeconds()>=30){
			timeImageView.setImageResource(R.drawable.time_30);
			timeTextView.setText("30");
		}
		else if(room.getLimitSeconds()>=15){
			timeImageView.setImageResource(R.drawable.time_15);
			timeTextView.setText("15");
		}
		else{
			timeImageView.setImageResource(R.drawable.time_none);
			timeTextView.setText("None");
		}
		
		// Any value other than 1, 3, 5 or 7 falls back to the best-of-1 image.
		switch(room.getBestOfGames()){
			case 1:	bestOfImageView.setImageResource(R.drawable.best_of_1); break;
			case 3:	bestOfImageView.setImageResource(R.drawable.best_of_3); break;
			case 5:	bestOfImageView.setImageResource(R.drawable.best_of_5); break;
			case 7:	bestOfImageView.setImageResource(R.drawable.best_of_7); break;
			default: bestOfImageView.setImageResource(R.drawable.best_of_1);
		}

		
		// Reset the avatar image
		avatar.setImageUrl(null, imageLoader);
		// Reset the avatar username overlay
		avatar.setUsernameOverlay(null);
		
		if(ownerPlayer!=null){
			gameOwnerName.setText(ownerPlayer.getName());

			gameOwnerLevel.setText("XP Level: "+ownerPlayer.getLevel());
			playerRatingBar.setRating((float) ownerPlayer.getRating());
			
			// Level 0 or below shows bronze, then one tier per level: 1 silver, 2 gold, 3
			// platinum, 4 diamond, 5 master, and 6 or above grandmaster.
			if(ownerPlayer.getCurrentSeasonGames()<minSeasonGames){
				competitiveSkillLevelImage.setVisibility(View.GONE);
			}
			else{
				int skillLevel = ownerPlayer.getCompetitiveSkillLevel();
				if(skillLevel<1){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_bronze);
				}
				else if(skillLevel<2){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_silver);
				}
				else if(skillLevel<3){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_gold);
				}
				else if(skillLevel<4){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_platinum);
				}
				else if(skillLevel<5){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_diamond);
				}
				else if(skillLevel<6){
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_master);
				}
				else{
					competitiveSkillLevelImage.setImageResource(R.drawable.competitive_grandmaster);
				}
				
				// Visibility must be restored here because a recycled row may have had the badge
				// set to GONE.
				competitiveSkillLevelImage.setVisibility(View.VISIBLE);
			}
			
			int localAvatarIdx = ownerPlayer.getAvatarId();
			log("RoomList playerId: "+ownerPlayer.getPlayerId()+" name: "+ownerPlayer.getName()+" isCustomAvatar: "+ownerPlayer.isCustomAvatar()+ " getCustomAvatarImage: "+ownerPlayer.getCustomAvatarImage()+" getAvatarId:"+ownerPlayer.getAvatarId());
			// An enabled custom image is set directly, with transparent placeholders. A custom
			// avatar without an enabled image is loaded from the player's URL, showing
			// AVATAR_IDS_ALT[0] while loading or on error. Otherwise the local AVATAR_IDS entry at
			// the player's avatar id is used.
			if (ownerPlayer.isCustomAvatar()) {
				if(ownerPlayer.getCustomAvatarImage()!=null && ownerPlayer.getCustomAvatarImage().isEnabled()) {
					avatar.setDefaultImageResId(android.R.color.transparent);
					avatar.setErrorImageResId(android.R.color.transparent);
					avatar.setLocalImageBitmap(null);
					avatar.setAvatar(ownerPlayer.getCustomAvatarImage());
					log("RoomList playerId: "+ownerPlayer.getPlayerId()+" using CustomAvatarImage...");
				} else {
					// Clears the custom image and local bitmap a recycled row may still hold, so
					// only the URL load shows.
					avatar.setAvatar(null);
					avatar.setLocalImageBitmap(null);
					avatar.setDefaultImageResId(CribbagePro.AVATAR_IDS_ALT[0]);
					avatar.setErrorImageResId(CribbagePro.AVATAR_IDS_ALT[0]);

					String url = AvatarLoader.getAvatarURL(ownerPlayer.getPlayerId());
					avatar.setImageUrl(url, imageLoader);
					log("RoomList playerId: "+ownerPlayer.getPlayerId()+" using URL: "+url);
				}
			} else {
				// Not using custom avatar, load from local resources
				avatar.setAvatar(null);
				avatar.setLocalImageBitmap(null);
				avatar.setDefaultImageResId(CribbagePro.AVATAR_IDS[localAvatarIdx]);
				avatar.setErrorImageResId(CribbagePro.AVATAR_IDS[localAvatarIdx]);
				
				// Only avatar index 0 gets the player's name drawn over it.
				if(localAvatarIdx==0) {
					// Default avatar, overlay the player's name
					avatar.setUsernameOverlay(ownerPlayer.getName());
				}
				
				log("RoomList playerId: "+ownerPlayer.getPlayerId()+" using local avatar id: "+ownerPlayer.getAvatarId());
			}
		}
		else{
			// A room without an owner gets the first default avatar and blank owner text.
			avatar.setImageResource(CribbagePro.AVATAR_IDS[0]);
			gameOwnerName.setText("");
			gameOwnerLevel.setText("");
			playerRatingBar.setRating(0);
		}
		
		// Private takes precedence over an invite. An invited friend id greater than 1 marks the
		// room "Invited".
		if (room.isPrivate()) {
			gamePrivateImg.setImageResource(R.drawable.private_game);
			gamePrivateTextView.setText("Private");
		} else if(room.getInvitedFriendPlayerId()>1){
			gamePrivateImg.setImageResource(R.drawable.private_game);
			gamePrivateTextView.setText("Invited");
		}
		else {
			gamePrivateImg.setImageResource(R.drawable.open_game);
			gamePrivateTextView.setText("Open");
		}

		if (room.isGameChat()) {
			gameChatImageView.setImageResource(R.drawable.chat_enabled);
			gameChatTextView.setText("Chat");
		} else {
			gameChatImageView.setImageResource(R.drawable.chat_disabled);
			gameChatTextView.setText("No Chat");
		}

		if (room.isGamePoints()) {
			ratedImageView.setImageResource(R.drawable.rated_game);
			ratedTextView.setText("Rated");
		} else {
			ratedImageView.setImageResource(R.drawable.not_rated_game);
			ratedTextView.setText("Unrated");
		}
		
		
		// Manual counting adds "Mug" when mugging is allowed. Auto counting ignores that setting.
		if (!room.isUserAutoPeg()) {
			countImageView.setImageResource(R.drawable.count_man);
			if(room.isAllowMug()){
				countTextView.setText("Man. Mug");
			}
			else{
				countTextView.setText("Man.");
			}
		} else {
			countImageView.setImageResource(R.drawable.count_auto);
			countTextView.setText("Auto");
		}
		
		// A positive gold value swaps the rated indicator for the gold amount. Both pairs are set
		// in each branch because the row may be recycled.
		if(room.getGoldValue()>0){
			ratedImageView.setVisibility(View.INVISIBLE);
			ratedTextView.setVisibility(View.INVISIBLE);
			goldImageView.setVisibility(View.VISIBLE);
			goldTextView.setVisibility(View.VISIBLE);
			
			goldTextView.setText(String.valueOf(room.getGoldValue()));
		}
		else{
			ratedImageView.setVisibility(View.VISIBLE);
			ratedTextView.setVisibility(View.VISIBLE);
			goldTextView.setVisibility(View.INVISIBLE);
			goldImageView.setVisibility(View.INVISIBLE);
		}
		
		// Overlay priority: a scheduled start time above 100 comes first, then an invited friend,
		// and otherwise the overlay is hidden.
		TextView overlayTextView = (TextView)room_row.findViewById(R.id.overlayTextView);
		if(room.getScheduledStartTime()>100){
			overlayTextView.setBackgroundResource(R.drawable.black_opaque_box);
			overlayTextView.setGravity(Gravity.CENTER);
			overlayTextView.setTextSize(18);
			overlayTextView.setVisibility(View.VISIBLE);

			// The start time is treated as epoch milliseconds and printed as a short date plus
			// "hh:mm aa zzz" in the device's default time zone.
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT); //load the date format instance
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa zzz");
			dateFormat.setTimeZone(TimeZone.getDefault()); //use the default time zone
			timeFormat.setTimeZone(TimeZone.getDefault());
			Date startDate = new Date(room.getScheduledStartTime());
			String startDateStr = dateFormat.format(startDate) + " " +timeFormat.format(startDate); //format raw date to a printable format

			if(room.isPlayerWaiting()){
				overlayTextView.setTextColor(Color.GREEN);
				overlayTextView.setText("Opp. Waiting!\nStart Time:\n"+startDateStr);
			} else {
				// Determine if game is about to start or already started
				long minutesRemaining = room.getMinutesUntilStart();
				// For example, 5 minutes left shows green, -2 shows red because the game has
				// started, and 10 shows white.
				if(minutesRemaining>=0 && minutesRemaining<7){
					// About to start
					overlayTextView.setTextColor(Color.GREEN);
				} else if(minutesRemaining<0){
					// Already started
					overlayTextView.setTextColor(Color.RED);
				} else {
					// Haven't started yet
					overlayTextView.setTextColor(Color.WHITE);
				}
				overlayTextView.setText("Start Time:\n"+startDateStr);
			}
		} else if(room.getInvitedFriendPlayerId()>1){
			overlayTextView.setBackgroundResource(R.drawable.black_semi_opaque_box);
			overlayTextView.setGravity(Gravity.TOP | Gravity.LEFT);
			overlayTextView.setTextSize(12);
			overlayTextView.setTextColor(Color.WHITE);
			
			String type = "Game";
			// A gold value above zero labels the invite a contest.
			if(room.getGoldValue()>0){
				type = "Contest";
			}
			overlayTextView.setText(" - Invited "+type+" - ");
			overlayTextView.setVisibility(View.VISIBLE);
		} else {
			overlayTextView.setVisibility(View.GONE);
		}

		// Rows showing a start-time or invite overlay skip this block, so setEnabled is not called
		// for them on this pass.
		if(overlayTextView.getVisibility()==View.GONE){
			if(room.isDisabled()){
				room_row.setEnabled(false);
				
				overlayTextView.setBackgroundResource(R.drawable.black_opaque_box);
				overlayTextView.setGravity(Gravity.CENTER);
				overlayTextView.setTextSize(18);
				overlayTextView.setTextColor(Color.WHITE);
				overlayTextView.setText("Game Starting...");
				overlayTextView.setVisibility(View.VISIBLE);
			}
			else{
				room_row.setEnabled(true);
			}
		}
		return room_row;
	}	
}
