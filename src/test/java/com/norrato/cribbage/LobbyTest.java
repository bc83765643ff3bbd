/*
 * Runs lobby scenarios with real Robolectric activities that talk to the class rule's server, so
 * most checks poll with waitFor until the other side's update arrives instead of asserting at
 * once. Each player's lobby comes from lobby() or secondLobby(), and both pass it through track()
 * so that leave() can disconnect every one after the test. Player names carry a nanoTime suffix so
 * each run registers players the server has not seen before. The helpers rows, click, friendType
 * and next read lists and dialogs, letting a test follow one dialog to the next in the order the
 * app shows them.
 */
package com.norrato.cribbage;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.norrato.cribbage.Screens.idle;
import static com.norrato.cribbage.Screens.latest;
import static com.norrato.cribbage.Screens.message;
import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.NodeClient;
import com.norrato.cribbage.model.PlayerInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The online lobby against the stand-in servers: players logged in as HomeActivity's LoginTask does, each
 * handed to a lobby started by Robolectric as launchGamesList does.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * The application holds the current connection; secondLobby replaces it, and the reconnect
     * test checks the lobby's new connection against it.
     */
    private final CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
    private final List<ShowGamesListTabHostActivity> lobbies = new ArrayList<ShowGamesListTabHostActivity>();

    /** The players leave, so that no lobby tries to reconnect once the stand-in is gone. */
    @After
    public void leave() {
        for (ShowGamesListTabHostActivity lobby : lobbies) {
            lobby.connection.disconnect();
        }
    }

    @Test
    public void twoPlayersMeetTalkBefriendWriteAndStartAGame() throws Exception {
        // The suffix is under 100000, which keeps the names short while making it likely that each
        // run registers players that do not already exist.
        String ann = "ann" + System.nanoTime() % 100000, bob = "bob" + System.nanoTime() % 100000;
        ShowGamesListTabHostActivity annLobby = lobby(ann), bobLobby = secondLobby(bob);
        waitFor(() -> rows(annLobby, R.id.lobbyPlayerList, R.id.playerName).contains(bob));  // he came after her
        assertTrue(rows(bobLobby, R.id.lobbyPlayerList, R.id.playerName).contains(ann));      // the lobby data

        ((EditText) annLobby.findViewById(R.id.lobbyChatInput)).setText("hello");
        annLobby.findViewById(R.id.lobbyChatSendButton).performClick();
        // Chat is delivered through the server, so Bob's text view is polled until the line
        // "ann...: hello" reaches it.
        waitFor(() -> ((TextView) bobLobby.findViewById(R.id.lobbyChatText)).getText().toString().contains(ann + ": hello"));

        // Ann's position is looked up by name because the test does not control the order of the
        // player list.
        click(bobLobby, R.id.lobbyPlayerList, rows(bobLobby, R.id.lobbyPlayerList, R.id.playerName).indexOf(ann));
        latest().getButton(BUTTON_POSITIVE).performClick();                                 // Send Request
        waitFor(() -> rows(annLobby, R.id.lobbyFriendList, R.id.name).contains(bob));
        click(annLobby, R.id.lobbyFriendList, 0);
        latest().getButton(BUTTON_POSITIVE).performClick();                                 // Accept
        // Type 2 on both sides marks the accepted friendship; friendType returns -1 until exactly
        // one friend row is listed.
        waitFor(() -> friendType(annLobby) == 2 && friendType(bobLobby) == 2);

        click(annLobby, R.id.lobbyFriendList, 0);                                            // the friend menu
        latest().getListView().performItemClick(null, 1, 1);                                // Send a Message
        AlertDialog form = latest();
        ((EditText) form.findViewById(R.id.lobbyMessageSubject)).setText("Rematch");
        ((EditText) form.findViewById(R.id.lobbyMessageText)).setText("Tonight at eight?");
        form.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog notice = next(form);
        assertEquals("From \"" + ann + "\": Rematch", message(notice));
        notice.getButton(BUTTON_POSITIVE).performClick();                                    // Read
        // Read opens a list of messages; item 0 is the one just sent, and its subject and body are
        // shown separated by a blank line.
        next(notice).getListView().performItemClick(null, 0, 0);
        assertEquals("Rematch\n\nTonight at eight?", message(latest()));

        annLobby.findViewById(R.id.lobbyCreateGameButton).performClick();
        Intent create = shadowOf(annLobby).getNextStartedActivity();
        // The Intent the lobby started is built into a real CreateGameActivity so its form can be
        // filled in and submitted.
        CreateGameActivity setup = Robolectric.buildActivity(CreateGameActivity.class, create).setup().get();
        ((EditText) setup.findViewById(R.id.gameNameText)).setText("Ann's table");
        ((EditText) setup.findViewById(R.id.gamePasswordText)).setText("secret");
        setup.findViewById(R.id.createGameButton).performClick();
        // The setup screen's result code and Intent are handed to the lobby by hand, and the lobby
        // then creates the table and opens the game.
        shadowOf(annLobby).receiveResult(create, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        ClientRoom annRoom = game(annLobby);                                                  // she waits at the table
        assertTrue(annRoom.isCreator());

        waitFor(() -> rows(bobLobby, R.id.lobbyRoomList, R.id.gameName).contains("Ann's table"));
        int table = rows(bobLobby, R.id.lobbyRoomList, R.id.gameName).indexOf("Ann's table");
        // The wrong password comes first: it gives the failure message and starts nothing, and
        // only the right one lets game() find a started game screen.
        for (String password : new String[] {"wrong", "secret"}) {
            click(bobLobby, R.id.lobbyRoomList, table);
            AlertDialog ask = latest();
            ((EditText) ask.findViewById(R.id.password_edit)).setText(password);
            ask.getButton(BUTTON_POSITIVE).performClick();
            if (password.equals("wrong")) {
                assertEquals("Incorrect password.", message(next(ask)));                     // roomJoinFailed
                // peekNextStartedActivity leaves the queue as it is, so the later game() call
                // still sees the game Intent once it arrives.
                assertEquals(null, shadowOf(bobLobby).peekNextStartedActivity());
            }
        }
        ClientRoom bobRoom = game(bobLobby);
        // Both players must be in the same room; getOpponentName is given Ann's id, parsed from
        // her connection's user name, and returns Bob's name.
        assertEquals(annRoom.getId(), bobRoom.getId());
        assertEquals(ann, bobRoom.getOwnerPlayer().getName());
        assertEquals(bob, bobRoom.getOpponentName(Long.parseLong(annLobby.connection.getUserName())));
    }

    @Test
    public void aDroppedConnectionBringsTheLobbyBack() throws Exception {
        String cy = "cy" + System.nanoTime() % 100000;
        ShowGamesListTabHostActivity lobby = lobby(cy);
        ConnectionHandler dropped = lobby.connection;
        NodeClient.getInstance().disconnect();                                               // the socket goes
        // The lobby has to replace its ConnectionHandler with a new, connected one; comparing by
        // identity with the dropped one proves it was replaced.
        waitFor(() -> lobby.connection != dropped && lobby.connection.isConnected());         // ReconnectTask
        assertSame(lobby.connection, app.getConnection());
        ((EditText) lobby.findViewById(R.id.lobbyChatInput)).setText("back");
        lobby.findViewById(R.id.lobbyChatSendButton).performClick();
        // A chat round trip shows the new connection carries traffic, not only that it reports
        // itself connected.
        waitFor(() -> ((TextView) lobby.findViewById(R.id.lobbyChatText)).getText().toString().contains(cy + ": back"));
    }

    /** A player logged in from the home screen (Multiplayer, the login dialog, LoginTask), in the lobby it opens. */
    private ShowGamesListTabHostActivity lobby(String name) throws Exception {
        // The player is registered on the server first, with the password that is typed into the
        // login dialog below.
        long id = OnlineJobsTest.registeredPlayer(name, "pw " + name);
        // These prefs make the home screen see a registered player who has already had the welcome
        // prompt, so Multiplayer leads to the network warning and then the login dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("playerId", id).putString("name_preference", name)
                .putBoolean("registrationCompleted", true).putBoolean("GAME_OVERVIEW_SHOWN", true).commit();
        ReflectionHelpers.setStaticField(NodeClient.class, "instance", null);              // a socket of its own
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnMulti).performClick();
        idle();
        latest().getButton(BUTTON_POSITIVE).performClick();                                 // past the network warning
        idle();
        ((TextView) latest().findViewById(R.id.password_edit)).setText("pw " + name);
        latest().getButton(BUTTON_POSITIVE).performClick();
        // The login finishes asynchronously, so the test waits for a started Intent and builds the
        // lobby from it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);                    // launchGamesList
        return track(Robolectric.buildActivity(ShowGamesListTabHostActivity.class, shadowOf(home).getNextStartedActivity()).setup().get());
    }

    /**
     * A second player on this device: LoginTask's steps with the app's own classes, then launchGamesList's hand-over
     * (the home screen logs in the device's one player).
     */
    private ShowGamesListTabHostActivity secondLobby(String name) throws Exception {
        // The app's connection is swapped for another player's logged-in one, so the lobby built
        // next, with no Intent, uses that player.
        app.setConnection(OnlineJobsTest.loggedIn(name));
        return track(Robolectric.buildActivity(ShowGamesListTabHostActivity.class).setup().get());
    }

    private ShowGamesListTabHostActivity track(ShowGamesListTabHostActivity lobby) {
        lobbies.add(lobby);
        return lobby;
    }

    /** The room of the online game that the lobby opened. */
    private static ClientRoom game(Activity lobby) throws Exception {
        // The game screen is started only after a server reply, hence the wait before the Intent
        // is taken.
        waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals(CribbagePro.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("multiPlayer", false));
        // The room comes from the Intent's serializable extra, which is what the test compares
        // between the two players.
        return (ClientRoom) game.getSerializableExtra("room");
    }

    /** What one view in each row of a list shows. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<String>();
        // getView with a null convertView builds a fresh row for each position, so texts come from
        // the adapter's data even for rows not laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void click(Activity activity, int listId, int position) {
        Screens.click((ListView) activity.findViewById(listId), position);
    }

    private static int friendType(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lobbyFriendList);
        // Anything other than exactly one friend gives -1, so the wait in the main test ends only
        // once that single row reaches type 2.
        return list.getAdapter().getCount() == 1 ? ((PlayerInfo) list.getAdapter().getItem(0)).getFriendType() : -1;
    }

    /** The next dialog shown after this one. */
    private static AlertDialog next(Dialog shown) throws Exception {
        // The check is by identity: it waits until a different dialog is on top, which may take a
        // server reply.
        waitFor(() -> latest() != shown);
        return latest();
    }
}
