/*
 * Declares the callbacks that client code implements to receive events common to both game and
 * lobby handlers: chat, server notices, gold balances, invites, private messages, disconnects and
 * reconnects, and log text.
 */
package com.norrato.cribbage.client;

import java.util.Date;

public interface BaseHandler {
    void incomingChat(String message);
    void serverMessage(String title, String message, long sereverId, Date msgDate, long msgPlayerId, double version);
    void goldUpdate(double goldValue, double bonusGoldValue);
    void disconnected(boolean cancelPendingMatch, String message);
    void notifyInvite(long playerId, int playerLevel, String playerName, int id, String hostName);
    void reconnected();
    void log(String message);
    void notifyPM(long messageId, int playerId, String playerLevelId, String playerName, String subject, long creationDate);
}
