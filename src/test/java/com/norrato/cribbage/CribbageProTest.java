/*
 * Plays the single-player game screen under Robolectric the way a player taps it, with
 * StandInServer receiving the stats and replays. The tests cover whole games at each difficulty up
 * to ShowGameOverActivity, a save resumed mid-hand from the home screen, a written-in save that
 * tests the 31 limit and the Go, the remembered difficulty with the help overlay, and counting by
 * hand with muggins. setUp builds HomeActivity to create the databases and player id. controller()
 * then starts CribbagePro and waits for its StatsThread handler, and step() makes one player move
 * and idles the main looper. The tests read the databases directly through db(), count() and
 * statsLocal().
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.YOUR_CARDS;
import static com.norrato.cribbage.Screens.cards;
import static com.norrato.cribbage.Screens.playACardThatFits;
import static com.norrato.cribbage.Screens.playedCards;
import static com.norrato.cribbage.Screens.text;
import static com.norrato.cribbage.Screens.waitFor;
import static com.norrato.cribbage.Screens.yourCards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norrato.cribbage.achievements.StatsThread;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Hand;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game screen driven as a player would: deal, discard, plays, counts, to the game-over screen. */
@RunWith(RobolectricTestRunner.class)
public class CribbageProTest {
    /**
     * One server instance is shared by every test of the class.
     */
    @ClassRule
    public static StandInServer server = new StandInServer();

    private SharedPreferences prefs;
    /**
     * The hand seen at the first Discard of the current game, recorded by step(); each game clears
     * it first.
     */
    private List<Card> firstHand;
    /**
     * The game button's text right after setup, read by controller() before any move is made.
     */
    private String buttonAfterDealCut;

    @Before
    public void setUp() throws Exception {
        // The home screen makes the databases and gets a player id, as it does when the app starts.
        Robolectric.buildActivity(HomeActivity.class).setup();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Committed in setUp, before any game activity is built and reads it.
        prefs.edit().putBoolean("fast_preference", true).commit();
        // The player id comes from the server, so setUp waits for it to arrive in prefs.
        waitFor(() -> prefs.getLong("playerId", 0) > 0);
    }

    @Test
    public void playsAGameToTheEndAtEachDifficulty() throws Exception {
        // 99 games played before against Standard: this one earns the 100-games achievement.
        try (SQLiteDatabase db = db("db_stats")) {
            // Only the Standard row (opponentType 0) is raised, so after one game each,
            // totalPlayed becomes 100 there and 1 for levels 1 and 2.
            db.execSQL("UPDATE stats_local SET totalPlayed = 99 WHERE opponentType = 0");
        }
        CribbagePro game = null;
        Intent over = null;
        for (int level = 0; level < 3; level++) {
            // The difficulty goes in as a string: "0", "1", "2".
            game = start(new Intent().putExtra("diff", Integer.toString(level)));
            firstHand = null;
            // Stops at the first activity the game starts; the next line checks that it is the
            // game-over screen.
            over = playToEnd(game);
            assertEquals(ShowGameOverActivity.class.getName(), over.getComponent().getClassName());
            int score = over.getIntExtra("score", 0);
            int oppScore = over.getIntExtra("oppScore", 0);
            boolean won = score == 121;
            // The winner's score ends exactly at 121, however many points the last count held.
            assertEquals(121, Math.max(score, oppScore));
            assertTrue(over.getStringExtra("msg").startsWith(won ? "You won!" : "The computer won."));
            assertEquals(level, over.getIntExtra("myOppType", -1));
            assertNotNull(over.getSerializableExtra("crib"));
            final int opponentType = level;
            // Stats are written off the main thread, so the test waits for totalPlayed rather than
            // reading it once.
            waitFor(() -> statsLocal(opponentType)[0] == (opponentType == 0 ? 100 : 1));
            assertEquals(won ? 1 : 0, statsLocal(level)[1]);
            // From the streak's value before the game, one win makes it 1 and one loss makes it
            // -1.
            assertEquals(won ? 1 : -1, statsLocal(level)[2]);
            // The stats row went to the stand-in (posted rows are deleted), and so did the replay.
            waitFor(() -> count("db_stats", "SELECT * FROM stats") == 0);
            if (level == 0) {
                // Only level 0 reaches 100 games played, so only there is the achievement toast
                // awaited.
                waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Achievement earned"));
            }
            // The finished game is no longer offered for resume.
            assertEquals(0, count("db_saves", "SELECT * FROM saves WHERE saveId=1 AND yourTotal<121 AND myTotal<121"));
        }
        // Checked once, after all three games, against the post-replay log tag.
        assertTrue(ShadowLog.getLogsForTag("CribbagePro_PostReplay").stream().anyMatch(l -> l.msg.equals("Game Replay POSTED")));
        // The game-over screen names the cards it shows for a screen reader.
        ShowGameOverActivity overScreen = Robolectric.buildActivity(ShowGameOverActivity.class, over).setup().get();
        assertNotNull(overScreen.findViewById(R.id.crib_card1).getContentDescription());

        // Deja Vu: the same first hand, dealt by the same dealer.
        List<Card> lastFirstHand = firstHand;
        // The button text after the last game's deal cut, which names the dealer.
        String dealer = buttonAfterDealCut;
        // Feeds the game the result the game-over screen would return for a replay.
        shadowOf(game).receiveResult(over, CribbagePro.RESULT_REPLAY, over);
        Button button = game.findViewById(R.id.gameButton);
        assertEquals(dealer, button.getText().toString());
        button.performClick();
        idle();
        // Deja Vu deals the same first hand that firstHand recorded.
        assertEquals(lastFirstHand, yourCards(game));
        // RESULT_DONE ends the game activity.
        shadowOf(game).receiveResult(over, CribbagePro.RESULT_DONE, over);
        assertTrue(game.isFinishing());
    }

