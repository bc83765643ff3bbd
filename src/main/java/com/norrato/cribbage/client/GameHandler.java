/*
 * Declares the callbacks for a running cribbage game: dealt, cut, played and shown cards, scores
 * and end-of-hand summaries, turn and timer signals, room joining and leaving, friend actions,
 * saved-game loading and a family of simulate methods. It inherits the shared connection and
 * messaging callbacks from BaseHandler.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.PlayerInfo;

import java.util.Hashtable;
import java.util.List;

public interface GameHandler extends BaseHandler {
    void cardData(Card cards[]);
    void cardPlay(Card card, boolean isCutCard);
    void cutCard(Card card);
    void dealCutCard(Card card, long handCutPlayerId);
    void doShow(Card[] cards);
    void finishLoadingSavedGame(boolean success);
    void friendConfirmSent();
    void friendIgnoreSent();
    void friendRequestSent(int friendListCount);
    void finalRoomLeft(long playerId);
    void gameOver();
    void gameStart(boolean isMyDeal);
    /**
     * Passes three hands as card arrays along with both players' scores and peg scores, the dealer
     * id as an int, and level and experience as doubles.
     */
    void gameSummary(Card[] oppHand, Card[] myHand, Card[] crib, int oppScore, int mePegScore, int myScore, int oppPegScore, int dealerId, double level, double expGained);
    /**
     * getPlayerId and isLoadingSavedGame are the only members here that return values, so the
     * caller reads state from the implementation instead of pushing an event to it.
     */
    long getPlayerId();
    boolean isLoadingSavedGame();
    /**
     * manualScoreResult and mugScoreResult share one parameter list: the player, a byte source
     * type, an int score type and the total.
     */
    void manualScoreResult(long playerId, byte sourceType, int scoreType, int total);
    void mugScoreResult(long playerId, byte sourceType, int scoreType, int total);
    void oppForfeit();
    void playAgain();
    void playAgainRejected();
    void playerDiscard();
    void playTimeExpired();
    void playerRatedStatus(long playerXId, long playerOId, boolean isOnProvisionalRating, boolean isOnSeasonProvisionalRating);
    void playGo();
    void playerReady();
    void ratingDetails(long wins, String history, float rating, Hashtable<Integer, Integer> levelCnt);
    void roomJoined(String roomId, PlayerInfo player);
    void roomLeft(PlayerInfo player, boolean otherPlayerLeft);
    void roomRejoinFailed(String success, String message);
    void roomRejoined(String roomId);
    void setCreator(boolean creator);
    void setDealer(boolean myDeal);
    void setFriendList(List<PlayerInfo> friendList);
    void setGameOwner();
    void setScores(int myScore, int oppScore, int oppPegScore, int nibSpikCount);
    void simulateCardPlay(Card card, boolean isCutCard);
    void simulateGameStart();
    void simulateMyCut();
    void simulateMyDeal();
    void simulateMyDiscard(Card cards[]);
    void simulateOK();
    void simulatePlayGo();
    void simulateScore();
    void simulateShow();
    void startLoadingSavedGame();
    void timerOffset(int trueTimeDifference);
}
