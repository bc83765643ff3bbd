package com.norrato.cribbage.common;

import java.io.Serializable;
import java.util.Date;

/** Object to transfer info about a player */
public class PlayerInfo implements Serializable {
	
	/**
	 * Java serialization compares this value when reading an object. Client and server copies with
	 * different values fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private long playerId;
	private String password;
	private int avatarId;
	private int level;
	private int playerPosition;
	private long lastClientMessageKey;
	private long timedEventStart;
	private String minClientVersion;
	private String serverMessage;
	private long gamesPlayedToday;
	private Date firstMultiPlayedDt;
	private boolean customAvatar;
	private String SimSerial;
	private int status;
	private int gameProtocolVersion;
	private int friendType;
	private int unreadPrivateMessageCount;
	/**
	 * These start at zero. The last constructor sets none of gold, rating or points, so they stay
	 * at these defaults there.
	 */
	private double gold = 0d;
	private float rating = 0f;
	private int points = 0;
	
	/**
	 * Builds a player with seat and message state. minClientVersion, serverMessage,
	 * firstMultiPlayedDt and SimSerial stay null, and gold stays 0.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, int level, int playerPosition, long lastClientMessageKey, long timedEventStart, boolean customAvatar, float rating) {
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = playerPosition;
		this.lastClientMessageKey = lastClientMessageKey;
		this.timedEventStart = timedEventStart;
		this.customAvatar = customAvatar;
		this.status = 0;
		this.friendType = 0;
		unreadPrivateMessageCount = 0;
		this.rating = rating;
		this.points = 0;
	}

	/**
	 * Builds a player with version, message, daily-count and gold data. Seat position, message key
	 * and timed event start are all zeroed.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, int level, String minClientVersion, String serverMessage, long gamesPlayedToday, Date firstMultiPlayedDt, boolean customAvatar, int status, int gameProtocolVersion, double gold, float rating) {
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0L;
		this.timedEventStart = 0L;
		this.minClientVersion = minClientVersion;
		this.serverMessage = serverMessage;
		this.gamesPlayedToday = gamesPlayedToday;
		this.firstMultiPlayedDt = firstMultiPlayedDt;
		this.customAvatar = customAvatar;
		this.status = status;
		this.gameProtocolVersion = gameProtocolVersion;
		this.friendType = 0;
		unreadPrivateMessageCount = 0;
		this.gold = gold;
		this.rating = rating;
		this.points = 0;
	}
		
	/**
	 * Minimal form that sets only identity and avatar fields. Rating and gold keep their zero
	 * defaults, and every String and Date field stays null.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, int level, boolean customAvatar) {
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0L;
		this.timedEventStart = 0L;
		this.customAvatar = customAvatar;
		this.status = 0;
		this.friendType = 0;
		unreadPrivateMessageCount = 0;
		this.points = 0;
	}


	/** Get player's name */
	public String getName() {
		return name;
	}

	/** Set player name */
	public void setName(String name) {
		this.name = name;
	}

	/** Get player id of the player */
	public long getPlayerId() {
		return playerId;
	}

	/** Set player id of the player */
	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	/** Get avatar ID */
	public int getAvatarId() {
		return avatarId;
	}

