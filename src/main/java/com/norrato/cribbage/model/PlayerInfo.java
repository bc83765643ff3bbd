/*
 * Holds one player's profile, account, ranking and game statistics as a serializable value object
 * reached through getters and setters. Identity rests on playerId alone: equals and hashCode
 * ignore every other field. compareTo orders by name, case-insensitively and in descending order.
 * The four constructors fill different subsets of fields; anything a constructor does not assign
 * keeps its field initializer or the Java default, and every constructor sets
 * competitiveLeaderboardBest to Integer.MAX_VALUE.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.Date;

/**
 * No field is transient, so serializing an instance also writes password and customAvatarImage,
 * and Avatar must be serializable or writeObject throws NotSerializableException.
 */
public class PlayerInfo implements Comparable<PlayerInfo>,Serializable
{
	/**
	 * Explicit stream id checked on deserialization; changing it makes previously serialized
	 * instances fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private long playerId;
	private int level;
	private String minClientVersion;
	private String serverMessage;
	private long gamesPlayedToday;
	private Date firstMultiPlayedDt;
	private boolean customAvatar;
	private Avatar customAvatarImage;
	private int status;
	private int gameProtocolVersion;
	
	private int playerPosition; 
	private long lastClientMessageKey;
	
	private long timedEventStart;
	
	private int friendType;
	private int unreadPrivateMessageCount;
	private int avatarId;
	private String password;
	/**
	 * These initializers apply under every constructor; constructors that do not mention these
	 * fields leave them at these values.
	 */
	private long allGamesPlayed = 0;
	private long manGamesPlayed = 0;
	private boolean hasAddress = false;
	private double gold = 0;
	private float rating = 0;
	private int points = 0;
	private float competitiveSkillRating = 0;
	private int competitiveSkillLevel = 0;
	private int currentSeasonGames = 0;
	/**
	 * Starts at Integer.MAX_VALUE, not 0, and each constructor assigns it again, so a new instance
	 * holds that value until setCompetitiveLeaderboardBest is called.
	 */
	private int competitiveLeaderboardBest = Integer.MAX_VALUE;
	
	/**
	 * These statistics are filled only by the constructor that takes playerId first, or by
	 * setters; the other constructors leave them at 0.
	 */
	private int score;
	private int skunk;
	private int xskunk;
	private int total;
	private int wins;
	private int losses;
	private int unfinished;
	private int twentynine;
	/**
	 * No constructor assigns this; it stays null until setSimSerial is called.
	 */
	private String SimSerial;
	
