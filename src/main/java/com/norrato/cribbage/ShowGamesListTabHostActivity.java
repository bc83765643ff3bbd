/*
 * Runs the online lobby: it keeps local lists of rooms, lobby players and friends that the
 * server's callbacks fill and the adapters display, and it turns taps into requests on the shared
 * ConnectionHandler. The callbacks arrive on another thread and post their list and dialog work to
 * the main thread, where the lists are changed. On each resume it takes the application's current
 * connection and then reconnects, registers again as lobby handler, or only refreshes gold and own
 * data. While the lobby is shown, a five-second ping runs. The mustDisconnect and mustStopPing
 * flags are set on resume and cleared by startGame or startCreateGame, and onStop reads them to
 * decide whether the connection and the ping outlive the next screen.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.client.ChatListener;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LobbyHandler;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The online lobby, opened by HomeActivity.launchGamesList once the player is logged in. It takes
 * the connection that CribbageApp hands over and is its lobby handler while it is shown. Its sections
 * list the open games (sorted with SortOptionsAdapter), the players in the lobby, the friends, and
 * the lobby chat. A game created here (CreateGameActivity, then sendCreateRoom) or joined from the
 * list opens CribbagePro with the room. Coming back from the game, or from a dropped connection
 * (ReconnectTask), brings the lobby back. The callbacks arrive on the connection's thread and run
 * on the main thread.
 */
public class ShowGamesListTabHostActivity extends BaseActivity implements LobbyHandler, ChatListener {

	/** Request codes; the stats listeners open ShowStatsActivity with 99. */
	private static final int CREATE_GAME_REQUEST = 97;
	/**
	 * Passed to startActivityForResult when opening CribbagePro; onActivityResult ignores it, and
	 * onResume takes up the lobby again on return.
	 */
	private static final int GAME_REQUEST = 98;
	/**
	 * Delay in milliseconds between pings, for the first one after a resume and for each repost.
	 */
	private static final int PING_INTERVAL = 5000;
	/** The lobby's sections, one shown at a time, and the buttons that choose them. */
	private static final int[] SECTIONS = {R.id.lobbyGamesTab, R.id.lobbyPlayerList, R.id.lobbyFriendList, R.id.lobbyChatTab};
	/**
	 * Parallel to SECTIONS: the button at index i shows the section at index i.
	 */
	private static final int[] SECTION_BUTTONS = {R.id.lobbyGamesSection, R.id.lobbyPlayersSection, R.id.lobbyFriendsSection, R.id.lobbyChatSection};

	/** The connection from CribbageApp; the friend menus and message dialogs use one name or the other. */
	public ConnectionHandler connection;
	public ConnectionHandler connectionHandler;
	/** A player without a completed registration plays no contests; isActive is the older friend menu's name for it. */
	public boolean isActive;
	public boolean isGuest;
	/** Set on each resume: leaving the lobby drops the connection and the ping, unless a screen that needs them clears these. */
	public boolean mustDisconnect;
	public boolean mustStopPing;

	/**
	 * Parsed from the connection's user name in setConnection, so it is read again whenever the
	 * connection is replaced.
	 */
	private long myPlayerId;
	/**
	 * Shared with roomAdapter. It is copy-on-write so replaceRooms can remove entries while it
	 * iterates; sortRooms empties and refills it in place.
	 */
	private final CopyOnWriteArrayList<ClientRoom> rooms = new CopyOnWriteArrayList<ClientRoom>();
	/**
	 * Filled and changed only from posted main-thread tasks, so a plain ArrayList is used; the
	 * player adapter reads the same instance.
	 */
	private final ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
	/**
	 * Shared with both the friend and player adapters; the friend list's click handler indexes it
	 * directly, because the adapter shows it in the same order.
	 */
	private final CopyOnWriteArrayList<PlayerInfo> friends = new CopyOnWriteArrayList<PlayerInfo>();
	/**
	 * After findPlayerNameById it holds at most one id, the player to mark in the player list.
	 */
	private final ArrayList<Long> highlightedIds = new ArrayList<Long>();
	/**
	 * Ten sort switches in pairs: 0–1 name, 2–3 owner level, 4–5 turn limit, 6–7 gold, then 8
	 * private and 9 game points; each odd slot below 8 is the reversed order.
	 */
	private final boolean[] sortOptions = new boolean[10];
	private RoomListAdapter roomAdapter;
	private PlayerListAdapter playerAdapter;
	private FriendListAdapter friendAdapter;
	private TextView statusText;
	private TextView chatText;
	private EditText chatInput;
	/** The options of the game being created, for the room the server confirms. */
	private long messagesPlayerId;
	/**
	 * Non-null while a reconnect is running, which keeps a second one from starting.
	 */
	private ReconnectTask reconnectTask;
	/**
	 * Bound to the main looper, so the ping and its reposts run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself after each ping. onResume removes any pending copy before posting, so only
	 * one chain of pings runs.
	 */
	private final Runnable ping = new Runnable() {
		public void run() {
			connection.sendPingMessage();
			handler.postDelayed(this, PING_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The connection check comes after the super call; without a connection the activity
		// finishes before inflating its layout, and no listener is set.
		super.onCreate(savedInstanceState);
		CribbageApp app = (CribbageApp) getApplicationContext();
		if (app.getConnection() == null) {
			finish();
			return;
		}
		setConnection(app.getConnection());
		// Read once on creation; a player whose registration has not been completed counts as a
		// guest.
		isGuest = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("registrationCompleted", false);
		isActive = isGuest;
		setContentView(R.layout.lobby);

		((RadioGroup) findViewById(R.id.lobbySections)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Shows the section whose button was checked and hides the rest, so exactly one
			// section is visible once a button is checked.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < SECTIONS.length; i++) {
					findViewById(SECTIONS[i]).setVisibility(SECTION_BUTTONS[i] == checkedId ? View.VISIBLE : View.GONE);
				}
			}
		});
		statusText = (TextView) findViewById(R.id.lobbyStatusText);
		chatText = (TextView) findViewById(R.id.lobbyChatText);
		chatInput = (EditText) findViewById(R.id.lobbyChatInput);
		// Shows the gold the app already knows until goldUpdate or serverMessage brings a fresh
		// value.
		showGold(app.getGold());