	/** Set avatar ID */
	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals: playerId, avatarId and name. Each step is done in
		// long and the final cast keeps the low 32 bits. Example: playerId 2, avatarId 3 and name
		// null give 31+2=33, then 33*31+3=1026, then 1026*31+0=31806.
		final int prime = 31;
		long result = 1;
		result = prime * result + playerId;
		result = prime * result + avatarId;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return (int) result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes must match exactly, a subclass instance never equals a PlayerInfo, even
		// with the same fields.
		if (getClass() != obj.getClass())
			return false;
		final PlayerInfo other = (PlayerInfo) obj;
		// Equality ignores position, level, password, gold, rating and every other field. Two
		// objects with the same id, avatar and name are equal whatever the rest holds.
		if (playerId != other.playerId)
			return false;
		if (avatarId != other.avatarId)
			return false;
		// A null name equals only another null name.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Only name, id, position and message key appear here. Password, gold and rating are not
		// part of this string.
		return "[PlayerInfo] name:"+name+" playerId:"+playerId+" playerPosition:"+playerPosition+" lastClientMessageKey:"+lastClientMessageKey;
	}

	/** Get password */
	public String getPassword() {
		return password;
	}

	/** Set password */
	public void setPassword(String password) {
		this.password = password;
	}

	/** Get the level */
	public int getLevel() {
		return level;
	}

	/** Set the level */
	public void setLevel(int level) {
		this.level = level;
	}

	/** Get the player position */
	public int getPlayerPosition() {
		return playerPosition;
	}

	/** Set the player position */
	public void setPlayerPosition(int playerPosition) {
		this.playerPosition = playerPosition;
	}

	/** Get the last client message key */
	public long getLastClientMessageKey() {
		return lastClientMessageKey;
	}

	/** Set the last client message key */
	public void setLastClientMessageKey(long lastClientMessageKey) {
		this.lastClientMessageKey = lastClientMessageKey;
	}

	/** Set the player id of the player */
	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	/** Get timed event start for the player */
	public long getTimedEventStart() {
		return timedEventStart;
	}

	/** Set timed event start for the player */
	public void setTimedEventStart(long timedEventStart) {
		this.timedEventStart = timedEventStart;
	}

	/** Get minimum client version */
	public String getMinClientVersion() {
		return minClientVersion;
	}

	/** Set minimum client version */
	public void setMinClientVersion(String minClientVersion) {
		this.minClientVersion = minClientVersion;
	}

	/** Get server message */
	public String getServerMessage() {
		return serverMessage;
	}

	/** Set server message */
	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	/** Get games played today */
	public long getGamesPlayedToday() {
		return gamesPlayedToday;
	}

	/** Set games played today */
	public void setGamesPlayedToday(long gamesPlayedToday) {
		this.gamesPlayedToday = gamesPlayedToday;
	}

	/** Get first multiplayer play date for this player */
	public Date getFirstMultiPlayedDt() {
		return firstMultiPlayedDt;
	}

	/** Set first multiplayer play date for this player */
	public void setFirstMultiPlayedDt(Date firstMultiPlayedDt) {
		this.firstMultiPlayedDt = firstMultiPlayedDt;
	}

	/** Get whether a custom avatar is used */
	public boolean isCustomAvatar() {
		return customAvatar;
	}

	/** Set whether a custom avatar is used */
	public void setCustomAvatar(boolean custom_avatar) {
		this.customAvatar = custom_avatar;
	}

	/** Get SIM serial */
	public String getSimSerial() {
		return SimSerial;
	}

	/** Set SIM serial */
	public void setSimSerial(String simSerial) {
		SimSerial = simSerial;
	}

	/** Get status */
	public int getStatus() {
		return status;
	}

	/** Set status */
	public void setStatus(int status) {
		this.status = status;
	}

	/** Get game protocol version */
	public int getGameProtocolVersion() {
		return gameProtocolVersion;
	}

	/** Set game protocol version */
	public void setGameProtocolVersion(int gameProtocolVersion) {
		this.gameProtocolVersion = gameProtocolVersion;
	}

	/** Get friend type */
	public int getFriendType() {
		return friendType;
	}

	/** Set friend type */
	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}

	/** Get unread private message count */
	public int getUnreadPrivateMessageCount() {
		return unreadPrivateMessageCount;
	}

	/** Set unread private message count */
	public void setUnreadPrivateMessageCount(int unreadPrivateMessagesCount) {
		this.unreadPrivateMessageCount = unreadPrivateMessagesCount;
	}

	public double getGold() {
		return gold;
	}

	public void setGold(double gold) {
		this.gold = gold;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}
	
	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

}
