/*
 * Holds one player's account data as a mutable record, with no logic beyond storing and returning
 * values. Each of the two constructors fills a different subset of fields, and every field it
 * skips keeps the Java default (0, false or null) until a setter assigns it. Getters return the
 * stored references directly, and setters accept any value, including null, without checks.
 */
package com.norrato.cribbage.model;

import java.util.Date;

public class Player{

	private long playerId;
	private String name;
	private int avatarId;
	private String simSerial;
	private String password;
	private String email;
	private PlayerNameAddress address;
	/**
	 * This flag and customAvatarImage are set independently, and nothing in this class keeps them
	 * consistent, so the flag can be false while an image is present.
	 */
	private boolean customAvatar;
	private Avatar customAvatarImage;
	private String oauthToken;
	private String oauthUserId;
	private String oauthApplicationId;
	/**
	 * Both Date fields store and return the very object passed in, so changing that Date later
	 * changes what the getter reports.
	 */
	private Date oauthLastRefresh;
	private Date oauthExpires;

	/**
	 * Fills name and password but not avatarId or customAvatar, so these stay 0 and false, and
	 * address and every oauth field stay null.
	 */
	public Player(long playerId, String name, String password, String email, String simSerial, Avatar customAvatarImage){
		this.playerId = playerId;
		this.name = name;
		this.password = password;
		this.email = email;
		this.simSerial = simSerial;
		this.customAvatarImage = customAvatarImage;
	}
	/**
	 * Fills avatarId and customAvatar but leaves name and password null, so callers needing them
	 * must call setName and setPassword afterwards.
	 */
	public Player(long playerId, int avatarId, String simSerial, boolean customAvatar, String email, Avatar customAvatarImage){
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.simSerial = simSerial;
		this.customAvatar = customAvatar;
		this.email = email;
		this.customAvatarImage = customAvatarImage;
	}
	public PlayerNameAddress getAddress() {
		return address;
	}
	public int getAvatarId() {
		return avatarId;
	}
	public Avatar getCustomAvatarImage() {
		return customAvatarImage;
	}
	public String getEmail() {
		return email;
	}
	public String getName() {
		return name;
	}
	public String getOauthApplicationId() {
		return oauthApplicationId;
	}
	public Date getOauthExpires() {
		return oauthExpires;
	}
	public Date getOauthLastRefresh() {
		return oauthLastRefresh;
	}
	public String getOauthToken() {
		return oauthToken;
	}
	public String getOauthUserId() {
		return oauthUserId;
	}

	public String getPassword() {
		return password;
	}
	public long getPlayerId() {
		return playerId;
	}
	public String getSimSerial() {
		return simSerial;
	}
	public boolean isCustomAvatar() {
		return customAvatar;
	}
	public void setAddress(PlayerNameAddress address) {
		this.address = address;
	}
	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}

	public void setCustomAvatar(boolean customAvatar) {
		this.customAvatar = customAvatar;
	}
	public void setCustomAvatarImage(Avatar customAvatarImage) {
		this.customAvatarImage = customAvatarImage;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOauthApplicationId(String oauthApplicationId) {
		this.oauthApplicationId = oauthApplicationId;
	}
	public void setOauthExpires(Date oauthExpires) {
		this.oauthExpires = oauthExpires;
	}
	public void setOauthLastRefresh(Date oauthLastRefresh) {
		this.oauthLastRefresh = oauthLastRefresh;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}
	public void setOauthUserId(String oauthUserId) {
		this.oauthUserId = oauthUserId;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}
	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

}
