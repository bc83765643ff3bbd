/*
 * Follows the path from the leaderboard to a player's statistics and then to their achievements,
 * against the StandInServer rule. rows and endGame are static so that ShowStatsActivityTest reuses
 * them: rows counts a table's entries, and endGame records a finished game through StatsThread.
 * registeredHome starts HomeActivity, waits for its background id request and then registers the
 * player. The test plays one game, waits until the local stats and the upload queue are empty, and
 * builds each following activity from the intent the previous screen started.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrato.cribbage.achievements.StatsThread;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.Stat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The leaderboard, statistics and achievements against the stand-in server, for a player that the
 * home screen creates and registers, after a won game that the game uploads with its achievement.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTopStatActivityTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	/**
	 * The database is opened on each call and closed in finally, so polling from inside waitFor
	 * leaves no connection open.
	 */
	static long rows(String db, String table) {
		SQLiteDatabase database = RuntimeEnvironment.getApplication().openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
		try {
			return DatabaseUtils.queryNumEntries(database, table);
		} finally {
			database.close();
		}
	}

	/** Ends a game as the game screen ends it: StatsThread stores the stats row and its achievements and uploads them. */
	static void endGame(Stat stat) throws InterruptedException {
		// The thread is initialised with the application and a null second argument before it is
		// started.
		StatsThread game = new StatsThread();
		game.init(RuntimeEnvironment.getApplication(), null);
		game.start();
		// The thread has to be blocked in a wait, either WAITING or TIMED_WAITING, before the game
		// is handed to it.
		waitFor(() -> game.getState() == Thread.State.WAITING || game.getState() == Thread.State.TIMED_WAITING);
		game.checkEndOfGame(stat, true);
		// A row in the achievements table shows that the game has been processed, and only then is
		// the thread told to quit.
		waitFor(() -> rows("db_achievements", "achievements") > 0);
		game.quit();
	}

	/** The home screen's first start gets the player an id; the registration dialog's OK registers it. */
	static HomeActivity registeredHome(String name) throws InterruptedException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The player id comes from background work started by the home screen, so the test waits
		// until it is stored.
		waitFor(() -> prefs.getLong("playerId", 0) > 0);
		// The Player is made from the stored id, the given name, the password, an email built from
		// the name and the home screen's device uuid.
		home.registerAccount(new Player(prefs.getLong("playerId", 0), name, "secret", name + "@mail.example", home.deviceUuid, null), false);
		// registrationCompleted is set once the server has accepted the registration.
		waitFor(() -> prefs.getBoolean("registrationCompleted", false));
		return home;
	}

	@Test
	public void leaderboardRowOpensThePlayersStatisticsWhichOpenTheirAchievements() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeActivity home = registeredHome("alice");
		endGame(new Stat(app, false, 0, OpponentType.COMPUTER_STANDARD, 90, 121, 0, 0, 1, 0, 0, 0, 0, 8, 16, new Date(), home.deviceUuid, true));
		// With both tables empty, the game's stats and its achievement have both been uploaded.
		waitFor(() -> rows("db_stats", "stats") == 0 && rows("db_achievements", "achievements_upload") == 0);

		home.findViewById(R.id.leaderboardBtn).performClick();
		ShowTopStatActivity top = Robolectric.buildActivity(ShowTopStatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView ranks = top.findViewById(android.R.id.list);
		// The leaderboard is loaded in the background and gets its adapter only when the load
		// finishes.
		waitFor(() -> ranks.getAdapter() != null);
		View row = ranks.getAdapter().getView(0, null, ranks);
		assertEquals("alice", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The single uploaded game gives a total of 1.
		assertEquals("Total: 1", ((TextView) row.findViewById(R.id.total)).getText().toString());
		// The current adapter is kept so that the wait can tell when the all-time filter has
		// installed a new one.
		Object recent = ranks.getAdapter();
		((RadioGroup) top.findViewById(R.id.topFilter)).check(R.id.radioButtonAllTime);
		waitFor(() -> ranks.getAdapter() != recent);
		// This class registers only one player, so the all-time list has a single row.
		assertEquals(1, ranks.getAdapter().getCount());

		// Tapping row 0 starts the statistics screen for that player.
		shadowOf(ranks).performItemClick(0);
		ShowStatsActivity stats = Robolectric.buildActivity(ShowStatsActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		ListView statRows = stats.findViewById(android.R.id.list);
		waitFor(() -> statRows.getAdapter() != null);
		View total = statRows.getAdapter().getView(0, null, statRows);
		assertEquals("Total for All Opponents", ((TextView) total.findViewById(R.id.diffLevelText)).getText().toString());
		assertEquals("1", ((TextView) total.findViewById(R.id.winsText)).getText().toString());
		// The hand value comes from the uploaded game's stat.
		assertEquals("16", ((TextView) total.findViewById(R.id.handText)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) stats.findViewById(R.id.avatar)).getDrawable()).getBitmap());   // the built-in avatar

		stats.findViewById(R.id.btnAchievements).performClick();
		ShowAchievementsActivity achievements = Robolectric.buildActivity(ShowAchievementsActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
		ListView earned = achievements.findViewById(android.R.id.list);
		waitFor(() -> earned.getAdapter() != null);
		// The single standard win earns exactly one achievement.
		assertEquals(1, earned.getAdapter().getCount());
		View first = earned.getAdapter().getView(0, null, earned);
		assertEquals("Winner (Standard)", ((TextView) first.findViewById(R.id.nameTextView)).getText().toString());
		// The earned count reads 1x for one win.
		assertEquals("Earned: 1x", ((TextView) first.findViewById(R.id.earnedCountTextView)).getText().toString());
	}
}
