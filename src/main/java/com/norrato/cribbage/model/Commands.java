/*
 * Translates between command constants and the integers used to carry them. encode returns a
 * constant's ordinal, and decode looks an integer up in a SparseArray that the static initializer
 * fills once from every constant when the class loads. Each constant's position in Command is
 * therefore its wire code.
 */
package com.norrato.cribbage.model;

import android.util.SparseArray;

public final class Commands {

    private Commands() {
    }

    /**
     * The declaration order is the encoding. Inserting, removing or reordering a constant shifts
     * the code of every constant after it. Appending at the end keeps the existing codes
     * unchanged.
     */
    public enum Command {
        CHAT, USER_JOINED, USER_LEFT, LOBBY_DATA,
        CARD_DATA, CREATE_ROOM, ROOM_CREATED,
        ROOM_CREATED_CONFIRM, ROOM_JOINED, ROOM_JOIN_FAIL,
        ROOM_FULL, ROOM_LEFT, ROOM_DROPPED, ABANDON,
        REQUEST_LOBBY_DATA, JOIN_ROOM, GAME_START,
        GAME_OVER, DEAL_CARDS, DEAL_DONE, TIMER_OFFSET,
        PLAYER_DISCARD, PLAYER_READY, CUT_CARD, CARD_PLAY,
        PLAY_GO, DO_SHOW, DO_SHOW_START, GAME_OWNER,
        PLAY_TIME_EXPIRED, PLAY_AGAIN,
        PLAY_AGAIN_REJECTED, PING, DISCONNECT, KICK_PLAYER,
        REJOIN_ROOM, ROOM_REJOIN_FAIL,
        ROOM_REJOINED, FINAL_ROOM_LEFT,
        PLAYER_CACHE, GET_PLAYER_CACHE, SERVER_MESSAGE,
        MANUAL_SCORE, MANUAL_SCORE_RESULT,
        REQUEST_MUG, MUG_SCORE_RESULT,
        REQUEST_OPP_TIMER, DEAL_CUT_CARD,
        FRIEND_REQUEST, FRIEND_REQUEST_SENT,
        FRIEND_CONFIRM, FRIEND_IGNORE,
        FRIEND_CONFIRM_SENT, FRIEND_IGNORE_SENT,
        FRIEND_LIST, FRIEND_MESSAGE,
        FRIEND_MESSAGE_LIST, FRIEND_MESSAGE_READ,
        FRIEND_MESSAGE_DELETE, FRIEND_HIDE,
        GOLD_UPDATE, REQUEST_CONTEST_DATA,
        LOBBY_CONTEST_DATA, CONTEST_CREATED_OLD_DONT_USE,
        CONTEST_CREATED_CONFIRM_OLD_DONT_USE,
        CONTEST_JOINED_OLD_DONT_USE, RATE_PLAYER,
        RATED_STATUS, RATING_REQUEST,
        RATING_DETAILS, REQUEST_PLAYER_DATA,
        PLAYER_INFO, LOGIN_ACK, FRIEND_DELETE,
        NOTIFY_PM, LOG_ERROR, SAVE_ADDRESS,
        SAVED_GAME_LIST, FORFEIT, PLAYER_CACHE_SAVED,
        RESCHEDULE, OPP_FORFEIT, CONTEST_CREATED,
        CONTEST_CREATED_CONFIRM, CONTEST_JOINED,
        SERVER_MAINTENANCE, SERVER_MAINTENANCE_DONE,
        REQUEST_GOLD_UPDATE, CONTEST_COUNTRY_WARN,
        CONTEST_REGION_WARN, NOTIFY_INVITE, VERSUS_REQUEST,
        LOG_MESSAGE, REQUEST_COMP_SERVER_MESSAGE, COMP_SERVER_MESSAGE,
        FIND_COMP_MATCH, CANCEL_FIND_COMP_MATCH, COMP_MATCH_CREATE_GAME,
        COMP_MATCH_JOIN_GAME, GAME_SUMMARY
    }

    /**
     * Keyed by ordinal, so the key for each entry equals the position of its constant in Command.
     */
    private static final SparseArray<Command> ordinalToEnum = new SparseArray<Command>();

    static {
        for (Command cmd : Command.values()) {
            ordinalToEnum.put(cmd.ordinal(), cmd);
        }
    }

    public static Command decode(int ordinal) {
        // Returns null for an integer that matches no constant, such as a negative number or one
        // not below the constant count. Callers must handle that null.
        return ordinalToEnum.get(ordinal);
    }

    public static int encode(Command cmd) {
        return cmd.ordinal();
    }
}