    @Test
    public void resumesASavedGameMidHand() throws Exception {
        // Built through controller() so the StatsThread wait runs, with difficulty "1".
        ActivityController<CribbagePro> controller = controller(new Intent().putExtra("diff", "1"));
        CribbagePro game = controller.get();
        // Deal, discard, cut, and play until some cards are on the table.
        for (int i = 0; i < 50 && playedCards(game).size() < 3; i++) {
            step(game);
        }
        List<Card> hand = yourCards(game);
        List<Card> played = playedCards(game);
        String count = text(game, R.id.countText);
        String scores = text(game, R.id.p0ScoreText) + "/" + text(game, R.id.p1ScoreText);
        // Taking the activity down this far leaves the save that the home screen's Continue then
        // opens.
        controller.pause().stop().destroy();

        // The home screen's Continue opens the saved game.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.loadBtn).performClick();
        Intent resume = shadowOf(home).getNextStartedActivity();
        // Continue starts the game with method "load" instead of a difficulty.
        assertEquals("load", resume.getStringExtra("method"));
        // start() wraps the resume intent in a new controller, as for a fresh game.
        CribbagePro resumed = start(resume);
        assertEquals(hand, yourCards(resumed));
        assertEquals(played, playedCards(resumed));
        assertEquals(count, text(resumed, R.id.countText));
        assertEquals(scores, text(resumed, R.id.p0ScoreText) + "/" + text(resumed, R.id.p1ScoreText));
        assertEquals(View.GONE, resumed.findViewById(R.id.gameButton).getVisibility());   // cards are played, not the button
    }

