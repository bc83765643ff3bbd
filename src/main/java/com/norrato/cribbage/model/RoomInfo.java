/*
 * Serializable record of one game room's settings and state: id, name, seat limit, players,
 * timing, location and game options. Two rooms count as the same room when their ids match. The
 * constructor takes the main settings and starts the player list empty. Scheduling, waiting,
 * invite and competitive fields start at defaults and change only through setters.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int bestOfGames;
	private long createStamp;
	private int goldValue;
	private String id;
	private int maxPlayers;
	private List<PlayerInfo> players;
	private boolean started;
	private int limitSeconds;
	/**
	 * Latitude and longitude are stored as ints exactly as passed in.
	 */
	private int lat, lon;
	private String name;
	private boolean isPrivate;
	private boolean userAutoPeg;
	private boolean allowMug;
	private boolean gameChat;
	private boolean gamePoints;
	private long scheduledStartTime;
	private boolean playerWaiting;
	private int rescheduleCount;
	private long invitedFriendPlayerId;
	private int playerLevelMin;
	private boolean competitiveMode;
	
	/**
	 * Only the constructor creates the player list, starting empty, so isFull is false until
	 * players are added whenever maxPlayers is above 0.
	 */
	public RoomInfo(String id, int maxPlayers, boolean started, int limitSeconds, int latitude, int longitude, long createStamp, String name, boolean isPrivate, boolean userAutoPeg, boolean allowMug
			, int bestOfGames, int goldValue, boolean gameChat, boolean gamePoints, int playerLevelMin) {
		super();
		this.id = id;
		this.maxPlayers = maxPlayers;
		this.started = started;
		this.players = new ArrayList<PlayerInfo>(0);
		this.limitSeconds = limitSeconds;
		this.lat = latitude;
		this.lon = longitude;
		this.createStamp = createStamp;
		this.name = name;
		this.isPrivate = isPrivate;
		this.userAutoPeg = userAutoPeg;
		this.allowMug = allowMug;
		this.bestOfGames = bestOfGames;
		this.goldValue = goldValue;
		this.gameChat = gameChat;
		this.gamePoints = gamePoints;
		// A start time of 0 keeps isSavedGame false until a setter raises it above 100.
		this.scheduledStartTime = 0; // default
		this.playerWaiting = false; // default
		this.rescheduleCount = 0; // default
		this.invitedFriendPlayerId = 0; // default
		this.playerLevelMin = playerLevelMin;
		this.competitiveMode = false;//default
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RoomInfo other = (RoomInfo) obj;
		// Equality uses only the id; a room whose id is null equals only itself, through the
		// identity check above.
		if (id != null && other.id != null) {
			if (!id.equals(other.id))
				return false;
		} else {
			return false;
		}
		return true;
	}

	public int getBestOfGames() {
		return bestOfGames;
	}
	
	public long getCreateStamp() {
		return createStamp;
	}

	public int getGoldValue() {
		return goldValue;
	}

	public String getId() {
		return id;
	}

	public long getInvitedFriendPlayerId() {
		return invitedFriendPlayerId;
	}

	public int getLat() {
		return lat;
	}

	public int getLimitSeconds() {
		return limitSeconds;
	}

	public int getLon() {
		return lon;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public String getName() {
		return name;
	}

	public int getPlayerLevelMin() {
		return playerLevelMin;
	}

	/**
	 * Returns the live list, so a caller's changes affect isFull and toString.
	 */
	public List<PlayerInfo> getPlayers() {
		return players;
	}
	
	public int getRescheduleCount() {
		return rescheduleCount;
	}

	public long getScheduledStartTime() {
		return scheduledStartTime;
	}

	@Override
	public int hashCode() {
		// Hashes only the id to match equals, so the id must be non-null before the room goes into
		// a hash-based collection.
		return this.id.hashCode();
	}

	public boolean isAllowMug() {
		return allowMug;
	}

	public boolean isCompetitiveMode() {
		return competitiveMode;
	}

	public boolean isFull() {
		// Two players with a max of 2 gives true, and a max of 0 always gives true.
		return this.players.size() >= this.maxPlayers;
	}

	public boolean isGameChat() {
		return gameChat;
	}

	public boolean isGamePoints() {
		return gamePoints;
	}
	public boolean isPlayerWaiting() {
		return playerWaiting;
	}
	
	public boolean isPrivate() {return isPrivate;}
	
	public boolean isSavedGame() {
		// A room counts as saved only when the scheduled start is above 100: 100 gives false and
		// 101 gives true, and the default of 0 gives false.
		return 100 < this.scheduledStartTime;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	
	public boolean isUserAutoPeg() {
		return userAutoPeg;
	}

	public void setAllowMug(boolean allowMug) {
		this.allowMug = allowMug;
	}

	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

	public void setCompetitiveMode(boolean competitiveMode) {
		this.competitiveMode = competitiveMode;
	}
	
	public void setCreateStamp(long createStamp) {
		this.createStamp = createStamp;
	}

	public void setGameChat(boolean gameChat) {
		this.gameChat = gameChat;
	}

	public void setGamePoints(boolean gamePoints) {
		this.gamePoints = gamePoints;
	}

	public void setGoldValue(int goldValue) {
		this.goldValue = goldValue;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInvitedFriendPlayerId(long invitedFriendPlayerId) {
		this.invitedFriendPlayerId = invitedFriendPlayerId;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public void setLimitSeconds(int limitSeconds) {
		this.limitSeconds = limitSeconds;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}


	public void setName(String name) {
		this.name = name;
	}

	public void setPlayerLevelMin(int playerLevelMin) {
		this.playerLevelMin = playerLevelMin;
	}

	public void setPlayerWaiting(boolean playerWaiting) {
		this.playerWaiting = playerWaiting;
	}

	/**
	 * The list is stored as given and must be non-null for isFull and toString.
	 */
	public void setPlayers(List<PlayerInfo> players) {
		this.players = players;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setRescheduleCount(int rescheduleCount) {
		this.rescheduleCount = rescheduleCount;
	}


	public void setScheduledStartTime(long scheduledStartTime) {
		this.scheduledStartTime = scheduledStartTime;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public void setUserAutoPeg(boolean userAutoPeg) {
		this.userAutoPeg = userAutoPeg;
	}
	
	@Override
	public String toString() {
		// Players are printed with each PlayerInfo's own toString.
		return "room[" + id+"] Name:"+name+" Players:"+
		Arrays.toString(this.players.toArray()) + " bestOfGames:"+bestOfGames;
	}

}
