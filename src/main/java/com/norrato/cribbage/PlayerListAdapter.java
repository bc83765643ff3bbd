/*
 * Fills a list view with player names and colours each row's background. A row is highlighted if
 * its player id is in highlightedIds. Otherwise, a friend whose friend type is 2 or more gets
 * gold, and every other row gets the plain background. A trailing asterisk on a name is removed
 * and shows a gold icon instead. The friends and highlight lists can be swapped later, and the
 * view is then redrawn.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.model.PlayerInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayerListAdapter extends BaseAdapter {

	private ArrayList<PlayerInfo> players;
	private LayoutInflater inflater;
	private List<PlayerInfo> friends;
	private List<Long> highlightedIds;
	
	 public PlayerListAdapter(Context context, ArrayList<PlayerInfo> players, List<PlayerInfo> friends, List<Long> highlightedIds) {
	        //Init the info
		 	this.players = players;
		 	this.friends = friends;
		 	this.highlightedIds = highlightedIds;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		PlayerInfo player;
		// A position past the end of the list gets a "Loading" placeholder player, so the row
		// still draws.
		if (players != null && players.size() > 0 && players.size() - 1 >= position) {
			player = players.get(position);
		}
		else {
			player = new PlayerInfo("Loading", 0, 0, 0, false, null);
		}
		View row = convertView;

		// A recycled row is reused, so every branch below must reset its background and icon
		// visibility.
		if (row == null) {
			row = inflater.inflate(R.layout.playeritem, null);
		}

		// Highlighting takes precedence over friend colouring.
		if (highlightedIds != null && highlightedIds.contains(player.getPlayerId())) {
			row.setBackgroundResource(R.drawable.rank_bg_block);
		}
		else if (friends != null && friends.contains(player)) {
			//Match
			PlayerInfo friend = friends.get(friends.indexOf(player));
			if (friend != null && friend.getFriendType() >= 2) {
				row.setBackgroundResource(R.drawable.rank_bg_gold);
			}
			else {
				row.setBackgroundResource(R.drawable.rank_bg);
			}
		}
		else {
			row.setBackgroundResource(R.drawable.rank_bg);
		}
		
		//Set values
		ImageView goldTag = (ImageView) row.findViewById(R.id.goldIcon);

		String name = player.getName();
		// For example, "Ann*" is shown as "Ann" with the gold icon visible.
		if (name.endsWith("*")) {
			name = name.substring(0, name.length() - 1);
			goldTag.setVisibility(View.VISIBLE);
		}
		else {
			goldTag.setVisibility(View.GONE);
		}
		TextView nameView = ((TextView) row.findViewById(R.id.playerName));
		nameView.setText(name);

		return row;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Replaces both lists before redrawing, so the new rows see the updated friends and
	 * highlights.
	 */
	public void notifyDataSetChanged(List<PlayerInfo> friends, List<Long> highlightedIds) {
        this.friends = friends;
        this.highlightedIds = highlightedIds;
		notifyDataSetChanged();
	}
}
