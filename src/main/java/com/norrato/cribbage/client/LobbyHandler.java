/*
 * Declares the callbacks the lobby receives: player and room lists, room creation, joining,
 * filling and dropping, competitive matchmaking, contest notices, friends and private messages,
 * and replies to address, reschedule and forfeit requests. It extends BaseHandler for the shared
 * connection and messaging events. Several methods repeat exact signatures from GameHandler, so
 * one class can implement both interfaces and serve both with a single method body.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public interface LobbyHandler extends BaseHandler {
    void addPlayer(PlayerInfo info);
    void cancelFindCompetitiveMatch();
    void compServerMessage(String warning, String timelinePart1, String userName, int simulationTime, int userTime, int userEntryFee, int userExp, int userLevel, int userNibs, int userHitsAndPegs, int userMugs, int winningsTotal, int leaveType);
    void competitiveMatchCreateGame();
    void competitiveMatchJoinGame(String roomId);
    void contestWarn(boolean leaveToEnter);
    void forfeitResponse(int forfeitsLeft, String lastForfeitDate);
    void friendConfirmSent();
    void friendIgnoreSent();
    void friendMessage();
    void friendRequestSent(int friendListCount);
    void gameStarted(String roomId);
    /**
     * Hands over a ClientRoom together with a player id, the argument that ClientRoom's own
     * lookups such as getMyPlayerInfo and setCreator(boolean, long) take.
     */
    void joinRoomRequest(ClientRoom room, long myPlayerId);
    void playerInfo(PlayerInfo player);
    void playerVersusStats(long wins, String userName, int level, int exp);
    void ratingDetails(long wins, String history, float rating, Hashtable<Integer, Integer> levelCnt);
    void removePlayer(long playerId);
    void rescheduleResponse(int rescheduleCount, String rescheduleExpired);
    void roomCreated(String roomId, int lat, PlayerInfo player, int limitSeconds, int lon, int gamePoints, long createStamp, String name, boolean userAutoPeg, boolean allowMug, boolean gameChat, int maxPlayers, int distance, boolean b, boolean competitiveMatching, boolean privateRoom, long startTimeMilliseconds, long invitedFriendId, int playerLevel);
    /**
     * Takes the same arguments as roomCreated with one extra enterContest flag at the end.
     */
    void roomCreatedConfirm(String roomId, int lat, PlayerInfo player, int limitSeconds, int lon, int gamePoints, long createStamp, String name, boolean userAutoPeg, boolean allowMug, boolean gameChat, int maxPlayers, int distance, boolean b, boolean competitiveMatching, boolean privateRoom, long startTimeMilliseconds, long invitedFriendId, int playerLevel, boolean enterContest);
    void roomDropped(String roomId);
    void roomFull(String roomId);
    void roomJoinFailed(String roomId, String reason);
    /**
     * Two overloads: this one reports a single joining player, the next one the room's existing
     * players along with its settings.
     */
    void roomJoined(String roomId, PlayerInfo player);
    void roomJoined(String roomId, Collection<PlayerInfo> oldPlayers, int lat, boolean userAutoPeg, boolean b, int lon, int gamePoints, boolean gameChat, boolean isStarted, boolean competitiveMatching, long startTimeMilliseconds, boolean privateRoom);
    void saveAddressResponse(int userLat, String userCity);
    void savedGamesList(Set<RoomInfo> players);
    void setFriendList(List<PlayerInfo> friendList);
    void setFriendMessageList(List<PrivateMessage> messages);
    void setLobbyContestData(Set<PlayerInfo> players, Set<RoomInfo> rooms);
    void setLobbyData(Set<PlayerInfo> players, Set<RoomInfo> rooms);
}