    @Test
    public void refusesACardThatGoesPast31() {
        // Resumed at your play on a count of 25 (2C, KS, 3C, QS), holding 4D and 10D.
        String[] columns = {"saveId", "1", "state", "5", "diffLevel", "0", "myDeal", "1", "myTotal", "0", "yourTotal", "2",
                "myCards", "KS,QS,5S,6S", "yourCards", "2C,3C,4D,10D", "myDiscards", "AH,2H", "yourDiscards", "3H,4H", "cutCard", "7C",
                "playedCards", "2C,KS,3C,QS", "numCardsInPlay", "4", "actionState", "1", "userAutoPeg", "1"};
        // Every value goes in as a string, with column names and values taken from the array in
        // pairs.
        ContentValues save = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            save.put(columns[i], columns[i + 1]);
        }
        try (SQLiteDatabase db = db("db_saves")) {
            // replace inserts the row or overwrites an existing row with the same key, so saveId 1
            // is exactly this save.
            db.replace("saves", null, save);
        }
        CribbagePro game = start(new Intent().putExtra("method", "load"));
        // The played cards sum to 25: 2 + 10 + 3 + 10.
        assertEquals("Count: 25  (your play)", text(game, R.id.countText));
        View ten = cardView(game, "10D");
        ten.performClick();
        // 10D would make 35, past 31, so it stays in the hand, and the count and message show the
        // refusal.
        assertEquals(View.VISIBLE, ten.getVisibility());
        assertTrue(text(game, R.id.p1playText).endsWith("past 31."));
        assertEquals("Count: 25  (your play)", text(game, R.id.countText));

