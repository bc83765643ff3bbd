package com.norrato.cribbage;

import com.norrato.cribbage.client.ConnectionHandler;

/**
 * The online lobby.
 */
public class ShowGamesListTabHostActivity extends BaseActivity {

	public ConnectionHandler connection;
	public ConnectionHandler connectionHandler;
	public boolean isActive;
	public boolean isGuest;
	public boolean mustDisconnect;
	public boolean mustStopPing;

	public void log(String message) {
	}

	public void requestFriendList() {
	}

	public void requestFriendMessages(long playerId) {
	}

	public String findPlayerNameById(long playerId) {
		return null;
	}

	public void confirmDeleteFriend(long playerId, String name) {
	}

	public void confirmFriendDelete(long playerId, String name) {
	}

	public void confirmHideFriend(long playerId, String name, int status) {
	}

	public void confirmFriendHide(long playerId, String name, int status) {
	}

	public void showContestsRestricted() {
	}

	public void showContestsRestrictedDialog() {
	}

	public void showContestAgreement(boolean accept, Object contest, long playerId, String name) {
	}

	public void showSendMessageDialog(long playerId, String name, String subject, String message) {
	}

	public void startCreateGame(boolean contest, long playerId, long roomId, String name) {
	}
}