		roomAdapter = new RoomListAdapter(this, rooms, 0);
		ListView roomList = (ListView) findViewById(R.id.lobbyRoomList);
		roomList.setAdapter(roomAdapter);
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClientRoom room = (ClientRoom) roomAdapter.getItem(position);
				// Rooms marked disabled (roomFull) ignore taps.
				if (room != null && !room.isDisabled()) {
					joinRoomRequest(room, myPlayerId);
				}
			}
		});
		playerAdapter = new PlayerListAdapter(this, players, friends, highlightedIds);
		ListView playerList = (ListView) findViewById(R.id.lobbyPlayerList);
		playerList.setAdapter(playerAdapter);
		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPlayerMenu((PlayerInfo) playerAdapter.getItem(position));
			}
		});
		friendAdapter = new FriendListAdapter(this, friends, 0);
		ListView friendList = (ListView) findViewById(R.id.lobbyFriendList);
		friendList.setAdapter(friendAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes friends directly, which relies on the friend adapter listing that same
				// list in order.
				showFriendMenu(friends.get(position));
			}
		});

		findViewById(R.id.lobbyCreateGameButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A plain game: not a contest, no agreement time, no invited friend.
				startCreateGame(false, 0L, 0L, null);
			}
		});
		findViewById(R.id.lobbySortButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSortOptions();
			}
		});
		findViewById(R.id.lobbyChatSendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// sendChat drops blank text, but the input is cleared either way.
				sendChat(chatInput.getText().toString());
				chatInput.setText("");
			}
		});
	}

	/**
	 * Both public fields point to the same handler, for callers that use either name.
	 */
	private void setConnection(ConnectionHandler connection) {
		this.connection = connection;
		this.connectionHandler = connection;
		// The game server knows the player by the id given as the login's user name.
		myPlayerId = Long.parseLong(connection.getUserName());
	}

	/**
	 * Registers the lobby with the connection the app holds now (the game or a reconnect may have
	 * replaced it), or reconnects when it was lost.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reset on every resume, so leaving the lobby drops the connection and the ping unless
		// startGame or startCreateGame clears them first.
		mustDisconnect = true;
		mustStopPing = true;
		// The game screen or a reconnect may have put a new connection in CribbageApp, so it is
		// read again here and not kept from onCreate.
		setConnection(((CribbageApp) getApplicationContext()).getConnection());
		// Three cases: no connection, so reconnect; another screen such as the game is the
		// handler, so register again and reload everything; still registered, so only refresh gold
		// and own data.
		if (!connection.isConnected()) {
			reconnect();
		} else if (connection.getBaseHandler() != this) {
			joinLobby();
		} else {
			requestOwnData();
		}
		// Removing the callback before posting keeps a second ping chain from starting when the
		// activity resumes again.
		handler.removeCallbacks(ping);
		handler.postDelayed(ping, PING_INTERVAL);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stays true on the way into the game (startGame clears only mustDisconnect), so the ping
		// stops there; it is false only while CreateGameActivity is shown.
		if (mustStopPing) {
			handler.removeCallbacks(ping);
		}
		if (mustDisconnect && connection != null) {
			// Leaving for any screen other than the game or game creation closes the connection.
			connection.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removed in every case, whatever the flags say, so no ping outlives the activity.
		handler.removeCallbacks(ping);
	}

	private void joinLobby() {
		// Registered before the requests go out, so the answers to them are delivered here.
		connection.setLobbyHandler(this);
		connection.sendRequestLobbyData();
		connection.sendRequestFriendList();
		connection.sendRequestSavedGamesList();
		requestOwnData();
	}

	/** The player's gold and own data (the games counted by hand that a contest needs), again on each return from a game. */
	private void requestOwnData() {
		connection.sendRequestGoldUpdate();
		connection.sendRequestPlayerData(myPlayerId);
	}

	/** A ReconnectTask logs in again with a new connection, which then takes the lobby's place. */
	private void reconnect() {
		// A reconnect already under way is left to finish.
		if (reconnectTask != null) {
			return;
		}
		reconnectTask = new ReconnectTask(this, connection, myPlayerId) {
			@Override
			protected void onPostExecute(Long result) {
				dismissProgress();
				// Cleared before the outcome is handled, so a later drop can start a new
				// reconnect.
				reconnectTask = null;
				if (loginComplete) {
					((CribbageApp) getApplicationContext()).setConnection(getConnection());
					setConnection(getConnection());
					joinLobby();
				} else if (!isFinishing()) {
					new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle("Connection Lost")
							.setMessage("Unable to reconnect to the game server.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				}
			}
		};
		reconnectTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only game creation returns data worth reading here; a missing Intent is ignored.
		if (requestCode == CREATE_GAME_REQUEST && data != null) {
			if (resultCode == RESULT_OK) {
				createGame(data);
			} else if (data.getBooleanExtra("displayGoldLimit", false)) {
				showMessage("Not Enough Gold", "You do not have enough Cribbage Gold for a contest of that value.");
			}
		}
	}

	/**
	 * Sends CreateGameActivity's options. The server's room call is generic, and the options ride
	 * in it as the stand-in server reads them (stubs/server/lobby.js): the game type holds bits
	 * (1 counted by hand, 2 muggins, 4 chat), both bets hold the contest's gold, the rating range
	 * holds the lowest player level and the turn limit, linkedOnly marks a friend's invitation.
	 */
	private void createGame(Intent game) {
		// 99 stands for no turn limit: only a smaller value sets the flag passed as limitSeconds <
		// 99.
		int limitSeconds = game.getIntExtra("limitSeconds", 99);
		int goldValue = game.getIntExtra("goldValue", 0);
		long friendId = game.getLongExtra("invitedFriendPlayerId", 0L);
		// Example: count by hand on, muggins off, chat left at its default on gives 1 | 0 | 4 = 5.
		int gameType = (game.getBooleanExtra("gameCount", false) ? 1 : 0) | (game.getBooleanExtra("gameMug", false) ? 2 : 0)
				| (game.getBooleanExtra("gameChat", true) ? 4 : 0);
		// The gold value is passed twice, and a positive invited friend id makes the call an
		// invitation.
		connection.sendCreateRoom(gameType, goldValue, goldValue, game.getStringExtra("name"), game.getStringExtra("password"),
				friendId > 0, game.getBooleanExtra("gamePoints", true), game.getIntExtra("playerLevelMin", 0), limitSeconds, false,
				limitSeconds < 99, 0L, friendId, game.getIntExtra("bestOfGames", 1), game.getBooleanExtra("isContest", false));
	}

	/** Opens the game screen for an online game in this room; CribbagePro takes the connection from CribbageApp. */
	private void startGame(ClientRoom room) {
		// The connection is kept for CribbagePro, but mustStopPing stays true, so the lobby's ping
		// stops while the game runs.
		mustDisconnect = false;
		Intent intent = new Intent(this, CribbagePro.class);
		intent.putExtra("multiPlayer", true);
		intent.putExtra("room", room);
		intent.putExtra("myPlayerId", myPlayerId);
		startActivityForResult(intent, GAME_REQUEST);
	}

	/**
	 * Linear search by id; null when the room is not listed, which callers check.
	 */
	private ClientRoom findRoom(String roomId) {
		for (ClientRoom room : rooms) {
			if (room.getId().equals(roomId)) {
				return room;
			}
		}
		return null;
	}

	/**
	 * Friends are searched before lobby players; null when neither list has the id.
	 */
	private String findName(long playerId) {
		for (PlayerInfo player : friends) {
			if (player.getPlayerId() == playerId) {
				return player.getName();
			}
		}
		for (PlayerInfo player : players) {
			if (player.getPlayerId() == playerId) {
				return player.getName();
			}
		}
		return null;
	}

	/** Applies the checked sort options in order, each pair's second one reversed, and shows the result. */
	private void sortRooms() {
		// Sorted on a copy, then written back into the shared list, because the list is
		// copy-on-write and is read by the adapter.
		ArrayList<ClientRoom> sorted = new ArrayList<ClientRoom>(rooms);
		Collections.sort(sorted, new Comparator<ClientRoom>() {
			public int compare(ClientRoom a, ClientRoom b) {
				// Checked options act in slot order: the first that finds a difference decides,
				// and later ones only break ties. Example: with slots 3 and 6 checked, rooms go by
				// owner level from high to low, and equal levels by gold from low to high.
				for (int i = 0; i < sortOptions.length; i++) {
					if (!sortOptions[i]) {
						continue;
					}
					int result;
					switch (i / 2) {
						// String.valueOf turns a null name into "null" so the comparison never
						// sees a null.
						case 0: result = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())); break;
						case 1: result = level(a) - level(b); break;
						case 2: result = a.getLimitSeconds() - b.getLimitSeconds(); break;
						case 3: result = a.getGoldValue() - b.getGoldValue(); break;
						// Slot 8 puts public rooms before private ones (false before true); slot 9
						// compares b to a, so rooms with game points come first.
						default: result = (i == 8) ? Boolean.compare(a.isPrivate(), b.isPrivate()) : Boolean.compare(b.isGamePoints(), a.isGamePoints());
					}
					// Only the first four pairs have a reversed twin; slots 8 and 9 are never
					// negated.
					if (i < 8 && i % 2 == 1) {
						result = -result;
					}
					if (result != 0) {
						return result;
					}
				}
				return 0;
			}

			private int level(ClientRoom room) {
				// A room with no owner player counts as level 0.
				return room.getOwnerPlayer() != null ? room.getOwnerPlayer().getLevel() : 0;
			}
		});
		rooms.clear();
		rooms.addAll(sorted);
		// Hands the reordered list to the adapter so it redraws.
		roomAdapter.setUserRankList(rooms);
	}

	private void showSortOptions() {
		final SortOptionsAdapter adapter = new SortOptionsAdapter(this, sortOptions);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.isOptionEnabled(position)) {
					// The toggle writes into the activity's sortOptions array itself, so it stays
					// even when the dialog is closed without OK, and it applies at the next
					// sortRooms, which each room update also runs.
					sortOptions[position] = !sortOptions[position];
					adapter.setSelectedItems(sortOptions);
				}
			}
		});
		new AlertDialog.Builder(this).setTitle("Sort Games").setView(list)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Sorting happens only here, not at each toggle.
						sortRooms();
					}
				}).show();
	}

	private String[] friendMenuItems(PlayerInfo friend) {
		// The dialog reports clicks by position, so the listener gets positions in this order; the
		// fifth item's label depends on whether the friend is hidden.
		return new String[] {"Invite to a Game", "Send a Message", "View Messages", "View Stats or Ratings",
				friend.getFriendType() == 3 ? "Show Friend" : "Hide Friend", "Delete Friend"};
	}

	/** A friend in the player list gets the friend menu; anyone else can be asked to be a friend. */
	private void showPlayerMenu(PlayerInfo player) {
		// Tapping the player's own row does nothing.
		if (player == null || player.getPlayerId() == myPlayerId) {
			return;
		}
		// indexOf matches through PlayerInfo.equals, so the entry from the friend list can differ
		// from the object the lobby list holds.
		int index = friends.indexOf(player);
		// Only accepted friends (types 2 and 3) get the friend menu; pending requests (types 0 and
		// 1) fall through to the friend request offer.
		if (index >= 0 && friends.get(index).getFriendType() >= 2) {
			PlayerInfo friend = friends.get(index);
			new AlertDialog.Builder(this).setTitle(friend.getName())
					.setItems(friendMenuItems(friend), new PlayerActionListener(this, friend, friend.getName(), friend.getPlayerId())).show();
			return;
		}
		final long playerId = player.getPlayerId();
		new AlertDialog.Builder(this).setTitle("Add Friend").setMessage("Send a friend request to \"" + player.getName() + "\"?")
				.setPositiveButton("Send Request", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The request sends the player id as a string.
						connection.sendFriendRequest(Long.toString(playerId));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** Friend type 0: our request waits; 1: their request to answer; 2: a friend; 3: a hidden friend. */
	private void showFriendMenu(PlayerInfo friend) {
		final long friendId = friend.getPlayerId();
		String name = friend.getName();
		if (friend.getFriendType() == 1) {
			new AlertDialog.Builder(this).setTitle("Friend Request").setMessage("\"" + name + "\" would like to be your friend.")
					.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							connection.sendFriendConfirm(friendId);
						}
					}).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							connection.sendFriendIgnore(friendId);
						}
					}).show();
		} else if (friend.getFriendType() == 0) {
			showMessage("Friend Request", "Waiting for \"" + name + "\" to accept your friend request.");
		} else {
			new AlertDialog.Builder(this).setTitle(name).setItems(friendMenuItems(friend), new FriendActionListener(this, friend, name, friendId)).show();
		}
	}

	/** A saved game can be resumed, moved to a later start, or given up. */
	private void showSavedGameMenu(final ClientRoom room) {
		new AlertDialog.Builder(this).setTitle(room.getName())
				.setItems(new String[] {"Resume Game", "Reschedule", "Forfeit"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CribbageApp app = (CribbageApp) getApplicationContext();
						if (which == 0) {
							// Resuming joins with no invitee id; the room's password is not asked
							// for.
							connection.sendJoinRoom(room, 0L);
						} else if (which == 1) {
							// Reschedule and forfeit send the account password and device details;
							// the answers come back through rescheduleResponse and
							// forfeitResponse.
							connection.sendReschedule(myPlayerId, room.getId(), connection.getBasePassword(), app.isOnlineVersion(),
									app.getUseCount(), app.getSdkInt(), app.getUUID());
						} else {
							connection.sendForfeit(myPlayerId, room.getId(), connection.getBasePassword(), app.isOnlineVersion(),
									app.getUseCount(), app.getSdkInt(), app.getUUID());
						}
					}
				}).show();
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void showGold(double gold) {
		// Rounded to the nearest whole number: 12.5 shows 13 and 12.4 shows 12.
		statusText.setText("Cribbage Gold: " + Math.round(gold));
	}

	/** A room as ROOM_CREATED and ROOM_CREATED_CONFIRM describe it, with its creator as the only player. */
	private ClientRoom newRoom(String roomId, int lat, PlayerInfo player, int limitSeconds, int lon, int gamePoints, long createStamp,
			String name, boolean userAutoPeg, boolean allowMug, boolean gameChat, int bestOfGames, int goldValue, boolean competitiveMatching,
			boolean privateRoom, long startTimeMilliseconds, long invitedFriendId, int playerLevel) {
		ClientRoom room = new ClientRoom(roomId, player);
		room.setLat(lat);
		room.setLimitSeconds(limitSeconds);
		room.setLon(lon);
		// Only 1 means game points; any other value gives false.
		room.setGamePoints(gamePoints == 1);
		room.setCreateStamp(createStamp);
		room.setName(name);
		room.setUserAutoPeg(userAutoPeg);
		room.setAllowMug(allowMug);
		room.setGameChat(gameChat);
		room.setBestOfGames(bestOfGames);
		room.setGoldValue(goldValue);
		room.setCompetitiveMode(competitiveMatching);
		room.setPrivate(privateRoom);
		room.setScheduledStartTime(startTimeMilliseconds);
		room.setInvitedFriendPlayerId(invitedFriendId);
		room.setPlayerLevelMin(playerLevel);
		return room;
	}

	// ---- what the menus and message dialogs call

	public void log(String message) {
		Log.d("CribbagePro_Lobby", message);
	}

	public void requestFriendList() {
		connection.sendRequestFriendList();
	}

	public void requestFriendMessages(long playerId) {
		// Kept for setFriendMessageList, whose callback carries no player id; a second request
		// made before the first answer replaces it.
		messagesPlayerId = playerId;
		connection.sendFriendMessageList(playerId);
	}

	/**
	 * Shows a player who is in the lobby (marked in the player list) and returns the name; for
	 * anyone else the server is asked, and playerInfo shows the answer.
	 */
	public String findPlayerNameById(long playerId) {
		for (PlayerInfo player : players) {
			if (player.getPlayerId() == playerId) {
				// Only this player is marked; any earlier mark is cleared.
				highlightedIds.clear();
				highlightedIds.add(playerId);
				playerAdapter.notifyDataSetChanged(friends, highlightedIds);
				((RadioGroup) findViewById(R.id.lobbySections)).check(R.id.lobbyPlayersSection);
				((ListView) findViewById(R.id.lobbyPlayerList)).setSelection(players.indexOf(player));
				return player.getName();
			}
		}
		// For a player outside the lobby the name is not known yet: null is returned, and
		// playerInfo shows the server's answer later.
		connection.sendRequestPlayerData(playerId);
		return null;
	}

	public void confirmDeleteFriend(final long playerId, String name) {
		new AlertDialog.Builder(this).setTitle("Delete Friend").setMessage("Remove \"" + name + "\" from your friends?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						connection.sendFriendDelete(playerId);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void confirmFriendDelete(long playerId, String name) {
		// Another name for confirmDeleteFriend, for callers that use this one.
		confirmDeleteFriend(playerId, name);
	}

	/** Friend type 3 is a hidden friend: the same choice shows it again. */
	public void confirmHideFriend(final long playerId, String name, int friendType) {
		// Both choices send sendFriendHide; only the dialog's wording differs between hiding and
		// showing.
		boolean hidden = friendType == 3;
		new AlertDialog.Builder(this).setTitle(hidden ? "Show Friend" : "Hide Friend")
				.setMessage((hidden ? "Show \"" : "Hide \"") + name + "\" in your friend list?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						connection.sendFriendHide(playerId);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void confirmFriendHide(long playerId, String name, int friendType) {
		// Another name for confirmHideFriend.
		confirmHideFriend(playerId, name, friendType);
	}

	public void showContestsRestricted() {
		showMessage("Contests Restricted", "Contests are open to registered players only.");
	}

	public void showContestsRestrictedDialog() {
		// Another name for showContestsRestricted.
		showContestsRestricted();
	}

	/** The contest's terms; agreeing goes on to create the contest, timed from the agreement. */
	public void showContestAgreement(boolean accept, Object contest, final long playerId, final String name) {
		new AlertDialog.Builder(this).setTitle("Contest Agreement")
				.setMessage("A contest is played for Cribbage Gold: each player stakes the contest's gold value and the winner takes it."
						+ (name != null ? " Your opponent will be \"" + name + "\"." : "") + " Do you agree?")
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The time of the agreement is taken when Agree is pressed and passed on
						// as the contest's agreementTime.
						startCreateGame(true, System.currentTimeMillis(), playerId, name);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void showSendMessageDialog(final long playerId, String name, String subject, String message) {
		View form = getLayoutInflater().inflate(R.layout.lobby_message, null);
		final EditText subjectText = (EditText) form.findViewById(R.id.lobbyMessageSubject);
		final EditText messageText = (EditText) form.findViewById(R.id.lobbyMessageText);
		subjectText.setText(subject);
		messageText.setText(message);
		new AlertDialog.Builder(this).setTitle("Message to \"" + name + "\"").setView(form)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A message with an empty body is not sent; an empty subject is allowed.
						if (messageText.getText().length() > 0) {
							connection.sendMessage(playerId, subjectText.getText().toString(), messageText.getText().toString());
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** Opens CreateGameActivity for a game or a contest, perhaps against an invited friend. */
	public void startCreateGame(boolean isContest, long agreementTime, long friendId, String friendName) {
		// Both flags are cleared, so the connection and the ping stay alive while
		// CreateGameActivity is open.
		mustDisconnect = false;
		mustStopPing = false;
		Intent intent = new Intent(this, CreateGameActivity.class);
		intent.putExtra("isContest", isContest);
		intent.putExtra("agreementTime", agreementTime);
		intent.putExtra("invitedFriendPlayerId", friendId);
		intent.putExtra("invitedFriendName", friendName);
		startActivityForResult(intent, CREATE_GAME_REQUEST);
	}

	/** A private game asks for its password first. */
	public void joinRoomRequest(final ClientRoom room, long myPlayerId) {
		// Saved games go to their own menu instead of being joined.
		if (room.isSavedGame()) {
			showSavedGameMenu(room);
			return;
		}
		// The player's own id is sent only when this room invited them; otherwise 0. An invitation
		// for an unlisted room builds a room with that id set, so it takes the first branch.
		final long inviteeId = (room.getInvitedFriendPlayerId() == myPlayerId) ? myPlayerId : 0L;
		if (!room.isPrivate()) {
			connection.sendJoinRoom(room, inviteeId);
			return;
		}
		final EditText password = new EditText(this);
		password.setId(R.id.password_edit);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle("Private Game").setMessage("Password for \"" + room.getName() + "\":").setView(password)
				.setPositiveButton("Join", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The password is stored on the room itself; the long roomJoined finds the
						// listed room by id, so the room passed to the game keeps it.
						room.setPassword(password.getText().toString());
						connection.sendJoinRoom(room, inviteeId);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void sendChat(String text) {
		// Text of only whitespace is not sent.
		if (text.trim().length() > 0) {
			connection.sendChat(text, false);
		}
	}

	// ---- the server's callbacks

	public void incomingChat(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Each message goes on its own line at the end of the chat text.
				chatText.append(message + "\n");
			}
		});
	}

	public void serverMessage(String version, final String message, long gamesPlayedToday, Date date, long protocolVersion, final double gold) {
		final CribbageApp app = (CribbageApp) getApplicationContext();
		// Stored on the connection's thread; the gold update and any dialog run on the main
		// thread.
		app.setGamesPlayedToday(gamesPlayedToday);
		runOnUiThread(new Runnable() {
			public void run() {
				app.setGold(gold);
				showGold(gold);
				// Null or empty messages update the gold silently.
				if (message != null && message.length() > 0) {
					showMessage("Server Message", message);
				}
			}
		});
	}

	public void goldUpdate(final double gold, double bonusGold) {
		runOnUiThread(new Runnable() {
			public void run() {
				((CribbageApp) getApplicationContext()).setGold(gold);
				showGold(gold);
			}
		});
	}

	/** A dropped connection is taken up again; any other end of it is only told. */
	public void disconnected(boolean forced, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the timeout disconnect reconnects; any other reason is shown as a toast and
				// the lobby stays without a connection.
				if (ConnectionHandler.DISCONNECTED_TIMEOUT_DISCONNECT.equals(message)) {
					reconnect();
				} else {
					toast("Disconnected: " + message);
				}
			}
		});
	}

	public void notifyInvite(long playerId, int playerLevel, final String playerName, final int gold, final String roomId) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle("Game Invitation")
						.setMessage("\"" + playerName + "\" invites you to a " + (gold > 0 ? "contest for " + gold + " gold." : "game."))
						.setPositiveButton("Join", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The list may have changed since the invitation arrived; an
								// unlisted room is built from its id with this player as the
								// invitee.
								ClientRoom room = findRoom(roomId);
								if (room == null) {
									room = new ClientRoom(roomId);
									room.setInvitedFriendPlayerId(myPlayerId);
								}
								joinRoomRequest(room, myPlayerId);
							}
						}).setNegativeButton("Decline", null).show();
			}
		});
	}

	public void reconnected() {
		runOnUiThread(new Runnable() {
			public void run() {
				// After a reconnect only the lobby data is requested again, not friends or saved
				// games.
				connection.sendRequestLobbyData();
			}
		});
	}

	public void notifyPM(long messageId, final int playerId, String playerLevelId, final String playerName, final String subject, long creationDate) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle("New Message")
						.setMessage("From \"" + playerName + "\": " + subject)
						.setPositiveButton("Read", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The int player id widens to long here.
								requestFriendMessages(playerId);
							}
						}).setNegativeButton("Later", null).show();
			}
		});
	}

	public void setLobbyData(final Set<PlayerInfo> lobbyPlayers, final Set<RoomInfo> lobbyRooms) {
		runOnUiThread(new Runnable() {
			public void run() {
				players.clear();
				// The set is copied into the list and sorted in reverse of PlayerInfo's natural
				// order.
				players.addAll(lobbyPlayers);
				// PlayerInfo orders names from Z to A
				Collections.sort(players, Collections.reverseOrder());
				playerAdapter.notifyDataSetChanged();
				// Replaces only the open games; saved games in the list stay.
				replaceRooms(false, lobbyRooms);
			}
		});
	}

	public void setLobbyContestData(Set<PlayerInfo> lobbyPlayers, Set<RoomInfo> lobbyRooms) {
		// Contest lobby data is handled the same way as the plain lobby.
		setLobbyData(lobbyPlayers, lobbyRooms);
	}

	public void savedGamesList(final Set<RoomInfo> savedRooms) {
		runOnUiThread(new Runnable() {
			public void run() {
				replaceRooms(true, savedRooms);
			}
		});
	}

	/** The lobby's open games and the saved games come in separate lists: each replaces its own kind. */
	private void replaceRooms(boolean savedGames, Set<RoomInfo> infos) {
		// The copy-on-write list's iterator walks a snapshot, so removing entries during the loop
		// is allowed and every match is removed.
		for (ClientRoom room : rooms) {
			if (room.isSavedGame() == savedGames) {
				rooms.remove(room);
			}
		}
		for (RoomInfo info : infos) {
			// Each room becomes a new ClientRoom, so state held on the old objects, such as a
			// stored password or a disabled mark, does not carry over.
			rooms.add(new ClientRoom(info));
		}
		sortRooms();
	}

	public void addPlayer(final PlayerInfo info) {
		runOnUiThread(new Runnable() {
			public void run() {
				// contains uses PlayerInfo.equals, so a player already listed is not added twice.
				if (!players.contains(info)) {
					players.add(info);
					Collections.sort(players, Collections.reverseOrder());
					playerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void removePlayer(final long playerId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// remove matches this probe, built from the id with placeholder fields, through
				// PlayerInfo.equals; only the first match is removed.
				players.remove(new PlayerInfo("", playerId, 0, 0, false, null));
				playerAdapter.notifyDataSetChanged();
			}
		});
	}

	public void roomCreated(String roomId, int lat, PlayerInfo player, int limitSeconds, int lon, int gamePoints, long createStamp, String name,
			boolean userAutoPeg, boolean allowMug, boolean gameChat, int bestOfGames, int goldValue, boolean b, boolean competitiveMatching,
			boolean privateRoom, long startTimeMilliseconds, long invitedFriendId, int playerLevel) {
		// Built on the connection's thread; the list change waits for the main thread.
		final ClientRoom room = newRoom(roomId, lat, player, limitSeconds, lon, gamePoints, createStamp, name, userAutoPeg, allowMug, gameChat,
				bestOfGames, goldValue, competitiveMatching, privateRoom, startTimeMilliseconds, invitedFriendId, playerLevel);
		runOnUiThread(new Runnable() {
			public void run() {
				// a room offered again (its other player left) replaces the one shown
				rooms.remove(room);
				rooms.add(room);
				sortRooms();
			}
		});
	}

	/** The own room is made: its creator waits for an opponent in the game screen. */
	public void roomCreatedConfirm(String roomId, int lat, PlayerInfo player, int limitSeconds, int lon, int gamePoints, long createStamp,
			String name, boolean userAutoPeg, boolean allowMug, boolean gameChat, int bestOfGames, int goldValue, final boolean b,
			boolean competitiveMatching, boolean privateRoom, long startTimeMilliseconds, long invitedFriendId, int playerLevel,
			final boolean enterContest) {
		final ClientRoom room = newRoom(roomId, lat, player, limitSeconds, lon, gamePoints, createStamp, name, userAutoPeg, allowMug, gameChat,
				bestOfGames, goldValue, competitiveMatching, privateRoom, startTimeMilliseconds, invitedFriendId, playerLevel);
		// The password of the room just created comes from the connection, so the creator's game
		// screen has it.
		room.setPassword(connection.getLastRoomPass());
		room.setCreator(true, myPlayerId);
		runOnUiThread(new Runnable() {
			public void run() {
				// The prize note appears only when the server sets b and enterContest is false.
				if (b && !enterContest) {
					toast("Add your postal address to your account to receive a contest prize.");
				}
				startGame(room);
			}
		});
	}

	public void roomDropped(final String roomId) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				if (room != null) {
					// The adapter takes the room out of the list the lobby shares with it.
					roomAdapter.removeRoom(room);
				}
			}
		});
	}

	public void gameStarted(String roomId) {
		// A game that has started can no longer be joined, so it leaves the list like a dropped
		// room.
		roomDropped(roomId);
	}

	public void roomFull(final String roomId) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				if (room != null) {
					// The tap handler in onCreate skips rooms whose isDisabled is true.
					roomAdapter.disableRoom(room);
				}
			}
		});
	}

	public void roomJoinFailed(String roomId, final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage("Unable to Join Game", reason);
			}
		});
	}

	/** Another player came into a listed room. */
	public void roomJoined(final String roomId, final PlayerInfo player) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				if (room != null) {
					// Rooms that are not listed are ignored.
					room.addPlayer(player, myPlayerId);
					roomAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * This player is in the room with the players already there: the game screen opens. A room
	 * known from the list keeps its settings (and the password given); the server's word on the
	 * room's state is added.
	 */
	public void roomJoined(final String roomId, final Collection<PlayerInfo> oldPlayers, final int lat, final boolean userAutoPeg, boolean b,
			final int lon, final int gamePoints, final boolean gameChat, final boolean isStarted, final boolean competitiveMatching,
			final long startTimeMilliseconds, final boolean privateRoom) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				if (room == null) {
					// An unlisted room, such as one joined through a competitive match, gets its
					// players and chat setting from the server.
					room = new ClientRoom(roomId, oldPlayers);
					room.setGameChat(gameChat);
				} else {
					// A listed room swaps its player list in place and keeps its name, gold and
					// password.
					room.getPlayers().clear();
					room.getPlayers().addAll(oldPlayers);
				}
				room.setLat(lat);
				room.setUserAutoPeg(userAutoPeg);
				room.setLon(lon);
				room.setGamePoints(gamePoints == 1);
				room.setStarted(isStarted);
				room.setCompetitiveMode(competitiveMatching);
				room.setScheduledStartTime(startTimeMilliseconds);
				room.setPrivate(privateRoom);
				// The joining player is never the creator; that flag is set only in
				// roomCreatedConfirm.
				room.setCreator(false, myPlayerId);
				startGame(room);
			}
		});
	}

	public void setFriendList(final List<PlayerInfo> friendList) {
		runOnUiThread(new Runnable() {
			public void run() {
				friends.clear();
				friends.addAll(friendList);
				friendAdapter.notifyDataSetChanged();
				// The player list gets the new friends as well, so its friend marks follow the new
				// list.
				playerAdapter.notifyDataSetChanged(friends, highlightedIds);
			}
		});
	}

	/** The messages from one player: a list to open, read, answer or delete each (MessageListItemListener). */
	public void setFriendMessageList(final List<PrivateMessage> messages) {
		runOnUiThread(new Runnable() {
			public void run() {
				String name = findName(messagesPlayerId);
				if (messages.isEmpty()) {
					toast("No messages from \"" + name + "\".");
					return;
				}
				// Sorted in PrivateMessage's natural order before the labels are built, so the
				// positions the dialog reports match the list given to MessageListItemListener.
				Collections.sort(messages);
				String[] items = new String[messages.size()];
				for (int i = 0; i < items.length; i++) {
					PrivateMessage message = messages.get(i);
					// Unread messages (state 0) get a "New: " prefix, followed by the subject and
					// the date in the short date format of the default locale.
					items[i] = (message.getState() == 0 ? "New: " : "") + message.getSubject() + " ("
							+ DateFormat.getDateInstance(DateFormat.SHORT).format(message.getCreateDate()) + ")";
				}
				new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle("Messages from \"" + name + "\"")
						.setItems(items, new MessageListItemListener(ShowGamesListTabHostActivity.this, messages, name, messagesPlayerId)).show();
			}
		});
	}

	public void friendRequestSent(int friendListCount) {
		// These callbacks come on the connection's thread, so each toast goes through showToast.
		showToast("Friend request sent.");
	}

	public void friendConfirmSent() {
		showToast("Friend request accepted.");
	}

	public void friendIgnoreSent() {
		showToast("Friend request ignored.");
	}

	public void friendMessage() {
		showToast("Message sent.");
	}

	public void saveAddressResponse(int errorCode, String message) {
		showToast(message);
	}

	public void cancelFindCompetitiveMatch() {
		showToast("No competitive match was found.");
	}

	private void showToast(final String message) {
		// The toast has to be shown on the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				toast(message);
			}
		});
	}

	private void showMessageLater(final String title, final String message) {
		// Lets the connection's callbacks open a dialog on the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage(title, message);
			}
		});
	}

	/** The player's own data (requestOwnData), or the answer to findPlayerNameById for a player outside the lobby. */
	public void playerInfo(PlayerInfo player) {
		// The player's own data only updates the count of games kept by hand; nothing is shown.
		if (player.getPlayerId() == myPlayerId) {
			((CribbageApp) getApplicationContext()).setManGamesPlayed(player.getManGamesPlayed());
			return;
		}
		// Status 1 counts as online; any other value shows offline.
		showMessageLater(player.getName(), "XP Level " + player.getLevel() + ", " + (player.getStatus() == 1 ? "online" : "offline")
				+ ", not in the lobby.");
	}

	public void playerVersusStats(long playerId, String playerName, int myWins, int theirWins) {
		showMessageLater("Versus \"" + playerName + "\"", "You have won " + myWins + " and \"" + playerName + "\" has won " + theirWins
				+ " of your games together.");
	}

	/** A player's average stars, and how often each reason was given, most often first. */
	public void ratingDetails(long playerId, final String playerName, final float rating, Hashtable<Integer, Integer> reasons) {
		// Sorted on the calling thread before the dialog is posted.
		final ArrayList<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(reasons.entrySet());
		Collections.sort(entries, new ValueDescComparator());
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowGamesListTabHostActivity.this)
						.setTitle("Ratings of \"" + playerName + "\": " + String.format("%.1f", rating) + " stars").setPositiveButton("OK", null);
				if (entries.isEmpty()) {
					builder.setMessage("No ratings yet.");
				} else {
					builder.setAdapter(new RatingAdapter(ShowGamesListTabHostActivity.this, entries), null);
				}
				builder.show();
			}
		});
	}

	public void compServerMessage(String seasonName, String patchNumber, String message, int skillRating, int skillChange, int gamesLeftInSeason,
			int leaderboardBest, int seasonLeaderSkillRating, int standingDivision, int picTopFlagType, int competitiveLevel, int opponentLevel,
			int aiLevel) {
		// A plus sign is added for zero or more: 12 shows "(+12)", 0 shows "(+0)" and -5 shows
		// "(-5)".
		showMessageLater(seasonName, message + "\nSkill rating: " + skillRating + " (" + (skillChange >= 0 ? "+" : "") + skillChange
				+ ")\nGames left this season: " + gamesLeftInSeason);
	}

	/** The server matched this player: create the match's game. */
	public void competitiveMatchCreateGame() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The bare Intent leaves every other option at createGame's defaults: gameType 4
				// (chat only), no gold, no friend, one game, and a 30-second limit, which sets the
				// turn limit flag.
				createGame(new Intent().putExtra("name", "Competitive Match").putExtra("limitSeconds", 30));
			}
		});
	}

	public void competitiveMatchJoinGame(final String roomId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Joins a room known only by its id, with no invitee and no password prompt.
				connection.sendJoinRoom(new ClientRoom(roomId), 0L);
			}
		});
	}

	public void contestWarn(boolean region) {
		showMessageLater("Contests Unavailable", "Contests are not open to players in your " + (region ? "region." : "country."));
	}

	public void forfeitResponse(int forfeitsLeft, String lastForfeitDate) {
		// A negative count means the server refused; its second value is then shown as the
		// message.
		if (forfeitsLeft < 0) {
			showMessageLater("Forfeit Refused", lastForfeitDate);
		} else {
			showMessageLater("Game Forfeited", "The saved game is forfeited. Forfeits left: " + forfeitsLeft + ".");
			// The saved list is requested again so the forfeited game leaves it.
			connection.sendRequestSavedGamesList();
		}
	}

	public void rescheduleResponse(int rescheduleCount, String rescheduleExpired) {
		// As with forfeits, a negative count means refused, and the text shown is the server's.
		if (rescheduleCount < 0) {
			showMessageLater("Reschedule Refused", rescheduleExpired);
		} else {
			showMessageLater("Game Rescheduled", "The saved game starts a day later (rescheduled " + rescheduleCount + " times).");
			// The saved list is requested again so the new start time appears.
			connection.sendRequestSavedGamesList();
		}
	}
}
