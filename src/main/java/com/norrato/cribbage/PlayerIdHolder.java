/*
 * Wraps one player id; the constructor ignores its int argument.
 */
package com.norrato.cribbage;

/**
 * Holds a player id
 */
public class PlayerIdHolder {
	private long playerId;
	
	public PlayerIdHolder(int dummyInt, long playerId) {
		this.playerId = playerId;
	}

	public long getPlayerId() {
		return playerId;
	}
}
