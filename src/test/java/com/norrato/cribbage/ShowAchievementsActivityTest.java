/*
 * With no server rule in this class, every network request the statistics and achievements screens
 * make fails. The test waits for the unavailable toast and checks that the list is never given an
 * adapter. Opening achievements from the statistics screen while no player id is stored shows the
 * no-achievements text at once, without any request.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norrato.cribbage.model.PlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Statistics and achievements with the server unreachable (no stand-in server in this class). */
@RunWith(RobolectricTestRunner.class)
public class ShowAchievementsActivityTest {

	@Test
	public void withTheServerUnreachableStatisticsAndAchievementsSayItIsUnavailable() throws Exception {
		// as the home screen's statistics button opens it online
		ShowStatsActivity stats = Robolectric.buildActivity(ShowStatsActivity.class, new Intent().putExtra("myStats", Boolean.TRUE)).setup().get();
		// The failure is reported from background work, so the looper runs until the toast
		// appears.
		waitFor(() -> "The server is temporarily unavailable.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, ((ListView) stats.findViewById(android.R.id.list)).getAdapter());
		// with no player id yet there are no achievements to fetch
		stats.findViewById(R.id.btnAchievements).performClick();
		// The achievements screen is built from the intent the stats screen's button started.
		ShowAchievementsActivity none = Robolectric.buildActivity(ShowAchievementsActivity.class, shadowOf(stats).getNextStartedActivity()).setup().get();
		assertEquals("** NO ACHIEVEMENTS FOUND **", ((TextView) none.findViewById(R.id.disclaimer)).getText().toString());

		// Reset so that the second wait sees the new toast and not the one left from the first
		// request.
		ShadowToast.reset();
		// A PlayerInfo for another player gives the screen an id to ask the server about, so this
		// time a request is made and fails.
		PlayerInfo other = new PlayerInfo(100042, 1, false, "bob", 1, 0, 0, 0, 0, 0, 0, 0, null);
		ShowAchievementsActivity achievements = Robolectric.buildActivity(ShowAchievementsActivity.class, new Intent().putExtra("playerInfo", other)).setup().get();
		waitFor(() -> "The server is temporarily unavailable.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, ((ListView) achievements.findViewById(android.R.id.list)).getAdapter());
	}
}
