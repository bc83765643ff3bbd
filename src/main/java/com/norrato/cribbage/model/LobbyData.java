/*
 * Bundles a set of player entries and a set of room entries into one serializable value; the
 * constructor keeps the given sets and the getters return those same references.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.Set;

public class LobbyData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Set<PlayerInfo> players;
	private Set<RoomInfo> rooms;
	
	public LobbyData( Set<PlayerInfo> players, Set<RoomInfo> rooms ) {
		this.players = players;
		this.rooms = rooms;
	}

	public Set<PlayerInfo> getPlayers() {
		return players;
	}

	public Set<RoomInfo> getRooms() {
		return rooms;
	}
	
	
		
}
