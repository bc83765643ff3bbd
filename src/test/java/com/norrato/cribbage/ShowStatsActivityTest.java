/*
 * Tests ShowStatsActivity as opened from the home screen's stats button. Without an active network
 * it shows rows read from the local database. With the StandInServer rule running, the home screen
 * first gets a player id, a finished game is recorded through ShowTopStatActivityTest.endGame and
 * uploaded, and the screen then shows the server's totals and saves the custom avatar into the
 * files dir. Row views are built straight from the adapter and are read through text().
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.waitFor;
import static com.norrato.cribbage.ShowTopStatActivityTest.endGame;
import static com.norrato.cribbage.ShowTopStatActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Stat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

/** The home screen's statistics button: the local rows without a network, the server's rows and avatar with one. */
@RunWith(RobolectricTestRunner.class)
public class ShowStatsActivityTest {
	/**
	 * Both tests share the server, and the offline test only hides the network from the app.
	 */
	@ClassRule
	public static StandInServer server = new StandInServer();

	/**
	 * Reads the text of a child view inside a row view or a window's decor view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutNetworkHomeShowsTheLocalStatistics() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network info the app sees no connection, so both home and the stats
		// screen take the local path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// One finished game against the brutal computer, recorded as the game screen records it,
		// gives the single win and skunk that the totals check.
		endGame(new Stat(app, false, 0, OpponentType.COMPUTER_BRUTAL, 80, 121, 0, 0, 1, 1, 0, 0, 0, 9, 20, new Date(), home.deviceUuid, true));

		home.findViewById(R.id.statsBtn).performClick();
		ShowStatsActivity stats = Robolectric.buildActivity(ShowStatsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(text(stats.getWindow().getDecorView(), R.id.statsHeadingText).startsWith("Local Statistics as of "));
		ListView list = stats.findViewById(android.R.id.list);
		// Row 0 holds the total for all opponents and row 3 holds Brutal's.
		assertEquals(4, list.getAdapter().getCount());
		View total = list.getAdapter().getView(0, null, list);
		assertEquals("Total for All Opponents", text(total, R.id.diffLevelText));
		assertEquals("1", text(total, R.id.winsText));
		assertEquals("1", text(total, R.id.skunkText));
		View brutal = list.getAdapter().getView(3, null, list);
		assertEquals("Total for Brutal", text(brutal, R.id.diffLevelText));
		// One game played and one won gives a percentage of 100.
		assertEquals("100", text(brutal, R.id.percentText));
	}

	@Test
	public void onlineHomeShowsTheServersStatisticsAndLoadsThePublicCustomAvatar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The home screen's first start gets the player id in the background, so the test waits
		// for it to be stored.
		waitFor(() -> prefs.getLong("playerId", 0) > 0);
		endGame(new Stat(app, false, 0, OpponentType.COMPUTER_CHALLENGING, 100, 121, 1, 0, 1, 0, 0, 0, 0, 12, 28, new Date(), home.deviceUuid, true));
		// The local stats table empties once the game has been uploaded, so the server already has
		// it before the stats screen asks.
		waitFor(() -> rows("db_stats", "stats") == 0);
		// Setting a custom avatar id makes the stats screen download that image into
		// avatarImage.png.
		prefs.edit().putString("customavatar_preference", "0a0b0c").commit();

		home.findViewById(R.id.statsBtn).performClick();
		ShowStatsActivity stats = Robolectric.buildActivity(ShowStatsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = stats.findViewById(android.R.id.list);
		File avatar = new File(app.getFilesDir(), "avatarImage.png");
		// The adapter and the avatar file both arrive from background work, so the wait covers
		// both, and a file with at least one byte shows that the download was written.
		waitFor(() -> list.getAdapter() != null && avatar.length() > 0);
		assertTrue(text(stats.getWindow().getDecorView(), R.id.statsHeadingText).startsWith("Your Statistics as of "));
		View total = list.getAdapter().getView(0, null, list);
		assertEquals("1", text(total, R.id.winsText));
		// The hand value, the twenty-eight count and both streak values come back from the server
		// for the one uploaded game.
		assertEquals("28", text(total, R.id.handText));
		assertEquals("1", text(total, R.id.twentyeightText));
		// The streak and the highest streak are joined into one string so that a single assertion
		// checks both are 1.
		assertEquals("1 1", text(total, R.id.winLossStreakText) + " " + text(total, R.id.highWinLossStreakText));
	}
}