	/**
	 * Sets identity and avatar fields only; position, message key, timed-event start, status and
	 * friend type are set to 0 explicitly, and String fields such as minClientVersion and
	 * serverMessage stay null.
	 */
	public PlayerInfo(String userName, long playerId, int avatarId, int level, boolean customAvatar, Avatar customAvatarImage) 
	{
		this.name = userName;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0;
		this.timedEventStart = 0;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = 0;
		this.friendType = 0;
		this.unreadPrivateMessageCount=0;
		
		this.points = 0;
		this.competitiveLeaderboardBest = Integer.MAX_VALUE;
	}
	/**
	 * Adds minClientVersion, serverMessage, gamesPlayedToday, firstMultiPlayedDt, status,
	 * gameProtocolVersion, gold and rating, and keeps the passed Date reference rather than a
	 * copy.
	 */
	public PlayerInfo(String userName, long playerId, int avatarId, int level, String minClientVersion, String serverMessage, long gamesPlayedToday, Date firstMultiPlayedDt, boolean customAvatar, int status, int gameProtocolVersion, double gold, float rating,Avatar customAvatarImage) 
	{
		this.name = userName;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0;
		this.timedEventStart = 0;
		this.minClientVersion = minClientVersion;
		this.serverMessage = serverMessage;
		this.gamesPlayedToday = gamesPlayedToday;
		this.firstMultiPlayedDt = firstMultiPlayedDt;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = status;
		this.gameProtocolVersion = gameProtocolVersion;
		this.friendType = 0;
		this.unreadPrivateMessageCount= 0;
		this.gold = gold;
		this.rating = rating;
		this.points = 0;
		this.competitiveLeaderboardBest = Integer.MAX_VALUE;
	}
	/**
	 * Takes playerPosition, lastClientMessageKey and timedEventStart in place of the account
	 * fields; status and friendType are reset to 0.
	 */
	public PlayerInfo(String userName, long playerId, int avatarId, int level, int playerPosition, long lastClientMessageKey, long timedEventStart, boolean customAvatar, float rating,Avatar customAvatarImage) 
	{
		this.name = userName;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = playerPosition;
		this.lastClientMessageKey = lastClientMessageKey;
		this.timedEventStart = timedEventStart;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = 0;
		this.friendType = 0;
		this.unreadPrivateMessageCount= 0;
		this.rating = rating;
		this.points = 0;
		this.competitiveLeaderboardBest = Integer.MAX_VALUE;
	}
	/**
	 * Parameter order differs from the other constructors (playerId first, name fourth), and the
	 * seven int statistics sit side by side, so swapped arguments of the same type still compile.
	 * playerPosition, lastClientMessageKey and timedEventStart stay at 0.
	 */
	public PlayerInfo(long playerId, int avatarId, boolean customAvatar, String name, int level,int score, int skunk, int xskunk, int total, int wins, int losses, int unfinished, Avatar customAvatarImage) 
	{
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.name = name;
		this.level = level;
		this.score = score;
		this.skunk = skunk;
		this.xskunk = xskunk;
		this.wins = wins;
		this.losses = losses;
		this.unfinished = unfinished;
		this.total = total;
		this.twentynine = 0;
		this.competitiveLeaderboardBest = Integer.MAX_VALUE;
			
	}
	/**
	 * Requires the exact same class, so a subclass instance never equals a PlayerInfo; two
	 * instances with the same playerId but different names or scores are equal.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) 
		{
			return true;
		}
		if (obj == null) 
		{
			return false;
		}
		if (getClass() != obj.getClass()) 
		{
			return false;
		}
		final PlayerInfo other = (PlayerInfo) obj;
		return playerId == other.playerId;
	}
	public long getAllGamesPlayed() 
	{
		return allGamesPlayed;
	}
	public int getAvatarId() 
	{
		return avatarId;
	}


	public int getCompetitiveLeaderboardBest() {
		return competitiveLeaderboardBest;
	}

	public int getCompetitiveSkillLevel() {
		return competitiveSkillLevel;
	}

	public float getCompetitiveSkillRating() {
		return competitiveSkillRating;
	}

	public int getCurrentSeasonGames() {
		return currentSeasonGames;
	}
	
	public Avatar getCustomAvatarImage()
	{
		return customAvatarImage;
	}

	/**
	 * Returns the stored Date itself, so a caller changing it changes this object too.
	 */
	public Date getFirstMultiPlayedDt() {
		return firstMultiPlayedDt;
	}

	public int getFriendType() 
	{
		return friendType;
	}
	
	public int getGameProtocolVersion() {
		return gameProtocolVersion;
	}
	
	public long getGamesPlayedToday() {
		return gamesPlayedToday;
	}

	public double getGold() {
		return gold;
	}
	
	public long getLastClientMessageKey() 
	{
		return lastClientMessageKey;
	}

	public int getLevel() 
	{
		return level;
	}

	public int getLosses() 
	{
		return losses;
	}
	
	public long getManGamesPlayed() 
	{
		return manGamesPlayed;
	}
	
	public String getMinClientVersion()
	{
		return minClientVersion;
	}
	
	public String getName() 
	{
		return name;
	}
	
	/**
	 * No constructor assigns the password, so this is null until setPassword is called.
	 */
	public String getPassword() 
	{
		return password;
	}
	
	public long getPlayerId() 
	{
		return playerId;
	}
	
	public int getPlayerPosition() 
	{
		return playerPosition;
	}
	
	public int getPoints() {
		return points;
	}
	
	public float getRating() {
		return rating;
	}
	
	public int getScore() 
	{
		return score;
	}
	
	public String getServerMessage() 
	{
		return serverMessage;
	}
	
	public String getSimSerial() 
	{
		return SimSerial;
	}
	
	public int getSkunk() 
	{
		return skunk;
	}
	
	public int getStatus() 
	{
		return status;
	}
	
	public long getTimedEventStart() 
	{
		return timedEventStart;
	}
	
	public int getTotal() 
	{
		return total;
	}
	
	public int getTwentynine() 
	{
		return twentynine;
	}
	
	public int getUnfinished() 
	{
		return unfinished;
	}
	
	public int getUnreadPrivateMessageCount()
	{
		return unreadPrivateMessageCount;
	}
	public int getWins() 
	{
		return wins;
	}
	public int getXskunk() 
	{
		return xskunk;
	}
	
