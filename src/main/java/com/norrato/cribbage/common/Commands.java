package com.norrato.cribbage.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to send commands between the client and server
 */
public final class Commands {

	/** Used to convert from integer to object enum */
	private static final Map<Integer,Command> ordinalToEnum = new HashMap<Integer,Command>();
	static {
		// The map is filled once when the class loads, so decode can rely on every constant
		// already being present.
		for (Command cmd : Command.values()) {
			ordinalToEnum.put(cmd.ordinal(),cmd);
		}
	}
	
	/** Convert the enum command into its encoded int (its ordinal) */
	public static int encode(Command cmd) {
		// The wire value is the ordinal, so client and server must be built with the same constant
		// order.
		return cmd.ordinal();
	}
	
	/** Convert the input encoded enum command type into the actual enum */
	public static Command decode(int encodedType) {
		// Any int with no matching constant, such as a negative value or one past the last entry,
		// returns null.
		return ordinalToEnum.get(encodedType);
	}
	
	/* Prevent instantiation */
    private Commands() {}
	
    /** List of enums */
	public static enum Command {	
		/**
		 * Each encoded value is a position in this list: CHAT is 0 and USER_JOINED is 1.
		 * Inserting, removing or reordering an entry changes the meaning of every later code. New
		 * commands can only go at the end without shifting the others.
		 */
		CHAT,
		USER_JOINED,
		USER_LEFT,
		LOBBY_DATA,
		CARD_DATA,
		CREATE_ROOM,
		ROOM_CREATED,
		ROOM_CREATED_CONFIRM,
		ROOM_JOINED,
		ROOM_JOIN_FAIL,
		ROOM_FULL, 
		ROOM_LEFT,
		ROOM_DROPPED,
		ABANDON,
		REQUEST_LOBBY_DATA,
		JOIN_ROOM,
		GAME_START,
		GAME_OVER, 
		DEAL_CARDS,
		DEAL_DONE,
		TIMER_OFFSET,
		PLAYER_DISCARD,
		PLAYER_READY,
		CUT_CARD,
		CARD_PLAY,
		PLAY_GO,
		DO_SHOW,
		DO_SHOW_START,
		GAME_OWNER,
		PLAY_TIME_EXPIRED,
		PLAY_AGAIN,
		PLAY_AGAIN_REJECTED,
		PING,
		DISCONNECT,
		KICK_PLAYER,
		REJOIN_ROOM,
		ROOM_REJOIN_FAIL,
		ROOM_REJOINED,
		FINAL_ROOM_LEFT,
		PLAYER_CACHE,
		GET_PLAYER_CACHE,
		SERVER_MESSAGE,
		MANUAL_SCORE,
		MANUAL_SCORE_RESULT,
		REQUEST_MUG,
		MUG_SCORE_RESULT,
		REQUEST_OPP_TIMER,
		DEAL_CUT_CARD,
		FRIEND_REQUEST,
		FRIEND_REQUEST_SENT,
		FRIEND_CONFIRM,
		FRIEND_IGNORE,
		FRIEND_CONFIRM_SENT,
		FRIEND_IGNORE_SENT,
		FRIEND_LIST,
		FRIEND_MESSAGE,
		FRIEND_MESSAGE_LIST, 
		FRIEND_MESSAGE_READ,
		FRIEND_MESSAGE_DELETE,
		FRIEND_HIDE,
		GOLD_UPDATE,
		REQUEST_CONTEST_DATA,
		LOBBY_CONTEST_DATA,
		CONTEST_CREATED,
		CONTEST_CREATED_CONFIRM,
		CONTEST_JOINED,
		RATE_PLAYER,
		RATED_STATUS,
		RATING_REQUEST,
		RATING_DETAILS,
		REQUEST_PLAYER_DATA,
		PLAYER_INFO,
		LOGIN_ACK,
		FRIEND_DELETE,
		NOTIFY_PM,
		LOG_ERROR;
	}
}
