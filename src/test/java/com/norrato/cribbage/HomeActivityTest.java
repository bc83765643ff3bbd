/*
 * Drives HomeActivity with Robolectric, one activity per start() call, and checks two things: the
 * dialogs shown, through the Screens helpers, and the Intents started, through the shadow
 * activity. The tests and the activity share state through the default SharedPreferences, which
 * knownPlayer seeds before each test, and through the db_saves and db_stats databases. Each click
 * is followed by idle() so that queued work and dialogs are in place before the next assertion.
 * started() takes the next Intent off the queue, so the assertions have to follow the order in
 * which the activity started its screens.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.idle;
import static com.norrato.cribbage.Screens.latest;
import static com.norrato.cribbage.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen's jobs through the real HomeActivity: each button, the prompts it opens and
 * where they lead (the started Intent and its extras), and the prefs and rows they write. The
 * player already has an id here, so no start-up request runs (see HomeStartupTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The app's default preferences are the same ones the activity reads, so values put here
     * decide what it shows on start.
     */
    private SharedPreferences prefs;
    /**
     * Kept so tests can run lifecycle steps, pause/resume or stop/start, after changing a save or
     * account prefs and before checking the screen again.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void knownPlayer() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so both values are stored before any test builds the
        // activity.
        prefs.edit().putLong("playerId", 42L).putBoolean("GAME_OVERVIEW_SHOWN", true).commit();
    }

    private HomeActivity start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Tests inspect the screen only after this idle, so a dialog the activity opens while
        // starting, such as the welcome prompt, is already the latest one.
        idle();
        return home;
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private Intent started(Class<?> target) {
        // Taking the Intent consumes it, and a missing one fails here because getComponent is
        // called on null; a second call therefore checks the next screen started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(home, target), intent.getComponent());
        return intent;
    }

    /** Takes the network away (null) or gives it back. */
    private NetworkInfo network(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        // The previous info is returned so that a caller can give the network back later, as the
        // multiplayer test does with its online value.
        shadowOf(cm).setActiveNetworkInfo(network);
        return was;
    }

    /** The resumable game that the game screen keeps in db_saves (saveId 1). */
    static void writeSave(Context context, int diffLevel) {
        SQLiteDatabase db = context.openOrCreateDatabase("db_saves", Context.MODE_PRIVATE, null);
        ContentValues save = new ContentValues();
        save.put("saveId", 1);
        save.put("state", 3);
        save.put("diffLevel", diffLevel);
        save.put("myTotal", 30);
        save.put("yourTotal", 25);
        save.put("buttonText", "Go");
        // insertOrThrow fails the test instead of returning -1 when the row is rejected; every
        // caller builds the activity first, so the saves table exists by then.
        db.insertOrThrow("saves", null, save);
        db.close();
    }

    @Test
    public void newGamePromptsForDifficultyAndRemembersTheChoice() {
        start();
        click(R.id.newBtn);
        ListView rows = latest().getListView();
        // Ticking the row at index 3 sets the remember flag before a level is picked, and picking
        // item 2 then closes the prompt and starts the game.
        rows.getChildAt(3).findViewById(R.id.difficulty_text1).performClick();   // "Remember My Choice"
        shadowOf(rows).performItemClick(2);   // Brutal
        idle();
        assertEquals("2", started(CribbagePro.class).getStringExtra("diff"));
        assertEquals("2", prefs.getString("difficulty_preference", null));
        assertTrue(prefs.getBoolean("difficulty_prompt_remembered", false));

        click(R.id.newBtn);   // remembered: straight into the game, which reads the stored difficulty
        assertFalse(started(CribbagePro.class).hasExtra("diff"));
    }

    @Test
    public void difficultyPromptMoreOptionsOpensTheGameSettings() {
        start();
        click(R.id.newBtn);
        // The neutral button of the difficulty prompt leads to the game settings in Preferences
        // rather than into a game.
        Screens.click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(started(Preferences.class).getBooleanExtra("launch_game_options", false));
    }

    @Test
    public void existingGameResumes() {
        start();
        writeSave(home, 0);
        click(R.id.newBtn);
        assertTrue(message(latest()).startsWith("Starting a new game will overwrite your existing game."));
        // Positive keeps the existing game, so the game is started with method "load" instead of a
        // difficulty.
        Screens.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("load", started(CribbagePro.class).getStringExtra("method"));
    }

    @Test
    public void existingGameTakeLossResetsThatLevelsWinStreak() {
        start();
        writeSave(home, 1);   // Challenging
        SQLiteDatabase stats = home.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
        // All opponent types get a streak of 3, so the one row that drops to 0 shows which level
        // Take Loss touched.
        stats.execSQL("UPDATE stats_local SET winLossStreak = 3");
        click(R.id.newBtn);
        AlertDialog existing = latest();
        // Negative is Take Loss; the saved game's diffLevel 1 decides which stats_local row is
        // reset.
        Screens.click(AlertDialog.BUTTON_NEGATIVE);
        Cursor c = stats.rawQuery("SELECT opponentType, winLossStreak FROM stats_local ORDER BY opponentType", null);
        StringBuilder streaks = new StringBuilder();
        while (c.moveToNext()) {
            streaks.append(c.getInt(0)).append(':').append(c.getInt(1)).append(' ');
        }
        c.close();
        stats.close();
        // Only opponentType 1 reads 0, matching diffLevel 1 in the save, while the other four rows
        // keep their 3.
        assertEquals("0:3 1:0 2:3 3:3 4:3 ", streaks.toString());
        assertTrue(latest() != existing && latest().getListView() != null);   // then the difficulty prompt
    }

    @Test
    public void continueIsEnabledBySaveAndLoadsIt() {
        start();
        assertFalse(home.findViewById(R.id.loadBtn).isEnabled());
        writeSave(home, 2);
        // The save is written after the activity started, so the pause/resume cycle is what lets
        // it see the row before loadBtn is checked.
        controller.pause().resume();
        assertTrue(home.findViewById(R.id.loadBtn).isEnabled());
        click(R.id.loadBtn);
        assertEquals("load", started(CribbagePro.class).getStringExtra("method"));
    }

    @Test
    public void settingsAndHelpOpenTheirScreens() {
        start();
        click(R.id.settingsBtn);
        // Null extras show these two buttons open their screens plainly, unlike the prompts that
        // add launch flags.
        assertNull(started(Preferences.class).getExtras());
        click(R.id.helpBtn);
        assertNull(started(HelpAboutActivity.class).getExtras());
    }

    @Test
    public void leaderboardNeedsNetworkAndAnOnlineAccount() {
        start();
        click(R.id.leaderboardBtn);   // not registered
        assertTrue(message(latest()).startsWith("You must have a Cribbage Pro account"));

        // A registered flag and a name mark an online account; the stop/start below lets the
        // activity pick them up before the next tap.
        prefs.edit().putBoolean("registrationCompleted", true).putString("name_preference", "Alice").commit();
        controller.stop().start();
        click(R.id.leaderboardBtn);
        Intent top = started(ShowTopStatActivity.class);
        assertEquals(42L, top.getLongExtra("playerId", 0));
        // Comparing with Boolean.FALSE needs the extra to be present and false, since a missing
        // extra reads back as null.
        assertEquals(Boolean.FALSE, top.getSerializableExtra("multiPlayer"));

        // With no network even a registered player gets only a message and no screen is started.
        network(null);
        click(R.id.leaderboardBtn);
        assertTrue(message(latest()).contains("to view the Leaderboard"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void multiplayerChecksNetworkWarnsThenAsksForAnAccount() {
        start();
        // The online info is kept so it can be given back once the offline message has been
        // dismissed.
        NetworkInfo online = network(null);
        click(R.id.btnMulti);
        assertTrue(message(latest()).contains("to play Multiplayer games"));
        Screens.click(AlertDialog.BUTTON_POSITIVE);

        network(online);
        click(R.id.btnMulti);
        AlertDialog warning = latest();
        ((CheckBox) warning.findViewById(R.id.chk_doNotWarn)).setChecked(true);
        // Confirming with the box ticked stores the ignore flag; since these prefs hold no
        // registration, the account prompt follows.
        Screens.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("ignoreMultiPlayerWarning_preference", false));
        assertTrue(message(latest()).startsWith("An online account is required to play"));
    }

    @Test
    public void welcomePromptOffersOverviewAndTutorial() {
        // Without the flag the activity opens the welcome prompt on start; it is removed again
        // below so the second activity shows the prompt too.
        prefs.edit().remove("GAME_OVERVIEW_SHOWN").commit();
        start();
        assertTrue(message(latest()).contains("view a Tutorial"));
        Screens.click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(started(HelpAboutActivity.class).getBooleanExtra("launch_overview", false));

        prefs.edit().remove("GAME_OVERVIEW_SHOWN").commit();
        start();
        // Positive is the tutorial: the game at difficulty "0" with its help overlay, and "0"
        // stored as the difficulty preference.
        Screens.click(AlertDialog.BUTTON_POSITIVE);
        Intent tutorial = started(CribbagePro.class);
        assertTrue(tutorial.getBooleanExtra("show_game_help_overlay", false));
        assertEquals("0", tutorial.getStringExtra("diff"));
        assertEquals("0", prefs.getString("difficulty_preference", null));
    }
}
