package com.norrato.cribbage;

import static com.norrato.cribbage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's start-up requests against the stand-in server: player id, config, points, statistics, unfinished games. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartupTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    @Test
    public void firstStartGetsPlayerIdConfigAndPointsAndLaterStartsUploadStatisticsAndGamesTakenAsALoss() throws Exception {
        CribbageApp app = (CribbageApp) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildActivity(HomeActivity.class).setup();

        waitFor(() -> prefs.getLong("playerId", 0) > 0);   // m=newPlayer
        long playerId = prefs.getLong("playerId", 0);
        assertTrue(prefs.contains("name_preference"));
        assertFalse(prefs.getBoolean("registrationExists", true));
        waitFor(() -> prefs.contains("dynamic_config"));   // getConfig.php
        assertTrue(app.getDynamicConfig().CONFIG_VERSION > 0);
        waitFor(() -> prefs.contains("player_points"));   // m=gPoints

        // the device id went with it: the next start without a stored id gets the same player back
        prefs.edit().remove("playerId").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> prefs.getLong("playerId", 0) > 0);   // m=newPlayer again
        assertEquals(playerId, prefs.getLong("playerId", 0));

        // a saved game given up with Take Loss is kept as unfinished, once: Take Loss, back out, and again
        HomeActivityTest.writeSave(home, 1);
        SQLiteDatabase db = app.openOrCreateDatabase("db_stats", 0, null);
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.newBtn).performClick();
            Screens.click(AlertDialog.BUTTON_NEGATIVE);
            Screens.latest().cancel();
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "stats_unfin", "type = 1", null));

        // a game's statistics row that was not uploaded goes to m=stats at the next start, and is then deleted
        ContentValues row = new ContentValues();
        row.put("uploaded", 0);
        row.put("opponentType", 1);
        row.put("won", 1);
        row.put("score", 121);
        row.put("dt", "2026-12-17 10:00:00");
        row.put("GUID", "0123456789abcdef0123456789abcdef");
        row.put("hg", "0");
        db.insert("stats", null, row);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "stats") == 0);   // m=stats
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "stats_unfin") == 0);   // m=uStats
        String[] top = OnlineJobsTest.post("controller_25.php?v=2.7.18&m=topStats&all=1&playerId=" + playerId, "").split("\\|");
        assertEquals(playerId + " unfinished 1", top[0] + " unfinished " + top[13]);
        db.close();
    }
}