	/**
	 * Uses only playerId, matching equals. The cast keeps the low 32 bits, so ids that differ only
	 * above bit 31 share a hash; playerId 5 gives 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (playerId);
		return result;
	}
	public boolean isCustomAvatar() 
	{
		return customAvatar;
	}
	
	public boolean isHasAddress() {
		return hasAddress;
	}
	public void setAllGamesPlayed(long allGamesPlayed) {
		this.allGamesPlayed = allGamesPlayed;
	}
	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}
	public void setCompetitiveLeaderboardBest(int competitiveLeaderboardBest) {
		this.competitiveLeaderboardBest = competitiveLeaderboardBest;
	}
	public void setCompetitiveSkillLevel(int competitiveSkillLevel) {
		this.competitiveSkillLevel = competitiveSkillLevel;
	}
	public void setCompetitiveSkillRating(float competitiveSkillRating) {
		this.competitiveSkillRating = competitiveSkillRating;
	}
	public void setCurrentSeasonGames(int currentSeasonGames) {
		this.currentSeasonGames = currentSeasonGames;
	}
	public void setCustomAvatar(boolean customAvatar) {
		this.customAvatar = customAvatar;
	}
	public void setCustomAvatarImage(Avatar customAvatarImage) {
		this.customAvatarImage = customAvatarImage;
	}
	public void setFirstMultiPlayedDt(Date firstMultiPlayedDt) {
		this.firstMultiPlayedDt = firstMultiPlayedDt;
	}
	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}
	public void setGameProtocolVersion(int gameProtocolVersion) {
		this.gameProtocolVersion = gameProtocolVersion;
	}
	public void setGamesPlayedToday(long gamesPlayedToday) {
		this.gamesPlayedToday = gamesPlayedToday;
	}
	public void setGold(double gold) {
		this.gold = gold;
	}
	public void setHasAddress(boolean hasAddress) {
		this.hasAddress = hasAddress;
	}
	public void setLastClientMessageKey(long lastClientMessageKey) {
		this.lastClientMessageKey = lastClientMessageKey;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setLosses(int losses) {
		this.losses = losses;
	}
	public void setManGamesPlayed(long manGamesPlayed) {
		this.manGamesPlayed = manGamesPlayed;
	}
	public void setMinClientVersion(String minClientVersion) {
		this.minClientVersion = minClientVersion;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * equals and hashCode depend on playerId, so changing it while the instance is a HashMap key
	 * or in a HashSet leaves it in the wrong bucket.
	 */
	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}
	public void setPlayerPosition(int playerPosition) {
		this.playerPosition = playerPosition;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setServerMessage(String serverMessage)
	{
		this.serverMessage = serverMessage;
	}
	
	public void setSimSerial(String simSerial) 
	{
		SimSerial = simSerial;
	}
	
	public void setSkunk(int skunk) {
		this.skunk = skunk;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
	
	public void setTimedEventStart(long timedEventStart) 
	{
		this.timedEventStart = timedEventStart;
	}
	
	public void setTotal(int total) {
		this.total = total;
	}
	public void setTwentynine(int twentynine) {
		this.twentynine = twentynine;
	}
	public void setUnfinished(int unfinished) {
		this.unfinished = unfinished;
	}
	
	public void setUnreadPrivateMessageCount(int unreadPrivateMessageCount)
	{
		this.unreadPrivateMessageCount = unreadPrivateMessageCount;
	}
	public void setWins(int wins) {
		this.wins = wins;
	}
	public void setXskunk(int xskunk) {
		this.xskunk = xskunk;
	}
	/**
	 * Prints only name, playerId, playerPosition and lastClientMessageKey.
	 */
	@Override
	public String toString() 
	{
		return "[PlayerInfo] name:"+name+" playerId:"+playerId+" playerPosition:"+playerPosition+" lastClientMessageKey:"+lastClientMessageKey;
	}
	/**
	 * Calls another.getName().compareToIgnoreCase(getName()), which reverses the usual order, so a
	 * sort puts "Bob" before "Ann". A null operand or a null name on either side returns -1
	 * whichever side it is on. A result of 0 for equal names says nothing about equals, which
	 * compares playerId.
	 */
	@Override
	public int compareTo(PlayerInfo another) 
	{
		if (another == null || another.getName() == null || getName() == null)
		{
			return -1;
		}
		return (another.getName().compareToIgnoreCase(getName()));
	}
}