        // 4D makes 29; neither can play on, so your last card pegs the Go.
        View four = cardView(game, "4D");
        // 25 + 4 = 29. The computer holds only 5S and 6S (34 or 35), and your 10D would make 39,
        // so nobody can play on.
        four.performClick();
        assertEquals(View.INVISIBLE, four.getVisibility());
        // The save began with yourTotal 2, and the Go adds 1.
        assertEquals("3", text(game, R.id.p1ScoreText));
        assertEquals(1, count("db_saves", "SELECT * FROM saves WHERE saveId=1 AND peggingTotal=1"));   // the Go is pegging too
    }

    @Test
    public void takesTheRememberedDifficultyAndShowsTheHelpOverlay() {
        // A difficulty from prefs and no diff extra: the game takes the remembered level.
        prefs.edit().putString("difficulty_preference", "2").commit();
        CribbagePro game = start(new Intent().putExtra("show_game_help_overlay", true));
        View overlay = game.findViewById(R.id.helpOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        // One tap on the overlay hides it.
        assertEquals(View.GONE, overlay.getVisibility());
        // The new game's save records difficulty 2 from prefs.
        assertEquals(1, count("db_saves", "SELECT * FROM saves WHERE saveId=1 AND diffLevel=2 AND state=2"));
    }

    @Test
    public void countsByHandWithMuggins() {
        // Committed before start so the game reads all three when it is created.
        prefs.edit().putBoolean("count_preference", true).putBoolean("mug_preference", true).putBoolean("ignoreManualCountWarning_preference", true).commit();
        CribbagePro game = start(new Intent().putExtra("diff", "0"));
        Button button = game.findViewById(R.id.gameButton);
        // At most 100 moves, until the button asks for a count.
        for (int i = 0; i < 100 && !button.getText().toString().equals("Count"); i++) {
            step(game);
        }
        // The message mentions the crib when the crib is the one to be counted, so the crib's
        // cards are scored instead of your hand.
        boolean isCrib = text(game, R.id.p1playText).contains("crib");
        Hand hand = new Hand();
        // The crib is read from its four card views, your hand through yourCards.
        hand.setCards((isCrib ? cards(game, R.id.crib_card1, R.id.crib_card2, R.id.crib_card3, R.id.crib_card4) : yourCards(game)).toArray(new Card[4]));
        hand.setCut((Card) game.findViewById(R.id.cut_card).getTag());
        hand.setCrib(isCrib);
        // Hand.score gives the true total to compare the claims with.
        int actual = hand.score();
        int yours = Integer.parseInt(text(game, R.id.p1ScoreText));
        int mine = Integer.parseInt(text(game, R.id.p0ScoreText));
        EditText points = game.findViewById(R.id.countEdit);

        points.setText(Integer.toString(actual + 1));
        button.performClick();
        // A claim one over the true total is refused, and the button stays on Count.
        assertEquals("Count", button.getText().toString());
        // One point short: you peg what you claim and the computer takes the point you missed.
        int claimed = Math.max(actual - 1, 0);
        points.setText(Integer.toString(claimed));
        button.performClick();
        assertEquals(yours + claimed, Integer.parseInt(text(game, R.id.p1ScoreText)));
        assertEquals(mine + actual - claimed, Integer.parseInt(text(game, R.id.p0ScoreText)));
        assertEquals("OK", button.getText().toString());

        // Scores shows how the hand is made up.
        game.findViewById(R.id.scoresButton).performClick();
        Intent show = shadowOf(game).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        // The Scores screen gets the same hand, so it shows the same total.
        assertEquals(actual, ((Hand) show.getSerializableExtra("hand")).score());
    }

    private ActivityController<CribbagePro> controller(Intent intent) {
        ActivityController<CribbagePro> controller = Robolectric.buildActivity(CribbagePro.class, intent).setup();
        // Read straight after setup, before any move, while the button still shows the deal cut's
        // result.
        buttonAfterDealCut = ((Button) controller.get().findViewById(R.id.gameButton)).getText().toString();
        // StatsThread drops what it is sent before its looper runs.
        StatsThread stats = ReflectionHelpers.getField(controller.get(), "stats");
        // Spins with Thread.yield until the handler is set, and the assertion fails once 5 seconds
        // pass.
        for (long end = System.currentTimeMillis() + 5000; ReflectionHelpers.getField(stats, "mChildHandler") == null; Thread.yield()) {
            assertTrue("StatsThread did not start", System.currentTimeMillis() < end);
        }
        return controller;
    }

    private CribbagePro start(Intent intent) {
        return controller(intent).get();
    }

    private Intent playToEnd(CribbagePro game) {
        // 3000 moves is the cap on one whole game; reaching it fails the test.
        for (int i = 0; i < 3000; i++) {
            // Any started activity ends the loop; playsAGameToTheEndAtEachDifficulty checks that
            // it is the game-over screen.
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            step(game);
        }
        throw new AssertionError("the game did not end");
    }

    /** One move of the player: the action button when it shows, else a card when it is your play. */
    private void step(CribbagePro game) {
        Button button = game.findViewById(R.id.gameButton);
        if (button.getVisibility() == View.VISIBLE) {
            if (button.getText().toString().equals("Discard")) {
                if (firstHand == null) {
                    // Kept only from the game's first Discard, so the Deja Vu replay can be
                    // compared with it.
                    firstHand = yourCards(game);
                }
                // The first two card views are selected as the crib discards before the button is
                // pressed.
                game.findViewById(R.id.your_card1).performClick();
                game.findViewById(R.id.your_card2).performClick();
            }
            button.performClick();
        } else {
            // With the button hidden it is your play, so a card that keeps the count within 31 is
            // played.
            playACardThatFits(game);
        }
        // Lets the computer's delayed replies run before the next move.
        idle();
    }

    private static View cardView(Activity game, String card) {
        for (int id : YOUR_CARDS) {
            // Compared with equals on the view's tag, so a view holding another card never
            // matches.
            if (new Card(card).equals(game.findViewById(id).getTag())) {
                return game.findViewById(id);
            }
        }
        throw new AssertionError(card + " is not in your hand");
    }

    private static void idle() {
        // Advances the paused main looper by 600 ms and runs what falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static SQLiteDatabase db(String name) {
        // Opens by name the same database files the app uses.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, 0, null);
    }

    private static int count(String database, String sql) {
        try (SQLiteDatabase db = db(database); Cursor c = db.rawQuery(sql, null)) {
            // getCount is the number of matching rows, and both cursor and database are closed on
            // return.
            return c.getCount();
        }
    }

    /** totalPlayed, wins and winLossStreak of an opponent type. */
    private static int[] statsLocal(int opponentType) {
        try (SQLiteDatabase db = db("db_stats");
             Cursor c = db.rawQuery("SELECT totalPlayed, wins, winLossStreak FROM stats_local WHERE opponentType = ?",
                     new String[] {Integer.toString(opponentType)})) {
            // The result of moveToFirst is not checked, so a missing row fails in getInt.
            c.moveToFirst();
            return new int[] {c.getInt(0), c.getInt(1), c.getInt(2)};
        }
    }
}
