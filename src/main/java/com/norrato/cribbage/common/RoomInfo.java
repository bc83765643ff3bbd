package com.norrato.cribbage.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object to transfer information about a room to join/create 
 */
public class RoomInfo implements Serializable {
	
	/**
	 * Java serialization compares this value when reading an object. Mismatched client and server
	 * copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private int maxPlayers;
	private boolean started;
	private List<PlayerInfo> players;
	private int limitSeconds;
	private int lat;
	private int lon;
	private long createStamp; // when created
	private String name;
	private boolean isPrivate;
	private int bestOfGames;
	private boolean userAutoPeg;
	private boolean allowMug;
	private int goldValue;
	private boolean gameChat;
	
	/** Room constructor */
	public RoomInfo(long roomId, int maxPlayers, boolean started, int limitSeconds, int lat, int lon, long createStamp, String name, boolean isPrivate, boolean userAutoPeg, boolean allowMug, int bestOfGames, int goldValue, boolean gameChat) {
		this.id = roomId;
		this.maxPlayers = maxPlayers;
		this.started = started;
		// Every room starts with an empty list. The constructor adds no players; callers fill the
		// list through getPlayers or setPlayers.
		this.players = new ArrayList<PlayerInfo>(0);
		this.limitSeconds = limitSeconds;
		this.lat = lat;
		this.lon = lon;
		this.createStamp = createStamp;
		this.name = name;
		this.isPrivate = isPrivate;
		this.userAutoPeg = userAutoPeg;
		this.allowMug = allowMug;
		this.bestOfGames = bestOfGames;
		this.goldValue = goldValue;
		this.gameChat = gameChat;
	}

	/** Get the id of the room */
	public long getId() {
		return id;
	}

	/** Get whether or not the game has started */
	public boolean isStarted() {
		return started;
	}

	/** Get the max number of players allowed in the room */
	public int getMaxPlayers() {
		return maxPlayers;
	}

	/** Get a list of players currently in the room */
	public List<PlayerInfo> getPlayers() {
		// Returns the field itself, not a copy. A caller adding or removing players changes this
		// room and what isFull reports.
		return players;
	}

	/** Set the list of players currently in the room */
	public void setPlayers(List<PlayerInfo> players) {
		// Stores the given list itself. A null list makes isFull and toString throw
		// NullPointerException.
		this.players = players;
	}

	/** Returns true if there are not any more players allowed in to this room (current player count has reached max) */
	public boolean isFull() {
		// The test is >= rather than ==, so a room stays full even if the list grows past
		// maxPlayers. A maxPlayers of 0 or less makes the room always full.
		return (players.size() >= maxPlayers);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id takes part in hashing, and its upper and lower 32 bits are XOR-folded into
		// one int. Example: id 5 gives 31*1+5=36.
		result = prime * result + (int)(id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RoomInfo other = (RoomInfo) obj;
		// Two snapshots of the same room with different players, names or settings are equal.
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Each player is printed through PlayerInfo.toString.
		return "room["+id+"] Name:"+name+" Players:"+Arrays.toString(players.toArray())+" bestOfGames:"+bestOfGames;
	}

	/** Get time limit for play */
	public int getLimitSeconds() {
		return limitSeconds;
	}

	/** Set time limit for play */
	public void setLimitSeconds(int limitSeconds) {
		this.limitSeconds = limitSeconds;
	}

	/** Get the name of the room */
	public String getName() {
		return name;
	}

	/** Set the name of the room */
	public void setName(String name) {
		this.name = name;
	}

	/** Get whether or not this is a private room */
	public boolean isPrivate() {
		return isPrivate;
	}

	/** Set whether or not this is a private room */
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/** Set the maximum number of players allowed */
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	/** Set room id */
	public void setId(long id) {
		// The id drives both hashCode and equals. Changing it while the room is a key in a
		// hash-based map or set leaves the entry under its old hash.
		this.id = id;
	}

	/** Set if room has started */
	public void setStarted(boolean started) {
		this.started = started;
	}

	/** Get latitude */
	public int getLat() {
		return lat;
	}

	/** Set latitude */
	public void setLat(int lat) {
		this.lat = lat;
	}

	/** Get longitude */
	public int getLon() {
		return lon;
	}

	/** Set longitude */
	public void setLon(int lon) {
		this.lon = lon;
	}

	/** Room created timestamp */
	public long getCreateStamp() {
		return createStamp;
	}

	/** Room created timestamp */
	public void setCreateStamp(long createStamp) {
		this.createStamp = createStamp;
	}

	/** Get user auto-peg */
	public boolean isUserAutoPeg() {
		return userAutoPeg;
	}

	/** Set user auto-peg */
	public void setUserAutoPeg(boolean userAutoPeg) {
		this.userAutoPeg = userAutoPeg;
	}

	/** Get whether mugging is allowed */
	public boolean isAllowMug() {
		return allowMug;
	}

	/** Set whether mugging is allowed */
	public void setAllowMug(boolean allowMug) {
		this.allowMug = allowMug;
	}

	/** Get best-of-games */
	public int getBestOfGames() {
		return bestOfGames;
	}

	/** Set best-of-games */
	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

	/** Get gold value */
	public int getGoldValue() {
		return goldValue;
	}

	/** Set gold value */
	public void setGoldValue(int goldValue) {
		this.goldValue = goldValue;
	}

	/** Is game chat on for any games played in this room */
	public boolean isGameChat() {
		return gameChat;
	}

	/** Set whether game chat is on for any games played in this room */
	public void setGameChat(boolean gameChat) {
		this.gameChat = gameChat;
	}

}
