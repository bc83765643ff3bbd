/*
 * Connects the game's NodeClient to whichever login, lobby or game handler is active. Outgoing
 * actions are built as byte-keyed maps and sent as client operations. Incoming events and
 * operation responses are decoded field by field and passed on as typed handler callbacks. Lobby
 * and room channel events go through processChannelMessage and direct player events through
 * processPlayerMessage; both raise lastMessageKey from the message key that game steps carry. Game
 * actions sent by this client get rising client keys and are kept in an eight-slot rolling cache.
 * That cache is returned to the server on request, and together with the cache the server sends
 * back it lets a game be resumed or a saved game be replayed through processSavedMessages. The
 * connection runs login(), then connectDone, then loggedIn and joinLobby; reconnect() runs the
 * same sequence in reconnect mode.
 */
package com.norrato.cribbage.client;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.AesCrypto;
import com.norrato.cribbage.CribbageException;
import com.norrato.cribbage.AppException;
import com.norrato.cribbage.ErrorCodeException;
import com.norrato.cribbage.AuthTokenFetcher;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Commands;
import com.norrato.cribbage.model.Commands.Command;
import com.norrato.cribbage.model.LobbyData;
import com.norrato.cribbage.model.MessageCacheVO;
import com.norrato.cribbage.model.MessageCacheVO.MessageType;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PlayerNameAddress;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;
import com.norrato.cribbage.model.TypedHashMap;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Implements NodeClientListener, so once login() or reconnect() has registered this object, the
 * client delivers status changes, events, operation responses and debug text through
 * onStatusChanged, onEvent, onOperationResponse and debugReturn.
 */
public class ConnectionHandler implements NodeClientListener {
	
	/**
	 * Number of sent client game messages kept. Once all eight slots are full, addToPlayerCache
	 * drops the oldest message for each new one.
	 */
	private static final int CACHE_SIZE = 8; 
	
	/**
	 * Operation code for room join, rejoin and create requests. onOperationResponse also matches
	 * it to finish a reconnect.
	 */
	protected static final byte EV_JOIN = -1;
	
	/**
	 * Login operation code. connectDone uses it to send the credentials, and onOperationResponse
	 * uses it to recognise the login result, including the failure responses connectDone builds
	 * itself.
	 */
	protected static final byte EV_LOGIN = 109;
	/**
	 * Event code of messages addressed only to this player. It is also the operation code under
	 * which send() transmits every game and lobby request.
	 */
	protected static final byte EV_GAME = 110;
	/**
	 * Lobby channel event code. Lobby commands in processChannelMessage run only for this code.
	 */
	protected static final byte EV_LOBBY_MSG = 111;
	/**
	 * Room channel event code. It is also used when cached or saved room messages are replayed, so
	 * replayed and live room messages take the same path.
	 */
	protected static final byte EV_ROOM_MSG = 112;
	
	/**
	 * Reason passed to disconnected when either the server or this client asked for the
	 * disconnect; DISCONNECTED_TIMEOUT_DISCONNECT is used when the peer dropped without such a
	 * request.
	 */
	public static final String DISCONNECTED_SYSTEM_DISCONNECT = "System Disconnect";
	public static final String DISCONNECTED_TIMEOUT_DISCONNECT = "TimeoutDisconnect";
	
	/**
	 * Lobby channel name. joinLobby joins it, and every room join, rejoin and create request sends
	 * it twice: at key -14 and inside the game parameters at key 5.
	 */
	public static final String CRIBBAGE_PRO_LOBBY = "CribbagePro_!Lobby!";
	
	/**
	 * Only one of these handlers is normally set. Each handler setter clears the other two, except
	 * that setLoginHandler can keep the game handler. getBaseHandler prefers the lobby handler,
	 * then the game handler, then the login handler.
	 */
	private LoginHandler loginHandler;
	private LobbyHandler lobbyHandler;
	private GameHandler gameHandler;
	
	/**
	 * Highest server message key processed so far, or -1 for none. It only rises, except when
	 * clearClientCache or setLastMessageKey resets it. decodeCache uses it to skip cached messages
	 * that were already handled.
	 */
	private long lastMessageKey = -1;
	/**
	 * Key of the most recent client game message. Every keyed send raises it before use, so the
	 * first keyed message after a reset carries key 0.
	 */
	private long lastClientMessageKey = -1;
	
	/**
	 * The client's own sent game messages, oldest first. addToPlayerCache fills it and
	 * sendPlayerCache sends it out.
	 */
	private MessageCacheVO[] playerMsgCache;
	/**
	 * Index of the newest filled cache slot: -1 when the cache is empty, never above 7.
	 */
	private int playerCacheCount = -1;
	
	/**
	 * Protocol version. encodePassword appends it to the password, so the server receives it with
	 * every login.
	 */
	private int gameProtocolVersion;
	
	/**
	 * Token state. It is reset to false and empty whenever the connection is torn down, a login
	 * fails, a disconnect is reported or the user name or password changes.
	 */
	private boolean addTokenKey = false;
	private String encToken;
	private String userName;
	private String password;
    private String basePassword;
    private boolean useFBLogin;

	
	/**
	 * Controls the Log.d output only; log() writes nothing whatever this flag says.
	 */
	private boolean printDebug = false;
	/**
	 * Set by reconnect(). While it is set, a successful login rejoins the lobby instead of
	 * notifying the login handler, and a failed login is reported as a disconnect.
	 */
	private boolean attemptingReconnect = false;
	/**
	 * Set by sendAbandon and cleared by clearClientCache, room join, room-joined and lobby-data
	 * requests, and the credential setters. While it is set, the next clearClientCache resets the
	 * cache even when no key has been recorded.
	 */
	private boolean abandoningGame = false;

    /**
     * Set by disconnect() when the connection is still up. While it is true, isConnected reports
     * false whatever the peer state is. doDisconnect, login, reconnect and the credential setters
     * clear it.
     */
    private boolean forceClientDisconnect = false;
	/**
	 * Set when the server sends DISCONNECT. A later peer state 0 is then reported as a system
	 * disconnect instead of a timeout.
	 */
	private boolean serverForcingDisconnect=false; 
	
	private NodeClient client = null;
	/**
	 * Time in milliseconds of the last processed server message or connection step. Each processed
	 * message and each handler or credential change refreshes it, and sendPingMessage skips a ping
	 * shortly after one.
	 */
	private long lastServerPing = System.currentTimeMillis();
	
	/**
	 * Password of the last room join, rejoin or create request; a null password is stored as an
	 * empty string.
	 */
	private String lastRoomPass;
	
	private static final int PING_INTERVAL = 5000;
	/**
	 * Disconnect timeout that login() gives the client. reconnect() uses 1.5 times this value,
	 * rounded: 22875.
	 */
	private static final int PING_TIMEOUT = 15250;

	/**
	 * Starts with no client and no handler. The clearClientCache call finds both keys and the
	 * count at -1 and abandoningGame false, so the cache array allocated just before it is kept.
	 */
	public ConnectionHandler(int gameProtocolVersion) {
        this.forceClientDisconnect = false;
        this.serverForcingDisconnect=false;
        this.client = null;
        this.lastServerPing = System.currentTimeMillis();
		this.abandoningGame = false;
		this.gameProtocolVersion = gameProtocolVersion;
		this.lastRoomPass = "";
		this.encToken = "";
		this.addTokenKey = false;
		this.printDebug = false;
		
		playerMsgCache = new MessageCacheVO[CACHE_SIZE];
		clearClientCache();
	}
	
	/**
	 * Appends one sent message to the rolling cache. A negative key is replaced by the current
	 * lastClientMessageKey, which is then raised by one. Until eight entries are held, the count
	 * simply grows. After that, each add shifts the older entries down one slot, dropping the
	 * oldest, and puts the new message into slot 7. Example: with the count at 7 and keys 3 to 10
	 * held, adding key 11 leaves keys 4 to 11.
	 */
	private void addToPlayerCache(long msgKey, TypedHashMap<Byte, Object> values) {
		
		if (msgKey < 0) {
			msgKey = lastClientMessageKey;
			lastClientMessageKey++;
		}
		
		if (playerCacheCount < 7) {
			playerCacheCount++;
			
		} else {
			
			// A new array is built instead of shifting in place, so an array obtained earlier from
			// getPlayerMsgCache keeps its old contents.
			MessageCacheVO[] cache = new MessageCacheVO[CACHE_SIZE];

			System.arraycopy(playerMsgCache, 1, cache, 0, playerMsgCache.length-1);
			
			playerMsgCache = cache;
		}
		
		//Add item to last cache index
		playerMsgCache[playerCacheCount] = new MessageCacheVO(msgKey, MessageCacheVO.MessageType.PLAYER, values);	
	}
	
	/**
	 * Resets the cache, both keys and the count to the empty state, and clears abandoningGame. It
	 * does this only when something has been recorded or an abandon is pending; otherwise the
	 * current array is left alone. Lobby data messages, a room GAME_START and login() all call it.
	 */
	private void clearClientCache() {
		
		if (lastMessageKey != -1 || lastClientMessageKey != -1 || playerCacheCount != -1 || abandoningGame) {

			if (printDebug)
				Log.d("CribbagePro_Connection", " ---- Clearing Client Cache ---- ");

			playerMsgCache = new MessageCacheVO[CACHE_SIZE];
			lastMessageKey = -1;
			lastClientMessageKey = -1;
			playerCacheCount = -1;
			abandoningGame = false;
		}
	}
	
