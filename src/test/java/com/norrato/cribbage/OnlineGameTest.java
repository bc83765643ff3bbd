package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.click;
import static com.norrato.cribbage.Screens.latest;
import static com.norrato.cribbage.Screens.message;
import static com.norrato.cribbage.Screens.playACardThatFits;
import static com.norrato.cribbage.Screens.playedCards;
import static com.norrato.cribbage.Screens.text;
import static com.norrato.cribbage.Screens.yourCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.NodeClient;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.PlayerInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Online games: two players, each logged in on a connection of its own, meet in the lobby and play through
 * their own game screens against the stand-in's game server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    private final CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
    private final List<ConnectionHandler> connections = new ArrayList<ConnectionHandler>();
    private final List<ActivityController<ShowGamesListTabHostActivity>> lobbies = new ArrayList<ActivityController<ShowGamesListTabHostActivity>>();

    /** The home screen has made the databases, as when the app starts; the games go fast. */
    @Before
    public void start() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fast_preference", true).commit();
    }

    /** Every connection is closed, so that no reconnect outlives the stand-in. */
    @After
    public void leave() {
        connections.add(app.getConnection());
        for (ConnectionHandler connection : connections) {
            connection.disconnect();
        }
    }

    @Test
    public void playsAWholeGameFromTheLobbyToTheEndAndAgain() throws Exception {
        CribbagePro[] games = table(new Intent().putExtra("goldValue", 5));
        Intent[] over = playToEnd(games);
        for (int i = 0; i < 2; i++) {
            assertEquals(ShowGameOverActivity.class.getName(), over[i].getComponent().getClassName());
            assertTrue(over[i].getBooleanExtra("isMultiPlayerGame", false));
            assertEquals(over[i].getIntExtra("score", 0), over[1 - i].getIntExtra("oppScore", -1));    // both screens agree
            assertEquals(5.0, over[i].getDoubleExtra("gold", 0), 0);                                    // the room's gold, joiner too
        }
        int winner = over[0].getIntExtra("score", 0) == 121 ? 0 : 1;
        assertEquals(121, over[1 - winner].getIntExtra("oppScore", 0));
        assertTrue(over[winner].getStringExtra("msg").startsWith("You won!"));
        assertEquals(10.0, over[winner].getDoubleExtra("lastGamesWinnings", 0), 0);                 // a contest's gold
        // Hers: the prize, or a rematch offered (she has gold left).
        ShowGameOverActivity screen = Robolectric.buildActivity(ShowGameOverActivity.class, over[0]).setup().get();
        assertTrue(text(screen, R.id.messageText).contains(winner == 0 ? "Prize Won: +10.00" : "Would you like to rematch"));

        // Rematch on both screens: a new game, dealt by the loser.
        for (int i = 0; i < 2; i++) {
            shadowOf(games[i]).receiveResult(over[i], CribbagePro.RESULT_REPLAY, over[i]);
        }
        waitFor(() -> dealButton(games[1 - winner]).isShown() && dealButton(games[1 - winner]).isEnabled());
        for (CribbagePro game : games) {
            assertEquals("0", text(game, R.id.p0ScoreText));
            assertEquals("0", text(game, R.id.p1ScoreText));
        }
        assertEquals(View.GONE, games[winner].findViewById(R.id.gameButton).getVisibility());

        ((EditText) games[0].findViewById(R.id.gameChatInput)).setText("again!");
        games[0].findViewById(R.id.gameChatSend).performClick();
        waitFor(() -> text(games[1], R.id.gameChatText).endsWith(": again!"));
    }

    @Test
    public void aGameSavedForLaterComesBackFromTheLobbyAndIsForfeited() throws Exception {
        CribbagePro[] games = table(new Intent());
        waitFor(() -> playedCards(games[1]).size() >= 2, games);
        List<Card> hand = yourCards(games[1]), played = playedCards(games[1]);
        String scores = text(games[1], R.id.p0ScoreText) + "/" + text(games[1], R.id.p1ScoreText);

        games[1].onBackPressed();                                                        // he leaves: Save for Later
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(games[1].isFinishing());
        waitFor(() -> message(latest()).endsWith("saved to finish later."));              // she is told
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(games[0].isFinishing());

        // Back in their lobbies, both resume the saved game: the same hand, the same scores.
        CribbagePro[] resumed = new CribbagePro[2];
        for (int i = 0; i < 2; i++) {
            ShowGamesListTabHostActivity lobby = lobbies.get(i).get();
            app.setConnection(lobby.connection);
            lobbies.get(i).pause().resume();
            ListView rooms = lobby.findViewById(R.id.lobbyRoomList);
            waitFor(() -> rooms.getAdapter().getCount() == 1);
            boolean saved = ((ClientRoom) rooms.getAdapter().getItem(0)).isSavedGame();  // or already resumed by the other
            rooms.performItemClick(null, 0, 0);
            if (saved) latest().getListView().performItemClick(null, 0, 0);             // Resume Game
            resumed[i] = game(lobby);
        }
        waitFor(() -> playedCards(resumed[1]).equals(played));
        assertEquals(hand, yourCards(resumed[1]));
        assertEquals(scores, text(resumed[1], R.id.p0ScoreText) + "/" + text(resumed[1], R.id.p1ScoreText));
        assertEquals(text(resumed[0], R.id.p1ScoreText), text(resumed[1], R.id.p0ScoreText));

        resumed[0].onBackPressed();                                                      // she forfeits
        click(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shadowOf(resumed[1]).peekNextStartedActivity() != null);
        Intent over = shadowOf(resumed[1]).getNextStartedActivity();
        assertTrue(over.getStringExtra("msg").endsWith("forfeited the game: you won!"));
        shadowOf(resumed[1]).receiveResult(over, CribbagePro.RESULT_REPLAY, over);        // no rematch: she is gone
        assertTrue(resumed[1].isFinishing());
    }

    @Test
    public void aDroppedPlayerComesBackToTheSameHandAndARunOutTurnLoses() throws Exception {
        CribbagePro[] games = table(new Intent().putExtra("limitSeconds", 5).putExtra("gameCount", true).putExtra("gameMug", true));
        CribbagePro ann = games[0], bob = games[1];
        waitFor(() -> text(bob, R.id.countText).endsWith("(your play)"), games);
        waitFor(() -> bob.findViewById(R.id.gameTimer).isShown() && !ann.findViewById(R.id.gameTimer).isShown());
        ConnectionHandler dropped = app.getConnection();

        NodeClient.getInstance().disconnect();                                           // his socket goes (he logged in last)
        step(bob);                                                                       // his card waits in his cache
        List<Card> hand = yourCards(bob);
        Card card = playedCards(bob).get(playedCards(bob).size() - 1);
        waitFor(() -> app.getConnection() != dropped && playedCards(ann).contains(card));      // ReconnectTask, rejoined, resent
        assertEquals(hand, yourCards(bob));
        assertTrue(app.getConnection().isConnected());

        waitFor(() -> dealButton(ann).isShown() || dealButton(bob).isShown(), games);   // the hand is played out
        assertEquals(text(ann, R.id.p1ScoreText), text(bob, R.id.p0ScoreText));
        assertEquals(text(ann, R.id.p0ScoreText), text(bob, R.id.p1ScoreText));
        CribbagePro dealer = dealButton(ann).isShown() ? ann : bob, pone = dealer == ann ? bob : ann;
        waitFor(() -> dealButton(dealer).isEnabled());
        waitFor(() -> shadowOf(pone).peekNextStartedActivity() != null);                 // the dealer does not deal in time
        assertTrue(shadowOf(pone).getNextStartedActivity().getStringExtra("msg").endsWith("forfeited the game: you won!"));
        assertEquals("Your time to play ran out: the game is lost.", message(latest()));
        lobbies.get(1).pause().resume();                                                 // his lobby: a game counted by hand
        waitFor(() -> app.getManGamesPlayed() == 1);
    }

    @Test
    public void aContestForGoldWithAFriendAndNoneCountedByHandBeforeThreeSuchGames() throws Exception {
        String name = "c" + System.nanoTime() % 100000;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("registrationCompleted", true).commit();   // no guests
        ShowGamesListTabHostActivity annLobby = lobby("ann" + name), bobLobby = lobby("bob" + name);
        ListView friends = annLobby.findViewById(R.id.lobbyFriendList);
        bobLobby.connection.sendFriendRequest(annLobby.connection.getUserName());
        waitFor(() -> friends.getAdapter().getCount() == 1);
        annLobby.connection.sendFriendConfirm(Long.parseLong(bobLobby.connection.getUserName()));
        waitFor(() -> ((PlayerInfo) friends.getAdapter().getItem(0)).getFriendType() == 2 && gold(annLobby).equals("100"));

        click(friends, 0);
        latest().getListView().performItemClick(null, 0, 0);                               // Invite to a Game
        click(DialogInterface.BUTTON_NEUTRAL);                                             // Contest
        click(DialogInterface.BUTTON_POSITIVE);                                            // Agree
        Intent create = shadowOf(annLobby).getNextStartedActivity();
        CreateGameActivity setup = Robolectric.buildActivity(CreateGameActivity.class, create).setup().get();
        assertEquals("Cribbage Pro Contest Setup", text(setup, R.id.createGameTitle));
        ((EditText) setup.findViewById(R.id.goldValue)).setText("10");
        ((CheckBox) setup.findViewById(R.id.gameChkCount)).setChecked(true);
        setup.findViewById(R.id.createGameButton).performClick();
        assertTrue(message(latest()).startsWith("You must play 3 Manual Counting multiplayer games"));
        ((CheckBox) setup.findViewById(R.id.gameChkCount)).setChecked(false);
        setup.findViewById(R.id.createGameButton).performClick();
        shadowOf(annLobby).receiveResult(create, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        CribbagePro ann = game(annLobby);
        waitFor(() -> ("\"ann" + name + "\" invites you to a contest for 10 gold.").equals(message(latest())));
        click(DialogInterface.BUTTON_POSITIVE);                                            // Join
        CribbagePro bob = game(bobLobby);
        waitFor(() -> dealButton(ann).isShown() || dealButton(bob).isShown());

        ann.onBackPressed();                                                             // she forfeits
        click(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shadowOf(bob).peekNextStartedActivity() != null);
        for (int i = 0; i < 2; i++) {                                                    // both back in their lobbies
            app.setConnection(lobbies.get(i).get().connection);
            lobbies.get(i).pause().resume();
        }
        waitFor(() -> gold(annLobby).equals("90") && gold(bobLobby).equals("110"));
    }

    private static String gold(ShowGamesListTabHostActivity lobby) {
        return text(lobby, R.id.lobbyStatusText).replace("Cribbage Gold: ", "");
    }

    /** Two players at a table: she makes a room with these options (as CreateGameActivity returns them), he joins it. */
    private CribbagePro[] table(Intent options) throws Exception {
        String name = "t" + System.nanoTime() % 100000;
        ShowGamesListTabHostActivity annLobby = lobby("ann" + name), bobLobby = lobby("bob" + name);
        annLobby.findViewById(R.id.lobbyCreateGameButton).performClick();
        Intent create = shadowOf(annLobby).getNextStartedActivity();
        shadowOf(annLobby).receiveResult(create, Activity.RESULT_OK, options.putExtra("name", name));
        CribbagePro ann = game(annLobby);
        ListView rooms = bobLobby.findViewById(R.id.lobbyRoomList);
        waitFor(() -> rooms.getAdapter().getCount() == 1);                                    // hers, the only open room
        rooms.performItemClick(null, 0, 0);
        CribbagePro bob = game(bobLobby);
        waitFor(() -> text(ann, R.id.p0NameText).startsWith("bob"));
        return new CribbagePro[] {ann, bob};
    }

    /** A player logged in on a connection (and socket) of its own, in the lobby: LoginTask's steps, then launchGamesList's. */
    private ShowGamesListTabHostActivity lobby(String name) throws Exception {
        ConnectionHandler connection = OnlineJobsTest.loggedIn(name);
        connections.add(connection);
        app.setConnection(connection);
        lobbies.add(Robolectric.buildActivity(ShowGamesListTabHostActivity.class).setup());
        return lobbies.get(lobbies.size() - 1).get();
    }

    /** The game screen the lobby opened, on that lobby's connection (the app holds one; here each player has one). */
    private CribbagePro game(ShowGamesListTabHostActivity lobby) throws Exception {
        waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        app.setConnection(lobby.connection);
        return Robolectric.buildActivity(CribbagePro.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
    }

    /**
     * Both players play until both game-over screens are open. Robolectric keeps one list of started activities for
     * the app, so each is told from the other by its score, that player's on the board.
     */
    private static Intent[] playToEnd(CribbagePro... games) throws Exception {
        List<Intent> over = new ArrayList<Intent>();
        waitFor(() -> {
            Intent next = shadowOf(games[0]).getNextStartedActivity();
            return next != null && over.add(next) && over.size() == 2;
        }, games);
        boolean first = text(games[0], R.id.p1ScoreText).equals(Integer.toString(over.get(0).getIntExtra("score", -1)));
        return new Intent[] {over.get(first ? 0 : 1), over.get(first ? 1 : 0)};
    }

    /** One move of a player: the action button when it is there (two cards first to discard), or a card that fits. */
    private static void step(CribbagePro game) {
        Button button = game.findViewById(R.id.gameButton);
        if (button.getVisibility() == View.VISIBLE && "Discard".contentEquals(button.getText()) && !button.isEnabled()) {
            game.findViewById(R.id.your_card1).performClick();
            game.findViewById(R.id.your_card2).performClick();
        }
        if (button.getVisibility() == View.VISIBLE && "Count".contentEquals(button.getText())) {
            ((EditText) game.findViewById(R.id.countEdit)).setText("0");                  // counted by hand: the rest is muggins
        }
        if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
            button.performClick();
        } else {
            playACardThatFits(game);
        }
    }

    /** The action button, when it is Deal. */
    private static Button dealButton(CribbagePro game) {
        Button button = game.findViewById(R.id.gameButton);
        return "Deal".contentEquals(button.getText()) ? button : new Button(game);
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the condition while these players (if any) play on. */
    private static void waitFor(BooleanSupplier done, CribbagePro... players) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            for (CribbagePro game : players) {
                step(game);
            }
            idle();
        }
    }
}