	/**
	 * Turns the cache map sent by the server into a sorted array of MessageCacheVO. Each entry is
	 * a map holding the message key at 10, a type at 11 (0 means a player message, any other value
	 * a room message) and the original message map at 12, whose own key 10 holds the command. An
	 * entry is kept when loadAll is set, or when lastMessageKey is positive and the entry's key is
	 * larger. When no entry is kept, the method returns null rather than an empty array.
	 */
	@SuppressWarnings("unchecked")
	private MessageCacheVO[] decodeCache(HashMap<Byte, Object> playerCache, boolean loadAll) {
		
		ArrayList<MessageCacheVO> cache = new ArrayList<MessageCacheVO>();

		if (printDebug)
			Log.d("CribbagePro_Connection", "Decoding cache lastMessageKey:" + lastMessageKey+" loadAll:"+loadAll);

		if (playerCache!=null) {
			Object []msgs = playerCache.values().toArray();

			// Example: with lastMessageKey 5 and cached keys 4, 6 and 7, only 6 and 7 are kept.
			// With lastMessageKey -1, nothing is kept unless the GAME_START rule below switches to
			// loading everything.
			for (int i = 0; i < msgs.length; i++) {
				HashMap<Byte, Object> msg = (HashMap<Byte, Object>)msgs[i];

				long msgKey = getLong(msg.get((byte)10)).longValue();
				MessageType type = (getByte(msg.get((byte)11)).byteValue() == 0) ? MessageType.PLAYER : MessageType.ROOM;
				HashMap<Byte, Object> buffer = (HashMap<Byte, Object>)msg.get((byte)12);
				
				// A missing buffer, or a command that cannot be read, leaves -1, and that value is
				// passed to Commands.decode as it is.
				int command = -1;
				if (buffer != null) {
					try {
						command = getInt(buffer.get((byte)10)).intValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Command cmd = Commands.decode(command);

				//No message key yet but the cache holds a game start: load the whole cache
				if (!loadAll && lastMessageKey <= 0 && cmd == Command.GAME_START)  {
					if (msgs.length < 10) {
						if (printDebug)
							Log.d("CribbagePro_Connection", "decodeCache lastMessageKey 0, but GAME_START found - Retrying w/loadALl cache Length:"+msgs.length);
						return decodeCache(playerCache, true);
					}
				}

				if (printDebug)
					Log.d("CribbagePro_Connection", "Testing message key:"+msgKey+">"+lastMessageKey);
				
				//If msg last key is less than cached value, don't add it
				if ((lastMessageKey > 0 && msgKey > lastMessageKey) || loadAll) {

					if (printDebug)
						Log.d("CribbagePro_Connection", "Message key VALID:"+msgKey);

					MessageCacheVO vo = new MessageCacheVO(msgKey, type, buffer);
					cache.add(vo);
				}
			}
		}
		
		if (cache.size() <= 0) {
			
			if (printDebug)
				Log.d("CribbagePro_Connection", "Decoding cache found nothing in the cache!");
			
			return null;
		}

		MessageCacheVO[] cmds = cache.toArray(new MessageCacheVO[cache.size()]);
		
        // Arrays.sort needs MessageCacheVO to be Comparable. processMessages and
        // processSavedMessages replay entries in whatever order that ordering gives.
        Arrays.sort(cmds);

		return cmds;	
	}

	/**
	 * Tears down the local connection. The client is disconnected while holding its monitor, and
	 * any exception is only printed. The finally block then drops the client reference, the
	 * handlers and the token state, even if the disconnect threw. setLobbyHandler(null) clears all
	 * three handler fields, so no handler receives callbacks until a new one is set.
	 */
	private void doDisconnect() {
		if (printDebug)
			Log.d("CribbagePro_Connection","in doDisconnect() with isConnected:"+isConnected());
		try {
			if (client!=null) {
				synchronized (client) {
					try {
						client.disconnect();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			this.client = null;
			this.setLobbyHandler(null);
			
			this.encToken = "";
			this.addTokenKey = false;
		}
		
        forceClientDisconnect = false;
	}
	
	/**
	 * Builds the login password field: password "abc" with protocol version 7 becomes
	 * "abc|buffer|7|".
	 */
	private String encodePassword(String password) {
        return password + "|buffer|" + this.gameProtocolVersion + "|";
	}
	
	/**
	 * Converts whatever numeric type the decoder produced to a Byte. Null and unrecognised types
	 * give 0, and a Boolean gives 1 or 0. Wider numbers are narrowed by Java's rules, so Integer
	 * 300 becomes 44 and Double 2.9 becomes 2.
	 */
	private Byte getByte(Object value) {
		Byte result = 0;
		
		if (value == null) return result;
		
        if (value instanceof Byte)
            return (Byte)value;

        if (value instanceof Float)
            return ((Float)value).byteValue();

        if (value instanceof Double)
            return ((Double)value).byteValue();

        if (value instanceof Integer)
            return ((Integer)value).byteValue();

        if (value instanceof Long)
            return ((Long)value).byteValue();
        
        if (value instanceof Boolean)
            return (((Boolean)value).booleanValue() ? (byte)1 : (byte)0);
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private Card[] getCardArray(Object value) {
		
		Card[] myDiscards = null;

		Number[] arrayList;
		
		try {
			
			//Could be a ArrayList or a Number[]  - if ArrayList convert
			arrayList = (value instanceof ArrayList<?>) ? 
					((ArrayList<Number>)value).toArray(new Number[((ArrayList<Number>)value).size()]) : 
						((Number[])value);
			
		} catch (Exception e) {
			Log.d("CribbagePro_Connection", "getCardArray found invalid array data!");
			e.printStackTrace();
			arrayList = null;
		}

		if (arrayList!=null && arrayList.length > 0) {
			
			myDiscards = new Card[arrayList.length];
			
			try {
				for (int i = 0; i < arrayList.length; i++) {
					myDiscards[i] = new Card(((Number)arrayList[i]).byteValue());
				}
			} catch (Exception ex) {}
		}
		
		return myDiscards;
	}
	
	/**
	 * Double version of the same conversion. Null and unknown types give 0.0, a Boolean gives 1.0
	 * or 0.0, and integral values are widened, which is exact except for longs larger than 2^53.
	 */
	private Double getDouble(Object value) {
		Double result = 0.0;
		
		if (value == null) return result;
		
        if (value instanceof Double)
            return (Double)value;

        if (value instanceof Float)
            return new Double(((Float)value).doubleValue());

        if (value instanceof Long)
            return new Double(((Long)value).longValue());

        if (value instanceof Integer)
            return new Double(((Integer)value).intValue());
        
        if (value instanceof Byte)
            return new Double(((Byte)value).doubleValue());
         
         if (value instanceof Boolean)
            return (((Boolean)value).booleanValue() ? 1.0 : 0.0);
		
		return result;
	}

	
	/**
	 * Float version of the conversion. A Double is narrowed to the nearest float, and null or
	 * unknown types give 0.0f.
	 */
	private Float getFloat(Object value) {
		Float result = 0.0f;
		
		if (value == null) return result;
		
        if (value instanceof Float)
            return (Float)value;
        
        if (value instanceof Double)
            return ((Double)value).floatValue();

        if (value instanceof Long)
            return new Float(((Long)value).longValue());

        if (value instanceof Integer)
            return new Float(((Integer)value).intValue());
        
        if (value instanceof Byte)
            return new Float(((Byte)value).floatValue());
         
         if (value instanceof Boolean)
            return (((Boolean)value).booleanValue() ? 1.0f : 0.0f);
		
		return result;
	}
	
	/**
	 * Int version, used for most fields. Float and Double values are truncated toward zero, so
	 * -2.7 gives -2, and a Long keeps only its low 32 bits, so 4294967297L gives 1.
	 */
	private Integer getInt(Object value) {
		Integer result = 0;
		
		if (value == null) return result;
		
        if (value instanceof Integer)
            return (Integer)value;
        
        if (value instanceof Float)
            return ((Float)value).intValue();
        
        if (value instanceof Double)
            return ((Double)value).intValue();

        if (value instanceof Long)
            return ((Long)value).intValue();
        
        if (value instanceof Byte)
            return (int)(((Byte)value).byteValue());
        
         if (value instanceof Boolean)
            return (((Boolean)value).booleanValue() ? 1 : 0);
		
		return result;	
	}
	
	@SuppressWarnings("unchecked")
	private LobbyData getLobbyData(HashMap<Byte, Object> values) {
		
		Set<PlayerInfo> players = new HashSet<PlayerInfo>();
		
		Set<RoomInfo> rooms = getRoomInfos(values.get((byte)11));
		
		Object playerValues = values.get((byte)13);

		if (playerValues != null && playerValues instanceof HashMap) {
			
			HashMap<Number, String> playerHash = (HashMap<Number, String>)playerValues;
			
			for(Number key : playerHash.keySet()) {
				
				String name;
				
				try {
					
					name = playerHash.get(key);
					
				} catch (Exception e) {
					
					e.printStackTrace();
					// A failing lookup ends the scan and keeps the players gathered so far.
					break;
					
				}
				
				if (name != null && name.trim().length() > 0) {
					
					players.add(new PlayerInfo(name, key.longValue(), 0, 0, false, null));
					
				}
			}
		}
		
		LobbyData lobbyData = new LobbyData(players, rooms);
		
		log("getLobbyData Retuning Rooms size:"+rooms.size()+" Players size:"+players.size());

		return lobbyData;
	}

	private Long getLong(Object value) {
		Long result = 0l;
		
		if (value == null) return result;
		
        if (value instanceof Long)
            return (Long)value;
        
        if (value instanceof Float)
            return new Long(((Float)value).longValue());
        
        if (value instanceof Double)
            return new Long(((Double)value).longValue());

        if (value instanceof Integer)
            return new Long(((Integer)value).longValue());
        
        if (value instanceof Byte)
            return new Long(((Byte)value).longValue());
        
         if (value instanceof Boolean)
            return (((Boolean)value).booleanValue() ? 1l : 0l);
		
		return result;
	}
	
	/**
	 * Returns the raw message map of the entry after index, or null at the end of the array or for
	 * a null slot. Saved-game replay uses it to look one message ahead.
	 */
	private HashMap<Byte, Object> getNextCommandInCache(MessageCacheVO[] cmds, int index) {
		
		if (index+1 < cmds.length) {
			MessageCacheVO vo = cmds[index+1];
			if (vo != null)
				return vo.getBuffer();
		}
		
		return null;	
	}
	
	/**
	 * Decodes a player record, with fields at keys 10 to 27, into a PlayerInfo. Keys 23 to 27 are
	 * read only when present, so records without them keep the defaults; the best leaderboard
	 * place defaults to Integer.MAX_VALUE. A flag field counts as true only when it equals 1. A
	 * PlayerInfo is returned even when values is null, which gives an empty name and all defaults.
	 */
	private PlayerInfo getPlayerInfo(HashMap<Integer, Object> values) {
		long id = 0;
		int gold = 0;
		int skill = 0;
		String name = "";
		boolean online = false;
		int status = 0;
		int friendType = 0;
		int unreadCount = 0;
		float rating = 0.0f;
		int points = 0;
		long allGamesPlayed = 0;
		long manGamesPlayed = 0;
		boolean hasAddress = false;
		Avatar avatar = null;
		float compSkillRating = 0;
		int compSkillLevel = 0;
		int gamesPlayedThisSeason = 0;
		int bestSeasonLeaderboard = Integer.MAX_VALUE;

		// Values are read in order; after a read error the remaining ones keep their defaults
		try {
			id = getLong(values.get((byte)10)).longValue();
			gold = getInt(values.get((byte)11)).intValue();
			skill = getInt(values.get((byte)12)).intValue();
			name = (String)values.get((byte)13);
			online = (getInt(values.get((byte)14)).intValue() == 1);
			status = getInt(values.get((byte)15)).intValue();
			friendType = getInt(values.get((byte)16)).intValue();
			unreadCount = getInt(values.get((byte)17)).intValue();
			rating = getFloat(values.get((byte)18)).floatValue();
			points = getInt(values.get((byte)19)).intValue();
			allGamesPlayed = getLong(values.get((byte)20)).longValue();
			manGamesPlayed = getLong(values.get((byte)21)).longValue();
			hasAddress = getInt(values.get((byte)22)).intValue() == 1;
			if (values.containsKey((byte)23)) {
				String avatarData = (String)values.get((byte)23);
				// Avatar data shorter than three characters is ignored and leaves the player
				// without an avatar.
				if (avatarData != null && avatarData.length() > 2)
					avatar = new Avatar(AesCrypto.toByte(avatarData));
			}
			if (values.containsKey((byte)24)) {
				compSkillRating = getFloat(values.get((byte)24)).floatValue();
			}
			if (values.containsKey((byte)25)) {
				compSkillLevel = getInt(values.get((byte)25)).intValue();
			}
			if (values.containsKey((byte)26)) {
				gamesPlayedThisSeason = getInt(values.get((byte)26)).intValue();
			}
			if (values.containsKey((byte)27)) {
				bestSeasonLeaderboard = getInt(values.get((byte)27)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PlayerInfo info = new PlayerInfo(name, id, gold, skill, online, avatar);
		info.setStatus(status);
		info.setFriendType(friendType);
		info.setUnreadPrivateMessageCount(unreadCount);
		info.setRating(rating);
		info.setPoints(points);
		info.setAllGamesPlayed(allGamesPlayed);
		info.setManGamesPlayed(manGamesPlayed);
		info.setHasAddress(hasAddress);
		info.setCompetitiveSkillRating(compSkillRating);
		info.setCompetitiveSkillLevel(compSkillLevel);
		info.setCurrentSeasonGames(gamesPlayedThisSeason);
		info.setCompetitiveLeaderboardBest(bestSeasonLeaderboard);

		return info;
	}
	
	@SuppressWarnings("unchecked")
	private List<PlayerInfo> getPlayerInfoList(HashMap<Integer, Object> values) {
		List<PlayerInfo> players = new ArrayList<PlayerInfo>();
		
		if (values!=null && values.values() != null && values.values().size() > 0) {
			
			for (Object value : values.values()) {
				if (value != null && value instanceof HashMap) {
					HashMap<Integer, Object> playerMap = (HashMap<Integer, Object>)value;
					
					PlayerInfo player = getPlayerInfo(playerMap);
					
					if (player != null && player.getName() != null && player.getName().length() > 0) {
						players.add(player);
					}
				}
			}
		}
		
		return players;
	}
	
	/**
	 * Decodes one private message from keys 10 to 16. An id of zero or below, which is also what a
	 * missing key 10 gives, returns null. The sent time at key 16 is in epoch milliseconds, so a
	 * missing value gives a Date at time 0.
	 */
	private PrivateMessage getPrivateMessage(HashMap<Byte, Object> values) {
		PrivateMessage pm;
		
		long id = getLong(values.get((byte)10)).longValue();
		
		if (id <= 0 ) return null;
		
		long senderId = getLong(values.get((byte)11)).longValue();
		long recId = getLong(values.get((byte)12)).longValue();
		String senderName = (String)values.get((byte)13);
		String subject = (String)values.get((byte)14);
		int read = getInt(values.get((byte)15)).intValue();
		Date sentDt = new Date(getLong(values.get((byte)16)).longValue());
		
		pm = new PrivateMessage(id, senderId, recId, senderName, subject, read, sentDt);
		
		return pm;
	}
	
	@SuppressWarnings("unchecked")
	private List<PrivateMessage> getPrivateMessageList(HashMap<Byte, Object> values) {
		
		List<PrivateMessage> pms = new ArrayList<PrivateMessage>();
		

		Object[] msgs = values.values().toArray();
		
		for (int i = 0; i < msgs.length; i++) {
			HashMap<Byte, Object> msg = (HashMap<Byte, Object>)msgs[i];
			
			if (msg != null && msg.size() >0) {
				log("* Found a PM");
				PrivateMessage pm = getPrivateMessage(msg);
				
				if (pm == null) {
					//Hit the end of the list
					break;
				}
				
				pms.add(pm);
			}
		}
		
		return pms;

	}	
	
	@SuppressWarnings("unchecked")
	private Set<RoomInfo> getRoomInfos(Object values) {
		Set<RoomInfo> rooms = new HashSet<RoomInfo>();
		
		if (values != null && values instanceof HashMap) {

			HashMap<Number, HashMap<Byte, Object>> roomHash =
					(HashMap<Number, HashMap<Byte, Object>>)values;

			for(Number key : roomHash.keySet()) {

				HashMap<Byte, Object> roomVals = roomHash.get(key);

				RoomInfo info;

				try {
					String name = (String)roomVals.get((byte)10);
					int players = getInt(roomVals.get((byte)11)).intValue();
					int minBet = getInt(roomVals.get((byte)12)).intValue();
					int maxBet = getInt(roomVals.get((byte)13)).intValue();
					int minSkill = getInt(roomVals.get((byte)14)).intValue();
					long maxSkill = getLong(roomVals.get((byte)15)).longValue();
					boolean linkedOnly = getInt(roomVals.get((byte)16)).intValue() != 0;
					boolean ratedRoom =  getInt(roomVals.get((byte)17)).intValue() != 0;
					String description = (String)roomVals.get((byte)18);
					boolean timed = getInt(roomVals.get((byte)19)).intValue() == 1;
					boolean contest = getInt(roomVals.get((byte)20)).intValue() == 1;
					int bestOf = getInt(roomVals.get((byte)22)).intValue();
					int goldValue = getInt(roomVals.get((byte)23)).intValue();
					boolean full = getInt(roomVals.get((byte)24)).intValue() == 1;
					boolean started = getInt(roomVals.get((byte)25)).intValue() == 1;
					long scheduledStartTime = getLong(roomVals.get((byte)26)).longValue();
					boolean playerWaiting = getInt(roomVals.get((byte)27)).intValue() == 1;
					int rescheduledCount = getInt(roomVals.get((byte)28)).intValue();
					long invitedFriendPlayerId = getLong(roomVals.get((byte)29)).longValue();
					int gamesLeftOrRequired = 0;
					// Key 30 is optional, and a room without it gets 0.
					if (roomVals.containsKey((byte)30)) {
						gamesLeftOrRequired = getInt(roomVals.get((byte)30)).intValue();
					}
					info = new RoomInfo(name, players, linkedOnly, minBet, maxBet, 
							minSkill, maxSkill, description, ratedRoom, timed, 
							contest, bestOf, goldValue, full, started,
							gamesLeftOrRequired);
					List<PlayerInfo> fullPlayers = new ArrayList<PlayerInfo>();
					try {
						fullPlayers = getPlayerInfoList((HashMap<Integer, Object>)roomVals.get((byte)21));
					} catch (Exception e) {
						e.printStackTrace();
						fullPlayers = new ArrayList<PlayerInfo>();
					}
					info.setPlayers(fullPlayers);
					info.setBestOfGames(bestOf);
					info.setGoldValue(goldValue);
					info.setScheduledStartTime(scheduledStartTime);
					info.setPlayerWaiting(playerWaiting);
					info.setRescheduleCount(rescheduledCount);
					info.setInvitedFriendPlayerId(invitedFriendPlayerId);
				} catch (Exception e) {
					e.printStackTrace();
					//Failed to get the set... jump out
					return rooms;
				}


				rooms.add(info);
			}
		}

		return rooms;
	}
	
	@SuppressWarnings("unchecked")
	private void processChannelMessage(byte eventCode, HashMap<Byte, Object> values) {

		int command = -1;
		try {
			if (values!=null) {
				command = getInt(values.get((byte)10)).intValue();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Command cmd = Commands.decode(command);
		
		log("processChannelMessage:Command:"+cmd);
		log("processChannelMessage:Command:values:"+values);
		
		lastServerPing = System.currentTimeMillis();
		
		if (cmd == null) return;
		
		long msgKey = -1;
		
		if (eventCode == EV_LOBBY_MSG && lobbyHandler != null) {
			if ( cmd == Command.USER_JOINED) {

				String playerName = (String)values.get((byte)11);
				Long playerId = getLong(values.get((byte)12));
				// When key 13 is present, its value is used even if it is null, and a null name
				// adds nobody; the name at key 11 is used only when key 13 is absent.
				String pemail = values.containsKey((byte)13) ? (String)values.get((byte)13) : playerName;

				if (lobbyHandler != null && pemail != null)
					lobbyHandler.addPlayer(new PlayerInfo(pemail, playerId, 0, 0, false, null));

			} else if ( cmd == Command.USER_LEFT) {

				long playerId = getLong(values.get((byte)12));

				if (lobbyHandler != null && playerId > 0)
					lobbyHandler.removePlayer(playerId);

			} else if ( cmd == Command.LOBBY_DATA || cmd == Command.LOBBY_CONTEST_DATA ) {
				
				// Lobby data resets the client cache and both keys before the lobby is rebuilt, so
				// the next game's client messages are numbered from 0 again.
				clearClientCache();

				LobbyData lobbyData = getLobbyData(values);

				if (lobbyHandler != null) {
					if (cmd == Command.LOBBY_DATA)
						lobbyHandler.setLobbyData(lobbyData.getPlayers(), lobbyData.getRooms());
					else
						lobbyHandler.setLobbyContestData(lobbyData.getPlayers(), lobbyData.getRooms());
				}
				
			} else if (cmd == Command.ROOM_CREATED || cmd == Command.CONTEST_CREATED) {
				
			    String roomOwner = (String)values.get((byte)11);
			    int roomGameType = getInt(values.get((byte)12)).intValue();
			    long roomId = getLong(values.get((byte)13)).longValue();
			    int players = getInt(values.get((byte)14)).intValue();
			    int minBet = getInt(values.get((byte)15)).intValue();
			    int maxBet = getInt(values.get((byte)16)).intValue();
			    int minSkill = getInt(values.get((byte)17)).intValue();
			    int maxSkill = getInt(values.get((byte)18)).intValue();
			    long scheduledStartTime = getLong(values.get((byte)19)).longValue();
			    boolean linkedOnly = getInt(values.get((byte)20)).intValue() != 0;
			    String description = (String)values.get((byte)21);
			    String linkedTo = (String)values.get((byte)22);
			    boolean roomRated = getInt(values.get((byte)23)).intValue() == 1;
			    boolean timed = getInt(values.get((byte)24)).intValue() == 1;
			    boolean contest = getInt(values.get((byte)25)).intValue() == 1;
			    int bestOf = getInt(values.get((byte)26)).intValue();
			    int goldValue = getInt(values.get((byte)27)).intValue();
				float rating = getFloat(values.get((byte)28)).floatValue();
				boolean full = getInt(values.get((byte)29)).intValue() == 1;
                boolean started = getInt(values.get((byte)30)).intValue() == 1;
                long fromScheduledStartTime = getLong(values.get((byte)31)).longValue();
                long toScheduledStartTime = getLong(values.get((byte)32)).longValue();
                int gamesLeftOrRequired = 0;
                if (values.containsKey((byte)33)) {
                	gamesLeftOrRequired = getInt(values.get((byte)33)).intValue();
                }
				Avatar avatar = null;
				if (values.containsKey((byte)34)) {
					String avatarData = (String)values.get((byte)34);
					if (avatarData != null && avatarData.length() > 2)
						avatar = new Avatar(AesCrypto.toByte(avatarData));
				}
			    int currentSeasonGames = 0;
			    if (values.containsKey((byte)36)) {
			    	currentSeasonGames = getInt(values.get((byte)36)).intValue();
			    }
			    int compSkillRating = 0;
			    if (values.containsKey((byte)37)) {
			    	compSkillRating = getInt(values.get((byte)37)).intValue();
			    }
			    int compSkillLevel = 0;
			    if (values.containsKey((byte)38)) {
			    	compSkillLevel = getInt(values.get((byte)38)).intValue();
			    }
			    int bestSeasonLeaderboard = Integer.MAX_VALUE;
			    if (values.containsKey((byte)39)) {
			    	bestSeasonLeaderboard = getInt(values.get((byte)39)).intValue();
			    }
			    
			    // The room's linked-to name, room id, player count, minimum bet and contest flag
			    // travel in the PlayerInfo slots that getPlayerInfo fills with name, id, gold,
			    // skill and online.
			    PlayerInfo creator = new PlayerInfo(linkedTo, roomId, players, minBet, contest, avatar);
				creator.setRating(rating);
				creator.setCurrentSeasonGames(currentSeasonGames);
				creator.setCompetitiveSkillRating(compSkillRating);
				creator.setCompetitiveSkillLevel(compSkillLevel);
				creator.setCompetitiveLeaderboardBest(bestSeasonLeaderboard);
			   
			   if (lobbyHandler != null) {
				   lobbyHandler.roomCreated(roomOwner, roomGameType, creator, maxBet, minSkill, 
						   maxSkill, scheduledStartTime, description, linkedOnly, roomRated, timed, bestOf, goldValue,
						   cmd == Command.CONTEST_CREATED, full, started,
							fromScheduledStartTime, toScheduledStartTime, gamesLeftOrRequired);
			   }

			} else if (cmd == Command.ROOM_DROPPED) {
				
				String roomName = (String)values.get((byte)11);
				
				if (lobbyHandler != null)
					lobbyHandler.roomDropped(roomName);
				
			} else if (cmd == Command.CHAT) {
				
				if (lobbyHandler != null)
					lobbyHandler.incomingChat((String)values.get((byte)11));
				
			} else if (cmd == Command.ROOM_FULL) {
				
				String roomName = (String)values.get((byte)11);
				
				if (lobbyHandler != null)
					lobbyHandler.roomFull(roomName);
				
			} else if (cmd == Command.GAME_START) {
				
				String roomName = (String)values.get((byte)11);
				
				if (lobbyHandler != null)
					lobbyHandler.gameStarted(roomName);
			}
			
		}

		// Handled for either channel. The joined player is decoded from keys 11 to 26 and passed
		// to every handler that is set, lobby and game alike. The optional season and competitive
		// fields at 23 to 26 keep their defaults when absent.
		if (cmd == Command.ROOM_JOINED || cmd == Command.CONTEST_JOINED) {

			String roomName = (String)values.get((byte)11);
			long playerId = getLong(values.get((byte)12)).longValue();
			int gold = getInt(values.get((byte)13)).intValue();
			int skill = getInt(values.get((byte)14)).intValue();
			String playerName = (String)values.get((byte)15);
			// The online flag arrives as a byte here and is true only when it equals 1.
			boolean online = getByte(values.get((byte)16)).byteValue() == 1;
			getInt(values.get((byte)17)).intValue();
			float rating = getFloat(values.get((byte)18)).floatValue();
			Avatar avatar = null;
			if (values.containsKey((byte)21)) {
				String avatarData = (String)values.get((byte)21);
				if (avatarData != null && avatarData.length() > 2)
					avatar = new Avatar(AesCrypto.toByte(avatarData));
			}
			int currentSeasonGames = 0;
			if (values.containsKey((byte)23)) {
				currentSeasonGames = getInt(values.get((byte)23)).intValue();
			}
			int compSkillRating = 0;
			if (values.containsKey((byte)24)) {
				compSkillRating = getInt(values.get((byte)24)).intValue();
			}
			int compSkillLevel = 0;
			if (values.containsKey((byte)25)) {
				compSkillLevel = getInt(values.get((byte)25)).intValue();
			}
			int bestSeasonLeaderboard = Integer.MAX_VALUE;
			if (values.containsKey((byte)26)) {
				bestSeasonLeaderboard = getInt(values.get((byte)26)).intValue();
			}

			PlayerInfo player = new PlayerInfo(playerName, playerId, gold, skill, online, avatar);
			player.setRating(rating);
			player.setCurrentSeasonGames(currentSeasonGames);
			player.setCompetitiveSkillRating(compSkillRating);
			player.setCompetitiveSkillLevel(compSkillLevel);
			player.setCompetitiveLeaderboardBest(bestSeasonLeaderboard);

			if (lobbyHandler != null)
				lobbyHandler.roomJoined(roomName, player);

			if (gameHandler != null)
				gameHandler.roomJoined(roomName, player);
		}

		if (eventCode == EV_ROOM_MSG && gameHandler != null) {
			
			if (cmd == Command.GAME_START) {
				
				// The cache is cleared first, so lastMessageKey drops to -1 and then takes this
				// message's key at the end of the method, even if that key is lower than the one
				// before.
				clearClientCache();
				
				msgKey = getLong(values.get((byte)11)).longValue();

				// Any nonzero value at key 12 makes this player the dealer.
				boolean isDealer = (getInt(values.get((byte)12)).intValue() != 0);
				
				gameHandler.gameStart(isDealer);
				
			} else if (cmd == Command.RATED_STATUS) {

				long playerId1 = getLong(values.get((byte)11)).longValue();
				long playerId2 = getLong(values.get((byte)12)).longValue();
				boolean rated = getByte(values.get((byte)13)).byteValue() == 1;
				boolean timed = getByte(values.get((byte)14)).byteValue() == 1;
				
				if (gameHandler != null)
					gameHandler.playerRatedStatus(playerId1, playerId2, rated, timed);
				
			} else if (cmd == Command.CHAT) {
				
				if (gameHandler != null)
					gameHandler.incomingChat((String)values.get((byte)11));
			
			} else if (cmd == Command.ROOM_LEFT) {	
				
				msgKey = getLong(values.get((byte)11)).longValue();
				boolean wasPlaying = (getByte(values.get((byte)12)).byteValue() != 0);

				try {
					// The leaving player's record at key 13 goes through getPlayerInfo. A failed
					// cast or an exception from the callback is printed and otherwise ignored.
					PlayerInfo player = getPlayerInfo((HashMap<Integer, Object>)values.get((byte)13));
				
					if (gameHandler != null) {
						gameHandler.roomLeft(player, wasPlaying);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (cmd == Command.FINAL_ROOM_LEFT) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				long playerId = getLong(values.get((byte)12)).longValue();
				
				if (gameHandler != null) {
					gameHandler.finalRoomLeft(playerId);
				}
				
			} else if (cmd == Command.CUT_CARD) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				Card cutCard = new Card(getByte(values.get((byte)12)).byteValue());

				if (gameHandler != null) {
					gameHandler.cutCard(cutCard);
				}
				
			} else if (cmd == Command.DEAL_CUT_CARD) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				Card cutCard = new Card(getByte(values.get((byte)12)).byteValue());
				long playerId = getLong(values.get((byte)13)).longValue();

				if (gameHandler != null) {
					gameHandler.dealCutCard(cutCard, playerId);
				}
				
			} else if (cmd == Command.CARD_PLAY) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				if (gameHandler != null) {
					gameHandler.cardPlay(
							new Card(getByte(values.get((byte)12)).byteValue()), 
							getByte(values.get((byte)13)).byteValue() == 1);
				}
				
			} else if (cmd == Command.MANUAL_SCORE_RESULT) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				if (gameHandler != null) {
					gameHandler.manualScoreResult(
							getLong(values.get((byte)12)).longValue(), 
							getByte(values.get((byte)13)).byteValue(), 
							getInt(values.get((byte)14)).intValue(), 
							getInt(values.get((byte)15)).intValue());
				}
			} else if (cmd == Command.MUG_SCORE_RESULT) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				if (gameHandler != null) {
					gameHandler.mugScoreResult(
							getLong(values.get((byte)12)).longValue(), 
							getByte(values.get((byte)13)).byteValue(), 
							getInt(values.get((byte)14)).intValue(), 
							getInt(values.get((byte)15)).intValue());
				}
			} else if (cmd == Command.PLAY_GO) {
				
				msgKey = getLong(values.get((byte)11)).longValue();
				
				if (gameHandler != null)
					gameHandler.playGo();

			} else if (cmd == Command.GAME_OVER) {
				if (gameHandler != null)
					gameHandler.gameOver();
							
			} else if (cmd == Command.OPP_FORFEIT) {
				
				if (gameHandler != null)
					gameHandler.oppForfeit();
			
			} 
			
		}

		// The drop is marked as server-initiated before disconnect() runs, so a later peer state 0
		// is reported as DISCONNECTED_SYSTEM_DISCONNECT.
		if (cmd == Command.DISCONNECT) {
			
			log("Server is forcing us to disconnect!!");

			serverForcingDisconnect = true;

			disconnect();

		}

		// Keys only move forward. A replayed or late message with a smaller key leaves
		// lastMessageKey unchanged, and commands that carry no key leave msgKey at -1.
		if (msgKey > lastMessageKey) {
			
			this.lastMessageKey = msgKey;
			
		}
		
	}

	/**
	 * Replays decoded cache entries in array order. Player entries go through
	 * processPlayerMessage, and every other entry is treated as a room channel message, so each
	 * replayed step also raises lastMessageKey. Null slots are skipped, and a null array is only
	 * logged.
	 */
	private void processMessages(MessageCacheVO[] cmds) {
		if (cmds != null) {

			if (printDebug)
				Log.d("CribbagePro_Connection", "Running cached messages:"+cmds.length+" forSavedGame: false");

			for (int i = 0; i < cmds.length; i++) {
				MessageCacheVO vo = cmds[i];
				if (vo == null) continue;

				if (printDebug) 
					Log.d("CribbagePro_Connection", "Running message:"+vo.getMessageKey()+"type:"+vo.getType().ordinal());
				if (vo.getType() == MessageType.PLAYER) {
					processPlayerMessage(vo.getBuffer());
				} else {
					processChannelMessage(EV_ROOM_MSG, vo.getBuffer());
				}

			}	

		} else {
			if (printDebug)
				Log.d("CribbagePro_Connection", "NO cached messages - IS NULL"+" forSavedGame: false");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void processPlayerMessage(HashMap<Byte, Object> values) {
		
		int command = -1;
		try {
			if (values!=null) {
				command = getInt(values.get((byte)10)).intValue();
			}
		} catch (Exception ex) {}
		
		Command cmd = Commands.decode(command);
		
		log("processPlayerMessage:Command:"+cmd);
		log("processPlayerMessage:Command:values:"+values);
		
		lastServerPing = System.currentTimeMillis();
		
		if (cmd == null) { 
			log("Unknown Server Command!"); 
			return;
		}
		
		long msgKey = -1;
		
		if ( cmd == Command.LOBBY_DATA || cmd == Command.LOBBY_CONTEST_DATA ) {
			clearClientCache();

			LobbyData lobbyData = getLobbyData(values);

			if (lobbyHandler != null) {
				if (cmd == Command.LOBBY_DATA)
					lobbyHandler.setLobbyData(lobbyData.getPlayers(), lobbyData.getRooms());
				else
					lobbyHandler.setLobbyContestData(lobbyData.getPlayers(), lobbyData.getRooms());
			}
			
		} else if (cmd == Command.ROOM_FULL) {
			
			String roomName = (String)values.get((byte)11);
			
			if (lobbyHandler != null)
				lobbyHandler.roomFull(roomName);
			
		} else if (cmd == Command.GET_PLAYER_CACHE) {
			
			// The server is asking for this client's cache; it is sent as it is and not cleared.
			sendPlayerCache();
			
		} else if (cmd == Command.NOTIFY_INVITE) {

			long inviterId = getLong(values.get((byte)11)).longValue();
			int points = getInt(values.get((byte)12)).intValue();
			String inviterName = (String)values.get((byte)13);
			int gold = getInt(values.get((byte)14)).intValue();
			// The room name is optional; without key 15 the invite carries a null room.
			String roomName = (values.containsKey((byte)15)) ? (String)values.get((byte)15) : null;

			log("Notify Invite from player["+inviterId+"] gold:"+gold+" room:"+roomName);

			if (lobbyHandler != null)
				lobbyHandler.notifyInvite(inviterId, points, inviterName, gold, roomName);

			if (gameHandler != null)
				gameHandler.notifyInvite(inviterId, points, inviterName, gold, roomName);

		} else if (cmd == Command.NOTIFY_PM) {

			long msgKey1 = getLong(values.get((byte)11)).longValue();
			int points = getInt(values.get((byte)12)).intValue();
			String fromPlayer = (String)values.get((byte)13);
			String msg = (String)values.get((byte)14);
			String subject = (String)values.get((byte)15);
			long playerId = 0l;
			// The sender id at key 16 is optional and defaults to 0.
			if (values.containsKey((byte)16))
				playerId = getLong(values.get((byte)16)).longValue();

			if (lobbyHandler != null)
				lobbyHandler.notifyPM(msgKey1, points, fromPlayer, msg, subject, playerId);

			if (gameHandler != null)
				gameHandler.notifyPM(msgKey1, points, fromPlayer, msg, subject, playerId);

		} else if (cmd == Command.FRIEND_MESSAGE_LIST) {

			List<PrivateMessage> pms = null;

			try {

				// The list is built from the map at key 11. Any failure, including a missing map,
				// is caught, and then no list reaches the lobby handler.
				pms = getPrivateMessageList((HashMap<Byte, Object>)values.get((byte)11));

				if (pms != null) {

					log("** Got a message list, size:"+pms.size());

					if (lobbyHandler != null)
						lobbyHandler.setFriendMessageList(pms);
				}

			} catch (Exception e) {
				log(e.getMessage());
			}

		} else if (cmd == Command.FRIEND_LIST) {

			List<PlayerInfo> friends = getPlayerInfoList((HashMap<Integer, Object>)values.get((byte)11));

			if (lobbyHandler != null)
				lobbyHandler.setFriendList(friends);

			if (gameHandler != null)
				gameHandler.setFriendList(friends);

		} else if (cmd == Command.RATING_DETAILS) {

			long playerId = getLong(values.get((byte)11)).longValue();
			String playerName = (String)values.get((byte)12);
			float rating = getFloat(values.get((byte)13)).floatValue();

			Hashtable<Integer, Integer> details = new Hashtable<Integer, Integer>();

			try {

				// Rating pairs start at key 14 and are bounded by the map size plus 10, which
				// assumes consecutive keys starting at 10.
				int len = values.size() + 10;
				int rat;
				int val;

				// Example: a message with keys 10 to 19 has size 10, so len is 20 and the pairs
				// (14,15), (16,17) and (18,19) are read. A pair whose second value is 0 or missing
				// is dropped, and a repeated first value overwrites the earlier one.
				for (int i = 14; i < len; i += 2) {

					rat = getInt(values.get((byte)i)).intValue();
					val = getInt(values.get((byte)(i+1))).intValue();

					if (val > 0)
						details.put(rat, val);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (lobbyHandler != null) {
				lobbyHandler.ratingDetails(playerId, playerName, rating, details);
			}

			if (gameHandler != null) {
				gameHandler.ratingDetails(playerId, playerName, rating, details);
			}

		} else if (cmd == Command.VERSUS_REQUEST) {

			long playerId = getLong(values.get((byte)11)).longValue();
			String playerName = (String)values.get((byte)12);
			int myWins = getInt(values.get((byte)13)).intValue();
			int theirWins = getInt(values.get((byte)14)).intValue();

			log("** Got a player versus stats for playerId:"+playerId+" playerName:"+playerName+" myWins:"+myWins+" oppWins:"+theirWins);

			if (lobbyHandler != null)
				lobbyHandler.playerVersusStats(playerId, playerName, myWins, theirWins);

		} else if (cmd == Command.SERVER_MESSAGE) {

			long gamesPlayedToday = getInt(values.get((byte)11)).intValue();
			String minClientVersion = (String)values.get((byte)12);
			String message = (String)values.get((byte)13);
			long dt = getLong(values.get((byte)14)).longValue();
			// A first-played time of 0 is passed on as a null Date.
			Date dtt = (dt == 0) ? null : new Date(dt);
			int serverGameProtocolVersion = (getInt(values.get((byte)15))).intValue();
			double playerGold = (getDouble(values.get((byte)16)));

			log("** Got SERVER_MESSAGE for gamesPlayedToday:"+gamesPlayedToday+" minClientVersion:"+minClientVersion+
					" serverMessage:"+message+" firstMultiPlayedDt:"+dt+"serverGameProtocolVersion:"+serverGameProtocolVersion+
					" gold:"+playerGold);

			// getBaseHandler is used here, so server messages reach whichever handler is active,
			// even the login handler.
			if (getBaseHandler() != null)
				getBaseHandler().serverMessage(minClientVersion, message, gamesPlayedToday, dtt, serverGameProtocolVersion, playerGold);

		} else if (cmd == Command.COMP_SERVER_MESSAGE) {
			
			String seasonName = (String)values.get((byte)11);
			String patchNumber = (String)values.get((byte)12);
			String message = (String)values.get((byte)13);
			int skillRating = (getInt(values.get((byte)14))).intValue();
			int skillChange = (getInt(values.get((byte)15))).intValue();
			int gamesLeftInSeason = (getInt(values.get((byte)16))).intValue();
			int leaderboardBest = (getInt(values.get((byte)17))).intValue();
			int seasonLeaderSkillRating = (getInt(values.get((byte)18))).intValue();
			int standingDivision = (getInt(values.get((byte)19))).intValue();
			int picTopFlagType = (getInt(values.get((byte)20))).intValue();
			int competitiveLevel = (getInt(values.get((byte)21))).intValue();
			int opponentLevel = (getInt(values.get((byte)22))).intValue();
			int aiLevel = (getInt(values.get((byte)23))).intValue();

			if (lobbyHandler != null)
				lobbyHandler.compServerMessage(seasonName, patchNumber, message, skillRating, skillChange,
						gamesLeftInSeason, leaderboardBest, seasonLeaderSkillRating, standingDivision,
						picTopFlagType, competitiveLevel, opponentLevel, aiLevel);

		} else if (cmd == Command.CANCEL_FIND_COMP_MATCH) {

			if (lobbyHandler != null)
				lobbyHandler.cancelFindCompetitiveMatch();

		} else if (cmd == Command.COMP_MATCH_CREATE_GAME) {

			if (lobbyHandler != null)
				lobbyHandler.competitiveMatchCreateGame();

		} else if (cmd == Command.COMP_MATCH_JOIN_GAME) {

			String roomName = (String)values.get((byte)11);

			if (lobbyHandler != null)
				lobbyHandler.competitiveMatchJoinGame(roomName);

		} else if (cmd == Command.GOLD_UPDATE) {
			
			double gold = (getDouble(values.get((byte)11)));
			double insuranceAmount = (getDouble(values.get((byte)12)));

			if (getBaseHandler() != null)
				getBaseHandler().goldUpdate(gold, insuranceAmount);
			
		} else if (cmd == Command.PLAYER_INFO) {
			
			PlayerInfo info;
			
			try {
				
				// A failure is passed to log(), which writes nothing, so a malformed PLAYER_INFO
				// is dropped without any output.
				info = getPlayerInfo((HashMap<Integer, Object>)values.get((byte)11));
				
				if (lobbyHandler != null)
					lobbyHandler.playerInfo(info);
				
			} catch (Exception e) {
				
				log(e.getMessage());
				
			}
			
		} else if (cmd == Command.SAVED_GAME_LIST) {
			
			Set<RoomInfo> rooms = getRoomInfos(values.get((byte)11));
			
			if (lobbyHandler != null)
				lobbyHandler.savedGamesList(rooms);
			
		} else if ( cmd == Command.ROOM_CREATED_CONFIRM || cmd== Command.CONTEST_CREATED_CONFIRM) {
		    String name = (String)values.get((byte)11);
		    int gameType = getInt(values.get((byte)12)).intValue();
		    long id = getLong(values.get((byte)13)).longValue();
		    int players = getInt(values.get((byte)14)).intValue();
		    int minBet = getInt(values.get((byte)15)).intValue();
		    int maxBet = getInt(values.get((byte)16)).intValue();
		    int minSkill = getInt(values.get((byte)17)).intValue();
		    int maxSkill = getInt(values.get((byte)18)).intValue();
		    long scheduledStartTime = getLong(values.get((byte)19)).longValue();
		    boolean linkedOnly = getInt(values.get((byte)20)).intValue() != 0;
		    String description = (String)values.get((byte)21);
		    String linkedTo = (String)values.get((byte)22);
		    boolean rated = getInt(values.get((byte)23)).intValue() == 1;
		    boolean timed = getInt(values.get((byte)24)).intValue() == 1;
		    boolean contest = getInt(values.get((byte)25)).intValue() == 1;
		    int bestOf = getInt(values.get((byte)26)).intValue();
		    int gold = getInt(values.get((byte)27)).intValue();
			float rating = getFloat(values.get((byte)28)).floatValue();
			boolean full = getInt(values.get((byte)29)).intValue() == 1;
	        boolean started = getInt(values.get((byte)30)).intValue() == 1;
	        long fromScheduledStartTime = getLong(values.get((byte)31)).longValue();
	        long toScheduledStartTime = getLong(values.get((byte)32)).longValue();
			int gamesLeftOrRequired = 0;
			if (values.containsKey((byte)33)) {
				gamesLeftOrRequired = getInt(values.get((byte)33)).intValue();
			}
			Avatar avatar = null;
			if (values.containsKey((byte)34)) {
				String avatarData = (String)values.get((byte)34);
				if (avatarData != null && avatarData.length() > 2)
					avatar = new Avatar(AesCrypto.toByte(avatarData));
			}
			// Key 35 exists only in the confirm form of this message and is passed on as
			// isAddressed.
			boolean isAddressed = false;
			if (values.containsKey((byte)35)) {
				isAddressed = getInt(values.get((byte)35)).intValue() == 1;
			}
			int currentSeasonGames = 0;
		    if (values.containsKey((byte)36)) {
		    	currentSeasonGames = getInt(values.get((byte)36)).intValue();
		    }
		    float compSkillRating = 0.0f;
		    if (values.containsKey((byte)37)) {
		    	compSkillRating = getFloat(values.get((byte)37)).floatValue();
		    }
		    int compSkillLevel = 0;
		    if (values.containsKey((byte)38)) {
		    	compSkillLevel = getInt(values.get((byte)38)).intValue();
		    }
		    int bestSeasonLeaderboard = Integer.MAX_VALUE;
		    if (values.containsKey((byte)39)) {
		    	bestSeasonLeaderboard = getInt(values.get((byte)39)).intValue();
		    }
		    
		    // As in the channel ROOM_CREATED branch, room fields travel in the PlayerInfo name,
		    // id, gold, skill and online slots.
		    PlayerInfo creator = new PlayerInfo(linkedTo, id, players, minBet, contest, avatar);
			creator.setRating(rating);
			creator.setCurrentSeasonGames(currentSeasonGames);
			creator.setCompetitiveSkillRating(compSkillRating);
			creator.setCompetitiveSkillLevel(compSkillLevel);
			creator.setCompetitiveLeaderboardBest(bestSeasonLeaderboard);
			if (lobbyHandler != null)
		    	lobbyHandler.roomCreatedConfirm(name, gameType, creator, maxBet, minSkill, maxSkill,
						scheduledStartTime, description, linkedOnly, rated, timed, bestOf, gold,
						cmd == Command.CONTEST_CREATED_CONFIRM, full, started,
						fromScheduledStartTime, toScheduledStartTime, gamesLeftOrRequired, isAddressed);
		    
		} else if (cmd == Command.ROOM_JOIN_FAIL) { 
			
			String roomName = (String)values.get((byte)11);
			String message = (String)values.get((byte)12);
			
			if (lobbyHandler != null)
				lobbyHandler.roomJoinFailed(roomName, message);

		} else if (cmd == Command.ROOM_JOINED || cmd == Command.CONTEST_JOINED) {
			
			String roomName = (String)values.get((byte)11);
			int myPlayerType = getInt(values.get((byte)12)).intValue();
			boolean roomRated = getByte(values.get((byte)13)).byteValue() == 1;
			boolean roomLinkedOnly = getByte(values.get((byte)14)).byteValue() == 1;
			List<PlayerInfo> players = getPlayerInfoList((HashMap<Integer, Object>)values.get((byte)15));
			int bestOf = getInt(values.get((byte)16)).intValue();
			int scheduleType = getInt(values.get((byte)17)).intValue();
			boolean fullBet = (getByte(values.get((byte)18)).byteValue() == 1);
			boolean started = (getByte(values.get((byte)19)).byteValue() == 1);
			long invitedFriendPlayerId = getLong(values.get((byte)20)).longValue();
			// The invited flag is true only when key 22 is present and equals 1.
			boolean isInvited = values.containsKey((byte)22) && (getInt(values.get((byte)22)).intValue() == 1);

			if (lobbyHandler != null)
				lobbyHandler.roomJoined(roomName, players, myPlayerType, roomRated, roomLinkedOnly, 
						bestOf, scheduleType, (cmd == Command.CONTEST_JOINED), fullBet, started, invitedFriendPlayerId,
							isInvited);

		} else if (cmd == Command.ROOM_REJOINED) {
			
			String roomName = (String)values.get((byte)11);

			if (gameHandler != null)
				gameHandler.roomRejoined(roomName);

		} else if (cmd == Command.ROOM_REJOIN_FAIL) {
			
			String roomName = (String)values.get((byte)11);
			String message = (String)values.get((byte)12);
			
			if (gameHandler != null)
				gameHandler.roomRejoinFailed(roomName, message);
			
		} else if ((cmd == Command.PLAYER_CACHE || cmd == Command.PLAYER_CACHE_SAVED)) {
			
			if (printDebug)
				Log.d("CribbagePro_Connection", "Parsing player message cache...");
			
			// PLAYER_CACHE_SAVED decodes with loadAll, so every cached message is kept whatever
			// lastMessageKey is. PLAYER_CACHE keeps only messages newer than lastMessageKey.
			MessageCacheVO[] cmds = decodeCache((HashMap<Byte, Object>)values.get((byte)11), cmd == Command.PLAYER_CACHE_SAVED);
				
			if (printDebug)
				Log.d("CribbagePro_Connection", "Found messages in cache"+ ((cmds != null) ? " length:" + cmds.length : " IS NULL"));
			
			if (cmd == Command.PLAYER_CACHE_SAVED) {

				// Saved-game state: dealer flag, both totals, this player's discards, a ready
				// flag, both hand scores and who cut first, at keys 12 to 19.
				boolean isDealer = getInt(values.get((byte)12)).intValue() == 1;
				int myScore = getInt(values.get((byte)13)).intValue();
				int theirScore = getInt(values.get((byte)14)).intValue();
				Number[] discards = null;
				Object disc = values.get((byte)15);

				// The discards are accepted either as an ArrayList or as a Number[].
				if (disc instanceof ArrayList<?>) {

					ArrayList<Number> arr = (ArrayList<Number>)disc;

					discards = arr.toArray(new Number[arr.size()]);

				} else {

					discards = (Number[])disc;

				}

				boolean ready = getByte(values.get((byte)16)).byteValue() == 1;

				int myHScore = getInt(values.get((byte)17)).intValue();
				int theirHScore = getInt(values.get((byte)18)).intValue();

				boolean myFirstCut = getByte(values.get((byte)19)).byteValue() == 1;

				// This array always has two slots. They stay null unless at least two discards
				// arrive, and processSavedMessages only replays a discard when both slots are set
				// and hold different cards.
				Card[] myDiscards = new Card[2];
				if (discards != null && discards.length > 1) {
					try {
						for (int i = 0; i < myDiscards.length; i++) {
							myDiscards[i] = new Card(((Number)discards[i]).byteValue());
						}
					} catch (Exception ex) {}
				}
				
				// The order matters: the creator flag is set before the replay, and the scores are
				// set only after processSavedMessages has returned, so the saved totals are
				// written after every replayed message.
				gameHandler.setCreator(myFirstCut);

				processSavedMessages(cmds, myDiscards, isDealer, ready, myHScore, theirHScore, myScore, theirScore);
				
				gameHandler.setScores(myScore, theirScore, myHScore, theirHScore);

			} else {
				
				processMessages(cmds);

			}
			
			// After a live cache resume, the client answers with its own cache; the saved-game
			// path does not reply.
			if (cmd == Command.PLAYER_CACHE)
				sendPlayerCache();
			
		} else if (cmd == Command.CARD_DATA) {
			msgKey = getLong(values.get((byte)11)).longValue();
			
			// The card array may be null or partly null, as getCardArray describes.
			Card[] myCards = getCardArray(values.get((byte)12));
			
			if (gameHandler != null)
				gameHandler.cardData(myCards);
		} else if (cmd == Command.GAME_SUMMARY) {
			msgKey = getLong(values.get((byte)11)).longValue();

			Card[] cards = getCardArray(values.get((byte)12));
			Card[] playCards = getCardArray(values.get((byte)13));
			Card[] theirCrib = getCardArray(values.get((byte)14));
			
			int leaveScore = getInt(values.get((byte)15)).intValue();
			int myPeggingPoints = getInt(values.get((byte)16)).intValue();
			int oppPeggingPoints = getInt(values.get((byte)17)).intValue();
			int hand = getInt(values.get((byte)18)).intValue();
			int goValue = getInt(values.get((byte)19)).intValue();
			double playerGold = getDouble(values.get((byte)20)).doubleValue();
			double gameGold = getDouble(values.get((byte)21)).doubleValue();
			
			if (gameHandler != null)
				gameHandler.gameSummary(cards, playCards, theirCrib, leaveScore, myPeggingPoints, oppPeggingPoints, hand, goValue, playerGold, gameGold);
		} else if (cmd == Command.PLAYER_DISCARD) {
			
			msgKey = getLong(values.get((byte)11)).longValue();
			
			if (gameHandler != null)
				gameHandler.playerDiscard();
			
		} else if (cmd == Command.TIMER_OFFSET) {
			
			msgKey = getLong(values.get((byte)11)).longValue();
			
			if (gameHandler != null)
				gameHandler.timerOffset(getInt(values.get((byte)12)).intValue());
			
		} else if (cmd == Command.PLAYER_READY) {
			
			msgKey = getLong(values.get((byte)11)).longValue();
			
			if (gameHandler != null)
				gameHandler.playerReady();
			
		} else if (cmd == Command.GAME_OWNER) {
			
			if (gameHandler != null)
				gameHandler.setGameOwner();
			
		} else if (cmd == Command.DO_SHOW) {
			
			msgKey = getLong(values.get((byte)11)).longValue();

			Number[] showCards;
			Card[] myCards;

			Object values12 = values.get((byte)12);

			try {

				// Show cards arrive as an ArrayList or a Number[]. A failed cast is reported to
				// the server with sendLogError, and the show then goes ahead with null cards.
				showCards = (values12 instanceof ArrayList<?>) ? 
						((ArrayList<Number>)values12).toArray(new Number[((ArrayList<Number>)values12).size()]) : 
							((Number[])values12);

			} catch (Exception ex) {

				ex.printStackTrace();
				showCards=null;

				sendLogError("NULL_SHOWCARD", ex.toString());
			}

			myCards = null;

			// Ten cards are read. An array of exactly nine passes this check but fails at index 9,
			// and the catch turns that failure, like any other conversion error, into null.
			if (showCards != null && showCards.length > 8) {

				try {
					
					myCards = new Card[10];
				
					myCards[0] = new Card(((Number)showCards[0]).byteValue());
					myCards[1] = new Card(((Number)showCards[1]).byteValue());
					myCards[2] = new Card(((Number)showCards[2]).byteValue());
					myCards[3] = new Card(((Number)showCards[3]).byteValue());
					myCards[4] = new Card(((Number)showCards[4]).byteValue());

					myCards[5] = new Card(((Number)showCards[5]).byteValue());
					myCards[6] = new Card(((Number)showCards[6]).byteValue());
					myCards[7] = new Card(((Number)showCards[7]).byteValue());
					myCards[8] = new Card(((Number)showCards[8]).byteValue());
					myCards[9] = new Card(((Number)showCards[9]).byteValue());
				
				} catch (Exception e) {
					
					e.printStackTrace();
					myCards = null;
				}
			}

			if (gameHandler != null)
				gameHandler.doShow(myCards);
			
		} else if (cmd == Command.PLAY_AGAIN) { 
			
			msgKey = getLong(values.get((byte)11)).longValue();
			
			if (gameHandler != null)
				gameHandler.playAgain();

		} else if (cmd == Command.PLAY_AGAIN_REJECTED) {
			
			msgKey = getLong(values.get((byte)11)).longValue();
			
			if (gameHandler != null)
				gameHandler.playAgainRejected();
			
		} else if (cmd == Command.PLAY_TIME_EXPIRED) { 
			
			if (gameHandler != null)
				gameHandler.playTimeExpired();		

			// The game handler is told first, and only then is the connection torn down, which
			// also clears all handlers.
			disconnect();
			
		} else if (cmd == Command.FRIEND_REQUEST_SENT) {
			
			int playerId;
			
			// The requested player's id is read as an int here, unlike the long ids used
			// elsewhere.
			playerId = getInt(values.get((byte)11)).intValue();
			
			if (lobbyHandler != null)
				lobbyHandler.friendRequestSent(playerId);
			
			if (gameHandler != null)
				gameHandler.friendRequestSent(playerId);
			
		} else if (cmd == Command.FRIEND_CONFIRM_SENT) {
			
			if (lobbyHandler != null)
				lobbyHandler.friendConfirmSent();
			
			if (gameHandler != null)
				gameHandler.friendConfirmSent();
			
		} else if (cmd == Command.FRIEND_IGNORE_SENT) {
			
			if (lobbyHandler != null)
				lobbyHandler.friendIgnoreSent();
			
			if (gameHandler != null)
				gameHandler.friendIgnoreSent();
			
		} else if (cmd == Command.FRIEND_MESSAGE) {
			
			if (lobbyHandler != null)
				lobbyHandler.friendMessage();
			
		} else if (cmd == Command.DISCONNECT) {
			
			// Same handling as the channel DISCONNECT: marking the drop as server-initiated makes
			// a later peer state 0 report a system disconnect.
			log("Server is forcing us to disconnect!!");

			serverForcingDisconnect = true;

			disconnect();
			
		} else if (cmd == Command.SAVE_ADDRESS) {
			
			int errorCode = getInt(values.get((byte)11)).intValue();
			String message = (String)values.get((byte)12);
			
			if (lobbyHandler != null)
				lobbyHandler.saveAddressResponse(errorCode, message);
			
		} else if (cmd == Command.FORFEIT) {
			
			int errorCode = getInt(values.get((byte)11)).intValue();
			String message = (String)values.get((byte)12);
			
			if (lobbyHandler != null)
				lobbyHandler.forfeitResponse(errorCode, message);
			
		} else if (cmd == Command.RESCHEDULE) {
			
			int errorCode = getInt(values.get((byte)11)).intValue();
			String message = (String)values.get((byte)12);
			
			if (lobbyHandler != null)
				lobbyHandler.rescheduleResponse(errorCode, message);
			
		} else if (cmd == Command.CONTEST_COUNTRY_WARN || cmd == Command.CONTEST_REGION_WARN ) {
			
			if (lobbyHandler != null)
				lobbyHandler.contestWarn(cmd == Command.CONTEST_REGION_WARN);

		}

		if (msgKey > lastMessageKey) {
			this.lastMessageKey = msgKey;
		}
	}

	/**
	 * Rebuilds a saved game by replaying its cached messages between startLoadingSavedGame and
	 * finishLoadingSavedGame. Player messages go through processPlayerMessage and room messages
	 * through processChannelMessage. Around them, the game handler's simulate methods are called
	 * for the steps this player took: deal, discard, cut, plays, go, show, scoring and OK.
	 * doForcedPlayerReady and doOkAfterMug carry state from one message to the next, and the final
	 * call is told whether a ready step must be forced.
	 */
	private void processSavedMessages(MessageCacheVO[] saveGameCache, Card[] myDiscards, boolean isDealer, boolean ready, int myHScore, int theirHScore,
			int myScore, int theirScore) {
		if (printDebug) {
			if (saveGameCache != null) {
				Log.d("CribbagePro_Connection", "Running saved messages:"+saveGameCache.length+" forSavedGame: true with myDiscards:"+Arrays.deepToString(myDiscards)+" isDealer:"+isDealer);
			}
		}
		
		// If the handler reports loading from here on, send() neither transmits nor caches
		// anything, so actions simulated during the replay do not reach the server.
		gameHandler.startLoadingSavedGame();
		
		gameHandler.setDealer(isDealer);
		
		boolean doForcedPlayerReady = false;

		// This player's id, compared with the player ids in room messages to decide which plays,
		// gos and scores to simulate.
		long myId = gameHandler.getPlayerId();
		
		boolean doOkAfterMug = false;
		
		if (saveGameCache !=null) {
			
			for (int i = 0; i < saveGameCache.length; i++) {
				
				MessageCacheVO vo = saveGameCache[i];
				
				HashMap<Byte, Object> buffer = vo.getBuffer();
				
				// Entries without a buffer or with an unknown command are skipped without any
				// simulate call.
				if (buffer == null) continue;

				int command = -1;
				try {
					command = getInt(buffer.get((byte)10)).intValue();
				} catch (Exception ex) {}

				Command cmd = Commands.decode(command);
				
				if (cmd == null) { 
					if (printDebug)
						Log.d("CribbagePro_Connection", "Unknown Server Command!"); 
					continue;
				}

				if (printDebug) 
					Log.d("CribbagePro_Connection", "Running saved message:"+vo.getMessageKey()+"type:"+vo.getType().ordinal()+" with Command:"+cmd);
				
				if (vo.getType() == MessageType.PLAYER) {
					if (cmd == Command.CARD_DATA) {
						processPlayerMessage(buffer);
						gameHandler.simulateMyDeal();
						
						// A discard is simulated only when two different cards were saved; two
						// null slots or the same ordinal twice skip it.
						if (myDiscards != null && myDiscards.length > 0 && 
								myDiscards[0] != null && myDiscards[1] != null && 
									myDiscards[0].getOrdinal() != myDiscards[1].getOrdinal()) {
							if (printDebug)
								Log.d("CribbagePro_Connection", "Saved message has discards, discarding myDiscards:"+Arrays.deepToString(myDiscards));
							gameHandler.simulateMyDiscard(myDiscards);
						}
						
					} else if (cmd == Command.PLAYER_DISCARD) {
						processPlayerMessage(buffer);
					} else  if (cmd == Command.DO_SHOW) {
						
						processPlayerMessage(buffer);
						
						gameHandler.simulateShow();
						
						// When the save marks this player as ready, the ready step after the show
						// is forced at the end.
						if (ready)
							doForcedPlayerReady = true;
						
					} else if (cmd == Command.PLAYER_READY) {
						processPlayerMessage(buffer);
					} else {
						processPlayerMessage(buffer);
					}	
					
				} else {
					
					// Tells the simulate calls below whether any saved entry follows this one.
					boolean hasNext = (i+1 < saveGameCache.length);
					
					if (cmd == Command.CUT_CARD) {
						
						// The non-dealer simulates its own cut before the cut message is
						// processed.
						if (!isDealer)
							gameHandler.simulateMyCut();
						
						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);
						
					} else if (cmd == Command.CARD_PLAY) {
						
						// In a room CARD_PLAY, the player id is at key 14. Only this player's
						// plays are simulated, and hasNext tells the handler whether more replay
						// follows.
						long playerId = getLong(buffer.get((byte)14)).longValue();
				
						if (playerId == myId)
							gameHandler.simulateCardPlay(
									new Card(getByte(buffer.get((byte)12)).byteValue()),
									hasNext);

						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);
						
					} else if (cmd == Command.PLAY_GO) { 
						
						// In a room PLAY_GO, the player id is at key 12, unlike CARD_PLAY.
						long playerId = getLong(buffer.get((byte)12)).longValue();

						if (playerId == myId)
							gameHandler.simulatePlayGo();

						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);

					} else if (cmd == Command.MANUAL_SCORE_RESULT) {
						
						long scorerID = getLong(buffer.get((byte)12)).longValue();
						byte scoreType = getByte(buffer.get((byte)13)).byteValue();
						
						if (scorerID == myId) 
							gameHandler.simulateScore();
						
						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);
						
						// This applies only when another entry follows. For score types 1 and 2,
						// the next entry is inspected: if it is a MUG_SCORE_RESULT by this player
						// with the same type, the OK is held back until that mug result has been
						// processed; otherwise the OK is simulated now. Other score types get
						// their OK at once. Example: MANUAL_SCORE_RESULT type 2 followed by
						// MUG_SCORE_RESULT type 2 from myId sets doOkAfterMug.
						if (hasNext) {
							if (scoreType == 1 || scoreType == 2) {
								HashMap<Byte, Object> nextBuffer = getNextCommandInCache(saveGameCache, i);
								
								int command1 = -1;
								long mugScorerId = -1;
								byte mugType = -1;
								
								if (nextBuffer != null) {
									try {
										command1 = getInt(nextBuffer.get((byte)10)).intValue();
									} catch (Exception ex) {}

									cmd = Commands.decode(command1);
								}
								
								if (nextBuffer != null && cmd != null && cmd == Command.MUG_SCORE_RESULT) {
									mugScorerId = getLong(nextBuffer.get((byte)12)).longValue();
									mugType = getByte(nextBuffer.get((byte)13)).byteValue();
								}
								
								if (mugScorerId > 0 && mugType == scoreType && mugScorerId == myId) {
									if (printDebug)
										Log.d("CribbagePro_Connection", "Setting doOkAfterMug for manual score of hand/crib...");
									doOkAfterMug = true;
								} else {
									gameHandler.simulateOK();
									doOkAfterMug = false;
								}
							} else { 
								doOkAfterMug = false;
								gameHandler.simulateOK();
							}
							
							// A score of type 2 also forces the ready step at the end, whether or
							// not a mug follows.
							if (scoreType == 2) { //Crib
								if (printDebug)
									Log.d("CribbagePro_Connection", "Setting forced player ready for manual score of crib...");
								doForcedPlayerReady = true;
							}
						}
						
					} else if (cmd == Command.MUG_SCORE_RESULT) {
						
						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);
						
						if (doOkAfterMug) {
							//Send an OK
							gameHandler.simulateOK();
							doOkAfterMug = false;
							
						}
					} else {
						
						processChannelMessage(ConnectionHandler.EV_ROOM_MSG, buffer);
					}
				}
			}
			
		} else {
			if (printDebug)
				Log.d("CribbagePro_Connection", "No Cache Found!");
			
			// With no cache, zero or negative scores on all four counts start a new game; any
			// positive score forces the ready step instead.
			if (myHScore <= 0 && theirHScore <= 0 && myScore <= 0 && theirScore <= 0) {
				gameHandler.simulateGameStart();
			} else {
				//Scores are > 0, so a ready has to be forced
				doForcedPlayerReady = true;
			}

		}
		
		// Called in both branches, with the cache and without it, so loading always ends here.
		gameHandler.finishLoadingSavedGame(doForcedPlayerReady);
	}


	/**
	 * Shorthand for keyed game sends: the message is also stored in the rolling cache under
	 * msgKey.
	 */
	private boolean send(long msgKey, TypedHashMap<Byte, Object> values) {
		return send(msgKey, values, true);
	}

	/**
	 * Runs when the peer reaches the connected state. It sends the user name and the encoded
	 * password as an EV_LOGIN operation. If the send fails, the client is missing or no user name
	 * is set, it passes a failed EV_LOGIN response with return code 1 to onOperationResponse, so
	 * loginFailed receives the reason text at key 1.
	 */
	public void connectDone(boolean status) {
		log("Photon:connectDone:"+status);
		if (status && isConnected()) {
			if (printDebug)
				Log.d("CribbagePro_Connection", "Trying to do game login...");

			TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
			if (userName != null) {
				values.put((byte)0, userName);
				values.put((byte)1, encodePassword(password));

				if (client!= null) {
					boolean status1 = client.opCustom(EV_LOGIN, values);
					
					log("EV_LOGIN result is:"+status1);
					
					if (!status1) {
						values.clear();
	            		values.put((byte)0, userName);
	            		values.put((byte)1, "Client Connection Send Failed");
	            		onOperationResponse(EV_LOGIN, (short) 1, values);
					}
					
				} else {
					log("opCustom EV_LOGIN Send Failed! - client IS NULL");
					values.clear();
	        		values.put((byte)0, userName);
	        		values.put((byte)1, "Client Connection Not Available");
	        		onOperationResponse(EV_LOGIN, (short) 1, values);
				}
			} else {
				log("Invalid username on login connectDone userName:"+userName);
				if (client != null) {
					try {
						client.disconnect();
					} catch (Exception ex) {}
				}

            	values.put((byte)0, userName);
        		values.put((byte)1, "Client Connection Username Not Available");
        		onOperationResponse(EV_LOGIN, (short) 1, values);
			}
		}
		
	}

	@Override
	public void debugReturn(int debugLevel, String string) {
		log("debugReturn:"+debugLevel+":"+string);
	}

	/**
	 * When connected, marks the disconnect as client-initiated and calls sendDisconnect before
	 * tearing down. Otherwise it only tears down. Both paths end in doDisconnect, which leaves no
	 * client and no handlers.
	 */
	public void disconnect() {

		if (printDebug)
        	Log.d("CribbagePro_Connection","disconnect() with isConnected:"+isConnected());
		if (this.isConnected()) {
            this.forceClientDisconnect = true;
			sendDisconnect();
			doDisconnect();
		} else {
			doDisconnect();
		}
	}

	/**
	 * Reports a lost connection to the login handler when one is set, otherwise to the lobby or
	 * game handler through getBaseHandler. The token state is cleared in every case.
	 */
	public void disconnected(boolean forced, String reason) {
		log("Connection disconnected forced:"+forced+" reason:"+reason+" attemptingReconnect:"+attemptingReconnect);
		if (loginHandler != null) {
			loginHandler.disconnected(forced, reason);
		} else {
			if (getBaseHandler() != null)
				getBaseHandler().disconnected(forced, reason);
		}

		encToken = "";
		addTokenKey = false;
	}

	public void errorOccurred(String message) {
		log("Photon:errorOccurred:"+message);
	}

	/**
	 * Returns the lobby handler first, then the game handler, then the login handler, which may be
	 * null as well.
	 */
	public BaseHandler getBaseHandler() {
		if (lobbyHandler != null) return lobbyHandler;
		
		if (gameHandler != null) return gameHandler;
		
		return loginHandler;
	}

	public String getBasePassword() {
        return basePassword;
    }

	public String getEncToken() {
		return encToken;
	}
	
	public GameHandler getGameHandler() {
		return gameHandler;
	}

	public int getGameProtocolVersion() {
		return gameProtocolVersion;
	}

	public long getLastClientMessageKey() {
		return lastClientMessageKey;
	}

	public long getLastMessageKey() {
		return lastMessageKey;
	}

	public String getLastRoomPass() {
		return lastRoomPass;
	}

	public String getPassword() {
        return password;
    }
	
	public int getPlayerCacheCount() {
		return playerCacheCount;
	}
	
	/**
	 * Returns the live array, not a copy. addToPlayerCache and clearClientCache may later replace
	 * the field with a new array.
	 */
	public MessageCacheVO[] getPlayerMsgCache() {
		return playerMsgCache;
	}

	public String getUserName() {
        return userName;
    }

	public boolean isAbandoningGame() {
		return abandoningGame;
	}

	public boolean isAddTokenKey() {
		return addTokenKey;
	}

	/**
	 * The peer must report state 3 and no client-side disconnect may be in progress. An exception
	 * from the client counts as not connected.
	 */
	public boolean isConnected() {
		try {
			// Peer state 3 is connected
			if(client != null && client.getPeerState() == 3 &&
                    !forceClientDisconnect) {
                return true;
            }
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isUseFBLogin() {
        return useFBLogin;
    }

	/**
	 * Joins the lobby channel when connected, passing the reconnect flag through to opJoin. During
	 * a reconnect with no game handler, a successful join calls reconnected() at once.
	 * attemptingReconnect stays set here; if an EV_JOIN response follows, onOperationResponse
	 * calls reconnected() again and clears the flag.
	 */
	public boolean joinLobby(boolean reconnect) {
		if (client != null && isConnected()) {
			
			boolean result;
			
			if (reconnect)
				result = client.opJoin(CRIBBAGE_PRO_LOBBY, true);
			else
				result = client.opJoin(CRIBBAGE_PRO_LOBBY, false);
			
			log("Joining lobby returned:"+result+" attemptingReconnect:"+attemptingReconnect);
			
			if (result) {
				//Joined lobby successfully
				if (attemptingReconnect && gameHandler == null) {

	                reconnected();
	                
	            }
            }
			
			return result;
		}
		return false;
	}
	
	/**
	 * During a reconnect, a successful login goes straight on to rejoin the lobby, and the login
	 * handler is not told.
	 */
	public void loggedIn() {
        lastServerPing = System.currentTimeMillis();
        
		if (attemptingReconnect) {
			joinLobby(true);
		} else {
			if (loginHandler != null) { 
				loginHandler.loggedIn();
			}
		}
	}

	/**
	 * Starts a fresh login. It clears the client cache and both disconnect flags, takes the shared
	 * client instance, sets its disconnect timeout and registers this object as listener.
	 * connectDone then sends the credentials when the peer reports state 3.
	 */
	public void login() {
        this.lastServerPing = System.currentTimeMillis();
        clearClientCache();
        this.forceClientDisconnect = false;
        this.serverForcingDisconnect = false;
        this.client = NodeClient.getInstance();
        // printDebug selects debug output setting 0, otherwise 1.
        if (printDebug)
            this.client.setDebugOut(0);
        else
            this.client.setDebugOut(1);
		this.client.setDisconnectTimeout(PING_TIMEOUT);
		// The listener is set before connect(), so the status callbacks of this connection attempt
		// reach this handler.
		this.client.setListener(this);
		this.client.connect();
	}

	/**
	 * A failed login during a reconnect is reported as a forced disconnect with the server's text
	 * appended, and reconnect mode ends. Otherwise the login handler is told. The token state is
	 * cleared in both cases.
	 */
	public void loginFailed(String message) {
        lastServerPing = System.currentTimeMillis();
		if (attemptingReconnect) {
			disconnected(true, "Unable to Reconnect. Root Reason:"+message);
			attemptingReconnect = false;
		} else {
			if (loginHandler != null)
				loginHandler.loginFailed(message);
		}
        
        this.encToken = "";
        this.addTokenKey = false;
	}

	@Override
	public void onEvent(byte eventCode, TypedHashMap<Byte, Object> values) {
		
		switch (eventCode) {
		case EV_LOBBY_MSG:
			processChannelMessage(EV_LOBBY_MSG, values);
			break;
		case EV_ROOM_MSG:
			processChannelMessage(EV_ROOM_MSG, values);
			break;
		case EV_GAME:
			processPlayerMessage(values);
			break;
		default:
			log("Photon:eventAction:eventCode:" + eventCode + 
					":parameters:" + values);
		}
	}

	/**
	 * A successful login runs loggedIn() and then processes the response map itself as a player
	 * message, so any command it carries is handled too. A failed login passes the text at key 1
	 * to loginFailed.
	 */
	@Override
	public void onOperationResponse(byte opCode, short returnCode, 
			TypedHashMap<Byte, Object> returnValues) {
		
		log("Photon:operationResult:opCode:" + opCode + 
				":returnCode:"+ returnCode+":returnValues:"+returnValues);
		
		switch (opCode) {
		case EV_LOGIN:
			log("Photon:operationResult:Login:ReturnCode:"+returnCode);
			if (returnCode == 0) {
				loggedIn();
				processPlayerMessage(returnValues);
			} else {
				loginFailed((String)returnValues.get((byte)1));
			}
			break;
			
		// A join response matters only during a reconnect, where it ends reconnect mode and
		// reports the reconnection.
		case EV_JOIN:
			log("Photon:operationResult:Join:AttemptingReconnect:"+attemptingReconnect);
			if (attemptingReconnect) {
				attemptingReconnect = false;
				reconnected();
			}
			break;
			
		default:
			break;
		}

	}

	@Override
	public void onStatusChanged(int statusCode) {
		log("onStatusChanged peerState:" + statusCode);
		
		// Peer states: 0 disconnected, 3 connected, 5 exception on connect
		switch (statusCode) {
		case 3:
			connectDone(true);
			break;
			
		case 0:
            if(serverForcingDisconnect || forceClientDisconnect) {
                log("Server Disconnect serverForcingDisconnect:"+
                            serverForcingDisconnect+" forceClientDisconnect:"
                            +forceClientDisconnect+" - Server Forced PEERSTATE_DISCONNECTED!!");
                disconnected(true, DISCONNECTED_SYSTEM_DISCONNECT);
            } else {
                log("Server Disconnect serverForcingDisconnect:"+
                        serverForcingDisconnect+" forceClientDisconnect:"+
                        forceClientDisconnect+" - Potential Connection Issue PEERSTATE_DISCONNECTED!!");
                disconnected(true, DISCONNECTED_TIMEOUT_DISCONNECT);
            }
			break;
			
		case 5:
			
			String message = "Exception_Connect(ed) peer.state: " + ((client != null) ? 
					client.getPeerState() : " NULL CLIENT ");
			
			debugReturn(0, message);
			
			errorOccurred(message);
			
			break;
			
		default:
			String message2 = "PeerStatusCallback: " + statusCode;

			debugReturn(0, message2);
		}

	}
	
	/**
	 * Starts a reconnect. attemptingReconnect is set so that loggedIn rejoins the lobby and
	 * loginFailed reports a disconnect. An existing client is reused as it is; only a missing one
	 * is created with getInstance(true) and the longer timeout. reconnecting() is called after
	 * connect() has been started.
	 */
	public void reconnect() {
        
		attemptingReconnect = true;
		lastServerPing = System.currentTimeMillis();
        this.forceClientDisconnect = false;
        this.serverForcingDisconnect = false;
        if (this.client == null) {
            this.client = NodeClient.getInstance(true);
            if (printDebug)
                this.client.setDebugOut(0);
            else
                this.client.setDebugOut(1);
            this.client.setDisconnectTimeout(Math.round(1.5f * PING_TIMEOUT));
        }
		this.client.setListener(this);
		this.client.connect();
        
        reconnecting();
	}
	
	public void reconnected() {
		log("**** Reconnected!");

		if (getBaseHandler() != null)
			getBaseHandler().reconnected();
	}
	
	public void reconnecting() {
		//Do nothing by default
		log("reconnecting");
	}
	
	/**
	 * Marks an abandon, so the next clearClientCache resets the cache even when no key is
	 * recorded. The ABANDON message itself is sent without a key and without caching, with
	 * saveGame as 1 or 0.
	 */
	public boolean sendAbandon(boolean saveGame) {
		
		abandoningGame = true;
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.ABANDON));
		values.put((byte)11, (byte)(saveGame ? 1 : 0));

		return send(-1, values, false);
	}
	
	public boolean sendCancelFindCompMatch() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.CANCEL_FIND_COMP_MATCH));
		
		return send(-1, values, false);
	}
	
	/**
	 * Keyed sends like this one raise lastClientMessageKey before the message is built, put the
	 * new key at 11 and cache the message under it. Example: after a reset, the key goes from -1
	 * to 0, and the card's ordinal goes at 12 as a byte.
	 */
	public boolean sendCardPlay(Card card, boolean autoGoSend) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.CARD_PLAY));
		values.put((byte)11, ++lastClientMessageKey);
		values.put((byte)12, (byte) card.getOrdinal());
		values.put((byte)13, (byte) (autoGoSend ? 1 : 0));
		
		return send(lastClientMessageKey, values);
	}
	
	/**
	 * The slave flag is sent as a byte, 1 or 0; chat is neither keyed nor cached.
	 */
	public boolean sendChat(String message, boolean slave) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.CHAT));
		values.put((byte)11, message);
		values.put((byte)12, (byte)(slave ? 1 : 0));
		
		return send(-1, values, false);
	}
	
	/**
	 * Non-contest form of sendCreateRoom; it passes isContest as false.
	 */
	public boolean sendCreateRoom(int gameType, int minBet, int maxBet, 
			String roomName, String roomPassword, boolean linkedOnly, 
			boolean rated, int minRating, int maxRating, boolean fullBet, boolean timed,
			long scheduledStart, long invitePeerId, int bestOf) {
		
		return sendCreateRoom(gameType, minBet, maxBet, roomName, roomPassword, linkedOnly, rated,
				minRating, maxRating, fullBet, timed, scheduledStart, invitePeerId, bestOf, false);
	}
	
	/**
	 * The cut card is sent as an int hash, while sendCardPlay sends a byte ordinal.
	 */
	public boolean sendCutCard(int cardHash) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.CUT_CARD));
		values.put((byte)11, ++lastClientMessageKey);
		values.put((byte)12, cardHash);
		
		return send(lastClientMessageKey, values);
	}
	
	public boolean sendDealCards() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DEAL_CARDS));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendDealCutCard(int cardHash) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DEAL_CUT_CARD));
		values.put((byte)11, ++lastClientMessageKey);
		
		values.put((byte)12, cardHash);
		
		return send(lastClientMessageKey, values);
	}
	
	public boolean sendDealDone() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DEAL_DONE));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}
	
	/**
	 * Needs at least two cards and sends only the ordinals of the first two. With fewer, it
	 * returns false before any key is used, so lastClientMessageKey is unchanged.
	 */
	public boolean sendDiscard(Card[] cards) {
	
		if (cards.length < 2) return false;

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

		values.put((byte)10, Commands.encode(Command.PLAYER_DISCARD));
		values.put((byte)11, ++lastClientMessageKey);
		
		values.put((byte) 12, (byte) cards[0].getOrdinal());
		values.put((byte) 13, (byte) cards[1].getOrdinal());
		
		return send(lastClientMessageKey, values);

	}
	
	/**
	 * Goes through send(), so it is transmitted only while isConnected reports true.
	 */
	public boolean sendDisconnect() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DISCONNECT));
		
		return send(-1, values, false);
	}

	public boolean sendDoShow() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DO_SHOW));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendDoShowStart() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.DO_SHOW_START));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendFindCompMatch() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FIND_COMP_MATCH));
		
		return send(-1, values, false);
	}

	/**
	 * Fetches an auth token in the background and then sends FORFEIT with the player id, the room
	 * id and the token. The method returns at once; the server's answer arrives later as a FORFEIT
	 * player message.
	 */
	public void sendForfeit(long myPlayerId, final String roomId, final String password, 
			final boolean isOnlineVersion, final int useCount, final int sdkInt, String deviceId) {
		
		// Background task: doInBackground fetches the token, and onPostExecute sends the request,
		// which AsyncTask runs on the main thread.
		class RetreiveTokenTask extends AsyncTask<Long, Void, String> {

	        @Override
	        protected String doInBackground(Long... params) {
	        	String token = "";
                
	    			try {
						// Any of the listed exceptions leaves the token empty, and the forfeit is
						// still sent with it.
						token = AuthTokenFetcher.getToken(params[0], password, isOnlineVersion, useCount, sdkInt, false, deviceId);

					} catch (CribbageException e) {
					} catch (AppException e) {
					} catch (ErrorCodeException e) {
					} catch (SocketTimeoutException e) {
					}
					
	        	return token;
	        }

	        @Override
	        protected void onPostExecute(String token) {
	        	
	    		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
	    		values.put((byte)10, Commands.encode(Command.FORFEIT));
	    		values.put((byte)11, myPlayerId);
	    		values.put((byte)12, roomId);
	    		values.put((byte)13, token);
	    		
	    		send(-1, values, false);
	        }

			/**
			 * Set by the enclosing method before execute(); onPostExecute reads this field, not
			 * the method parameter.
			 */
			private long myPlayerId;
	    }
		
		RetreiveTokenTask task = new RetreiveTokenTask();
		
		task.myPlayerId = myPlayerId;
		
		task.execute(myPlayerId);
		
	}
	
	public boolean sendFriendConfirm(long playerId) {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_CONFIRM));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendDelete(long playerId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_DELETE));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendHide(long playerId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_HIDE));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendIgnore(long playerId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_IGNORE));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendMessageDelete(long messageId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_MESSAGE_DELETE));
		values.put((byte)11, messageId);
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendMessageList(long playerId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_MESSAGE_LIST));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	/**
	 * Sends FRIEND_REQUEST with no target; the overload below adds a player id at key 11.
	 */
	public boolean sendFriendRequest() {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_REQUEST));
		
		return send(-1, values, false);
	}
	
	public boolean sendFriendRequest(String playerId) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_REQUEST));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendGameStart() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.GAME_START));
		
		return send(-1, values, false);
	}

	public boolean sendGetPlayerCache() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.GET_PLAYER_CACHE));
		
		return send(-1, values, false);
	}
	
	/**
	 * Sends a room join as an EV_JOIN operation directly through the client instead of through
	 * send(). It is therefore neither cached, nor checked against isConnected, nor held back while
	 * a saved game loads. The room id goes at -1 and the lobby name at -14. The game parameters
	 * map at -8 holds the lobby, the password, the scheduled start and the invitee.
	 */
	public boolean sendJoinRoom(ClientRoom room, long inviteeId) {
		
		abandoningGame = false;
		
		String pass = room.getPassword();
		if (pass == null)
			pass = "";
		
		lastRoomPass = pass;
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte) -1, room.getId());
		values.put((byte) -14, CRIBBAGE_PRO_LOBBY);
		
		HashMap<Byte, Object> gameParams = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		gameParams.put((byte) 5, CRIBBAGE_PRO_LOBBY);
		gameParams.put((byte) 10, pass);
		gameParams.put((byte) 50, room.getScheduledStartTime());
		gameParams.put((byte) 51, inviteeId);
		
		values.put((byte) -8, gameParams);
		
		boolean result = false;

		try {
			
			if (client != null) {
				
				result = client.opCustom(EV_JOIN, values);

			} else {
				if (printDebug)
					Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
		
	}
	
	public boolean sendKickPlayer() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.KICK_PLAYER));
		
		return send(-1, values, false);
	}

	/**
	 * A non-null message gets the current client key appended, so a report like NULL_SHOWCARD
	 * reaches the server together with the key the client had reached.
	 */
	public boolean sendLogError(String error, String message) {

		if (message != null)
			message += " lastClientMessageKey:"+lastClientMessageKey;

		log("sendLogError - error:"+error+" details:"+message);

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.LOG_ERROR));
		values.put((byte)11, error);
		values.put((byte)12, message);
		values.put((byte)13, "2.7.18");
		
		return send(-1, values, false);
	}

	public boolean sendLogMessage(String message) {

		log("sendLogMessage - msg:"+message);

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.LOG_MESSAGE));
		values.put((byte)11, message);
		values.put((byte)12, "2.7.18");
		
		return send(-1, values, false);
	}

	public boolean sendLoginAck() {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.LOGIN_ACK));
		
		return send(-1, values, false);
	}
	
	public boolean sendManualScore(byte type, int score) {
				
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

		values.put((byte)10, Commands.encode(Command.MANUAL_SCORE));
		values.put((byte)11, ++lastClientMessageKey);
		values.put((byte)12, type);
		values.put((byte)13, score);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendMarkRead(long messageId) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_MESSAGE_READ));
		values.put((byte)11, messageId);
		
		return send(-1, values, false);
	}
	
	public boolean sendMessage(long playerId, String subject, String message) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_MESSAGE));
		values.put((byte)11, playerId);
		values.put((byte)12, subject);
		values.put((byte)13, message);
		
		return send(-1, values, false);
	}
	
	public boolean sendMug(byte type, int score) {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_MUG));
		values.put((byte)11, ++lastClientMessageKey);
		values.put((byte)12, type);
		values.put((byte)13, score);
		
		return send(lastClientMessageKey, values);
	}

	/**
	 * Returns false without sending when disconnected. A PING carrying the current client key is
	 * sent only when more than 1525 ms have passed since the last server message. Example: 1000 ms
	 * since the last message skips the ping and returns true; 2000 ms sends it and returns the
	 * send result.
	 */
	public boolean sendPingMessage() {
		
		long diff = System.currentTimeMillis() - lastServerPing;

        if (client == null || !isConnected()) {
            if (printDebug)
                Log.d("Ping", "Possible Connection TimeOut, or connection lost");
            return false;
        }
		if (diff > 1525) {
			TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
			values.put((byte)10, Commands.encode(Command.PING));
			values.put((byte)11, lastClientMessageKey);
			
			return send(-1, values, false);
		} else {
			Log.d("Ping", "sendPingMessage SKIP as recent server message with diff:"+diff);
		}
		
		return true;

	}
	public boolean sendPlayAgain() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.PLAY_AGAIN));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendPlayAgainRejected() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.PLAY_AGAIN_REJECTED));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	public boolean sendPlayGo() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.PLAY_GO));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}

	@SuppressLint("UseSparseArrays")
	public boolean sendPlayerCache() {
		
		HashMap<Integer, Object> messages = new HashMap<Integer, Object>();
		
		for (int i = 0; i < playerMsgCache.length; i++) {
			MessageCacheVO vo = playerMsgCache[i];
			if (vo == null) continue;
			
			HashMap<Byte, Object> buffer = vo.getBuffer();
			
			int len = buffer.size();
			
			HashMap<Byte, Object> data = new HashMap<Byte, Object>();
			
			data.put((byte)10, vo.getMessageKey());
			data.put((byte)11, vo.getType().ordinal());
			data.put((byte)12, len);
			data.put((byte)13, buffer);
			
			messages.put(i, data);
		}

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.PLAYER_CACHE));
		values.put((byte)11, messages);
		
		return send(-1, values, false);
	}
	
	public boolean sendPlayerRatingsRequest(long playerId) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.RATING_REQUEST));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}

	public boolean sendPlayerReady() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.PLAYER_READY));
		values.put((byte)11, ++lastClientMessageKey);
		
		return send(lastClientMessageKey, values);
	}
	
	public boolean sendPlayerVersusStatRequest(long playerId) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.VERSUS_REQUEST));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendRatePlayer(long playerId, int stars, int reason) {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.RATE_PLAYER));
		values.put((byte)11, playerId);
		values.put((byte)12, stars);
		values.put((byte)13, reason);
		
		return send(-1, values, false);
	}
	
	/**
	 * Works like sendJoinRoom, but marks the request with "Rejoin" at key 11 of the game
	 * parameters and leaves abandoningGame as it is.
	 */
	public boolean sendRejoinRoom(ClientRoom room) {
		
		String pass = room.getPassword();
		if (pass == null)
			pass = "";
		
		lastRoomPass = pass;
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte) -1, room.getId());
		values.put((byte) -14, CRIBBAGE_PRO_LOBBY);
		
		HashMap<Byte, Object> gameParams = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		gameParams.put((byte) 5, CRIBBAGE_PRO_LOBBY);
		gameParams.put((byte) 10, pass);
		gameParams.put((byte) 11, "Rejoin");
		
		values.put((byte) -8, gameParams);
		
		boolean result = false;

		try {
			
			if (client != null) {
				
				result = client.opCustom(EV_JOIN, values);

			} else {
				if (printDebug)
					Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;

	}

	public boolean sendRequestCompetitiveServerMessage() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_COMP_SERVER_MESSAGE));
		
		return send(-1, values, false);
	}
	
	public boolean sendRequestContestsList() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_CONTEST_DATA));
		
		return send(-1, values, false);
	}
	
	public boolean sendRequestFriendList() {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.FRIEND_LIST));
		
		return send(-1, values, false);
	}
	
	public boolean sendRequestGoldUpdate() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_GOLD_UPDATE));
		
		return send(-1, values, false);
	}

	/**
	 * Ends any pending abandon or reconnect mode first, so the lobby join that follows is a plain
	 * join that does not report a reconnection.
	 */
	public boolean sendRequestLobbyData() {
		
		abandoningGame = false;
		
		attemptingReconnect = false;
		
		if (client == null || !isConnected()) return false;
		
		return joinLobby(false);
		
	}
	
	public boolean sendRequestOpponentTimer() {
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_OPP_TIMER));
		
		return send(-1, values, false);
	}
	
	public boolean sendRequestPlayerData(long playerId) {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.REQUEST_PLAYER_DATA));
		values.put((byte)11, playerId);
		
		return send(-1, values, false);
	}
	
	public boolean sendRequestSavedGamesList() {

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.SAVED_GAME_LIST));
		
		return send(-1, values, false);
	}

	/**
	 * Same background-token pattern as sendForfeit, but it sends RESCHEDULE and swallows every
	 * exception.
	 */
	public void sendReschedule(long myPlayerId, final String roomId, final String password, 
			final boolean isOnlineVersion, final int useCount, final int sdkInt, String deviceId) {
	
		class RetreiveTokenTask extends AsyncTask<Long, Void, String> {

		    @Override
		    protected String doInBackground(Long... params) {
			    String token = "";
			    		    			
				try {
					token = AuthTokenFetcher.getToken(params[0], password, isOnlineVersion, useCount, sdkInt, false, deviceId);
					
				} catch (Exception e) {
				}
				
			    return token;
		    }
	
		    @Override
		    protected void onPostExecute(String token) {
				
				TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
				
				values.put((byte)10, Commands.encode(Command.RESCHEDULE));
				values.put((byte)11, myPlayerId);
				values.put((byte)12, roomId);
				values.put((byte)13, token);
				
				send(-1, values, false);
		    }
	
			private long myPlayerId;
		}
		
		RetreiveTokenTask task = new RetreiveTokenTask();
		
		task.myPlayerId = myPlayerId;
		
		task.execute(myPlayerId);
		
	}
	
	/**
	 * Clears abandoningGame, so a later clearClientCache again resets only when keys or cache
	 * entries have been recorded.
	 */
	public boolean sendRoomJoined(String roomName) {
		
		abandoningGame = false;
		
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.ROOM_JOINED));
		values.put((byte)11, roomName);
		
		return send(-1, values, false);
	}
	
	/**
	 * Name and address fields are trimmed before sending; the state and country code are sent as
	 * they are.
	 */
	public boolean sendSaveAddress(PlayerNameAddress addr) {
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte)10, Commands.encode(Command.SAVE_ADDRESS));
		values.put((byte)11, addr.getFirstName().trim());
		values.put((byte)12, addr.getLastName().trim());
		values.put((byte)13, addr.getAddress1().trim());
		values.put((byte)14, addr.getCity().trim());
		values.put((byte)15, addr.getZip().trim());
		values.put((byte)16, addr.getStateStr());
		values.put((byte)17, addr.getCountryCode());
		
		return send(-1, values, false);
	}

	public void setAbandoningGame(boolean abandoningGame) {
		this.abandoningGame = abandoningGame;
	}

    public void setAddTokenKey(boolean addTokenKey) {
        this.addTokenKey = addTokenKey;
    }

    public void setBasePassword(String basePassword, boolean useFBLogin) {
        this.basePassword = basePassword;
        this.useFBLogin = useFBLogin;
    }

	public void setDebug(boolean printDebug) {
		this.printDebug = printDebug;
	}

    public void setEncToken(String encToken) {
        this.encToken = encToken;
    }
	
	/**
	 * Keeps only the game handler; the lobby and login handlers are cleared.
	 */
	public void setGameHandler(GameHandler gameHandler) {
		this.lastServerPing = System.currentTimeMillis();
		this.loginHandler = null;
		this.lobbyHandler = null;
		this.gameHandler = gameHandler;
	}
	
	public void setGameProtocolVersion(int gameProtocolVersion) {
		this.gameProtocolVersion = gameProtocolVersion;
	}
	
	public void setLastClientMessageKey(long lastClientMessageKey) {
		this.lastClientMessageKey = lastClientMessageKey;
	}
	
	public void setLastMessageKey(long lastMessageKey) {
		this.lastMessageKey = lastMessageKey;
	}
	
	public void setLastRoomPass(String lastRoomPass) {
		this.lastRoomPass = lastRoomPass;
	}
	
	/**
	 * Keeps only the lobby handler; a null argument, as in doDisconnect, leaves no handler at all.
	 */
	public void setLobbyHandler(LobbyHandler lobbyHandler) {
		this.lastServerPing = System.currentTimeMillis();
		this.loginHandler = null;
		this.lobbyHandler = lobbyHandler;
		this.gameHandler = null;
	}

	public void setLoginHandler(LoginHandler handler) {
		setLoginHandler(handler, false);
	}

	/**
	 * Resets every disconnect, abandon and reconnect flag along with the token state, so the next
	 * login() starts clean.
	 */
	public void setPassword(String password) {
		this.forceClientDisconnect = false;
		this.serverForcingDisconnect = false;
		this.abandoningGame = false;
		this.attemptingReconnect = false;
		this.lastServerPing = System.currentTimeMillis();
		this.password = password;
		
		this.encToken = "";
		this.addTokenKey = false;
	}

	public void setPlayerCacheCount(int playerCacheCount) {
		this.playerCacheCount = playerCacheCount;
	}

	public void setPlayerMsgCache(MessageCacheVO[] playerMsgCache) {
		this.playerMsgCache = playerMsgCache;
	}

	/**
	 * Like setPassword: resets the connection flags and the token state along with the new user
	 * name.
	 */
	public void setUserName(String userName) {
		this.forceClientDisconnect = false;
		this.serverForcingDisconnect = false;
		this.abandoningGame = false;
		this.attemptingReconnect = false;
		this.lastServerPing = System.currentTimeMillis();
		this.userName = userName;
		
		this.encToken = "";
		this.addTokenKey = false;
	}
	
    /**
     * Common send path. Caching happens before the connection check, so a keyed message sent while
     * offline is still stored and can later be returned by sendPlayerCache. The message is then
     * sent as an EV_GAME operation; a missing client or an exception returns false.
     */
    private boolean send(long msgKey, TypedHashMap<Byte, Object> values, boolean addToClientCache) {

    	// While the game handler reports a saved game loading, nothing is sent or cached, and true
    	// is returned. A key raised by a keyed send is rolled back: sendCardPlay moves
    	// lastClientMessageKey from 4 to 5, and this branch returns it to 4. Key 0 is not rolled
    	// back, because of the check msgKey > 0.
    	if (gameHandler != null && gameHandler.isLoadingSavedGame()) {

    		if (addToClientCache && msgKey > 0) {

    			lastClientMessageKey--;

    		}

    		return true;

    	}

        if (addToClientCache) {

            addToPlayerCache(msgKey, values);

        }

        if(!isConnected()) {

            if (printDebug) {

                Log.d("CribbagePro_Send", "Connection Send Failed - Not Connected!");

            }

            return false;

        }

        try {

            if (printDebug) {

                Log.d("CribbagePro_Send", "Connection Send! values:"+values);

            }

            if(client != null) {

                boolean result = client.opCustom(EV_GAME, values);

                return result;

            } else {

                if (printDebug) {

                    Log.d("CribbagePro_Send", "Connection Send Failed! - client IS NULL");

                }

                return false;

            }

        } catch (Exception ex) {

            if (printDebug) {

                Log.d("CribbagePro_Send", "Connection Send Failed! - " + ex.getMessage());

            }

            ex.printStackTrace();
            return false;
        }
    }

	/**
	 * Creates a room as an EV_JOIN operation sent directly through the client, like sendJoinRoom.
	 * The room name goes at -1 and again at game parameter 13. Boolean options are sent as ints 1
	 * or 0, and the contest flag at 24 separates contests from plain rooms.
	 */
	public boolean sendCreateRoom (int gameType, int minBet, int maxBet,
			String roomName, String roomPassword, boolean linkedOnly,
			boolean rated, int minRating, int maxRating, boolean fullBet, boolean timed,
			long scheduledStart, long inviterPeerId, int bestOf, boolean isContest) {

		log("sendCreateRoom...");

		String pass = roomPassword;
		if (pass == null)
			pass = "";

		lastRoomPass = pass;

		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		values.put((byte) -1, roomName);
		values.put((byte) -14, CRIBBAGE_PRO_LOBBY);

		HashMap<Byte, Object> gameParams = new HashMap<Byte, Object>();
		gameParams.put((byte) 5, CRIBBAGE_PRO_LOBBY);
		gameParams.put((byte) 10, gameType);
		gameParams.put((byte) 11, minBet);
		gameParams.put((byte) 12, maxBet);
		gameParams.put((byte) 13, roomName);
		gameParams.put((byte) 14, pass);
		gameParams.put((byte) 15, linkedOnly ? 1 : 0);
		gameParams.put((byte) 16, rated ? 1 : 0);
		gameParams.put((byte) 17, minRating);
		gameParams.put((byte) 18, maxRating);
		gameParams.put((byte) 19, fullBet ? 1 : 0);
		gameParams.put((byte) 20, timed ? 1 : 0);
		gameParams.put((byte) 21, scheduledStart);
		gameParams.put((byte) 22, inviterPeerId);
		gameParams.put((byte) 23, bestOf);
		gameParams.put((byte) 24, isContest ? 1 : 0);

		values.put((byte) -8, gameParams);

		boolean result = false;

		try {

			if (client != null) {
                
				result = client.opCustom(EV_JOIN, values);

			} else {

				if (printDebug)
					Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		log("sendCreateRoom result is:"+result);
		
		return result;

	}

	/**
	 * Sets the login handler and clears the lobby handler. The game handler is cleared too unless
	 * keepGame is true, which is the only case where two handlers are held at once.
	 */
	public void setLoginHandler(LoginHandler loginHandler, boolean keepGame) {

		this.lastServerPing = System.currentTimeMillis();
		this.loginHandler = loginHandler;
		if (!keepGame)
			this.gameHandler = null;
		this.lobbyHandler = null;

	}

	/**
	 * The body is empty, so every log(...) call in this class produces no output; only the Log.d
	 * calls write to the Android log.
	 */
	private void log(String msg) {
	}

}
