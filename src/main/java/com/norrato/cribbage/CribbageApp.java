package com.norrato.cribbage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.model.DynamicConfig;
import com.norrato.cribbage.model.OpponentType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The application object: it holds what the screens hand on to each other (the game server
 * connection, gold, the dynamic config), the use count and device id, the player's points, and the
 * game-replay and statistics databases that the game and the game-over screen share.
 */
public class CribbageApp extends Application {

	/**
	 * Keys that sign replays and achievement uploads. The real values are not part of the source
	 * tree, so requests are signed with an empty key.
	 */
	public static byte[] keyBytes = new byte[0];
	public static byte[] encodedSeedBytes = new byte[0];

	private static final String TAG = "CribbageApp";
	private static final String NOTIFICATION_CHANNEL = "game";

	private ConnectionHandler connection;
	private DynamicConfig dynamicConfig;
	private boolean onlineVersion;
	private boolean kiipAvailable;
	private double gold;
	private long gamesPlayedToday;
	private long manGamesPlayed;
	private PromoInfo availablePromo;

	@Override
	public void onCreate() {
		super.onCreate();
		// The online flavour is the paid one, told apart by its package name.
		onlineVersion = getPackageName().endsWith(".online");
		dynamicConfig = new DynamicConfig(this);
		String savedConfig = getPrefs().getString("dynamic_config", null);
		if (savedConfig != null) {
			setDynamicConfig(savedConfig);
		}
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static String loadAssetTextAsString(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The value of the X-Android-Response-Source header, e.g. "CACHE 200" or "NETWORK 200": true
	 * when the response came from the HTTP cache.
	 */
	public static boolean parseResponseSourceHeader(String responseSource) {
		return responseSource != null && (responseSource.startsWith("CACHE") || responseSource.startsWith("CONDITIONAL_CACHE"));
	}

	// ---- tracking and the reward sessions: there is no analytics or reward service, so these are logged

	public void trackEvent(String category, String action, String label, int value, boolean nonInteraction) {
		log("trackEvent " + category + "/" + action + "/" + label + "/" + value + (nonInteraction ? " (non-interaction)" : ""));
	}

	public void trackPageView(String path) {
		trackPageView(path, false);
	}

	public void trackPageView(String path, boolean simplePath) {
		log("trackPageView " + path);
	}

	public void onStart(Activity activity) {
		log("session start " + activity.getClass().getSimpleName() + (kiipAvailable ? "" : " (no rewards)"));
	}

	public void onStart(Activity activity, boolean resumed) {
		onStart(activity);
	}

	public void onStop(Activity activity) {
		log("session stop " + activity.getClass().getSimpleName());
	}

	public void setKiipAvailable(boolean kiipAvailable) {
		this.kiipAvailable = kiipAvailable;
	}

	// ---- use count, device and flavour

	/** A fresh start of the home screen counts one use, and schedules the first return-to-game reminder. */
	public void appLaunched(Activity activity, boolean canPrompt) {
		incrementUseCount();
		SharedPreferences sp = getPrefs();
		if (sp.getInt("RESUME_GAME_NOTIFICATION_SUBMITTED", 0) == 0) {
			sp.edit().putInt("RESUME_GAME_NOTIFICATION_SUBMITTED", 1).apply();
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (24 * 60 * 60000),
					getGameNotificationPendingIntent(1001));
		}
	}

	/** Coming back to the home screen from the background counts one use. */
	public void appEnteredForeground(Activity activity, boolean canPrompt) {
		incrementUseCount();
	}

	private void incrementUseCount() {
		getPrefs().edit().putInt("kAppiraterUseCount", getUseCount() + 1).apply();
	}

	public int getUseCount() {
		return getPrefs().getInt("kAppiraterUseCount", 0);
	}

	public int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	public String getUUID() {
		return getPrefs().getString("uuid_preference", "");
	}

	public long getMyPlayerID() {
		return getPrefs().getLong("playerId", 0L);
	}

	/**
	 * True unless the store installed the app. The check stays in force: a copy installed any other
	 * way counts as side-loaded.
	 */
	public boolean isSideLoaded() {
		try {
			return !"com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
		} catch (Exception e) {
			return true;
		}
	}

	public boolean isOnlineVersion() {
		return onlineVersion;
	}

	public void setOnlineVersion(boolean onlineVersion) {
		this.onlineVersion = onlineVersion;
	}

	/** The device id is also kept in public storage, so that it outlives a reinstall. */
	private File getPublicStorageCacheFile() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".cribbage_uuid");
	}

	public void savePublicStorageCacheFileValue(String value) {
		File file = getPublicStorageCacheFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPublicStorageCacheFileValue() {
		try (InputStream in = new FileInputStream(getPublicStorageCacheFile())) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- what the screens hand on to each other

	public ConnectionHandler getConnection() {
		return connection;
	}

	public void setConnection(ConnectionHandler connection) {
		this.connection = connection;
	}

	public double getGold() {
		return gold;
	}

	public void setGold(double gold) {
		this.gold = gold;
	}

	public void setGamesPlayedToday(long gamesPlayedToday) {
		this.gamesPlayedToday = gamesPlayedToday;
	}

	public long getManGamesPlayed() {
		return manGamesPlayed;
	}

	public void setManGamesPlayed(long manGamesPlayed) {
		this.manGamesPlayed = manGamesPlayed;
	}

	public DynamicConfig getDynamicConfig() {
		return dynamicConfig;
	}

	/** Takes the config the server sent and keeps it for the next start. */
	public void setDynamicConfig(String json) {
		try {
			dynamicConfig = new DynamicConfig(json);
			getPrefs().edit().putString("dynamic_config", json).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAvailablePromo(PromoInfo promo) {
		this.availablePromo = promo;
	}

	// ---- player points, from the server

	public float getSingePlayerPoints() {
		return getPrefs().getFloat("player_points", 0f);
	}

	public float getMultiPlayerPoints() {
		return getPrefs().getFloat("player_multi_points", 0f);
	}

	/** The server's answer: single-player and multiplayer points first, then four further values. */
	public void updatePlayerPoints(float points, float multiPoints, float v3, float v4, float v5, float v6) {
		getPrefs().edit().putFloat("player_points", points).putFloat("player_multi_points", multiPoints).apply();
	}

	// ---- achievements

	/** Deletes again the uploaded achievement rows whose removal failed. */
	public void retryRemoveAchievements(ArrayList<String> guids) {
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			for (String guid : guids) {
				db.delete("achievements_upload", "GUID = ?", new String[] {guid});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	// ---- statistics (db_stats)

	/**
	 * Returns {totalPlayed, winLossStreak} from the stats_local row of this opponent type, or {0, 0}
	 * when there is none.
	 */
	public int[] getCurrentStatIntArray(OpponentType type) {
		int[] result = {0, 0};
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
			Cursor cursor = db.query("stats_local", new String[] {"totalPlayed", "winLossStreak"}, "opponentType = ?",
					new String[] {Integer.toString(type.ordinal())}, null, null, null);
			if (cursor.moveToFirst()) {
				result[0] = cursor.getInt(0);
				result[1] = cursor.getInt(1);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	private int gamesPlayed(OpponentType... types) {
		int total = 0;
		for (OpponentType type : types) {
			total += getCurrentStatIntArray(type)[0];
		}
		return total;
	}

	public boolean hasNotPlayedSinglePlayer(Context context) {
		return gamesPlayed(OpponentType.COMPUTER_STANDARD, OpponentType.COMPUTER_CHALLENGING, OpponentType.COMPUTER_BRUTAL) == 0;
	}

	public boolean hasNotPlayedMultiplayer() {
		return gamesPlayed(OpponentType.HUMAN, OpponentType.HUMAN_COMPETITIVE) == 0;
	}

	// ---- game replay (db_gamereplay): one row per deck dealt in the current game, its rowid counts the deals from 1

	public static void saveDeckForReplay(Context context, String deck, int cutPosition) {
		ContentValues values = new ContentValues();
		values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("deck", deck);
		values.put("cutPosition", cutPosition);
		updateGameReplayDB(context, values, null);
	}

	public static void clearGameReplayDB(Context context) {
		updateGameReplayDB(context, null, null);
	}

	public static void setCutPositionForLastReplayDeck(Context context, int deckId, int cutPosition) {
		ContentValues values = new ContentValues();
		values.put("cutPosition", cutPosition);
		updateGameReplayDB(context, values, deckId);
	}

	public static void setHandAndPegTotalForLastReplayDeck(Context context, int deckId, int handTotal, int pegTotal) {
		ContentValues values = new ContentValues();
		values.put("handTotal", handTotal);
		values.put("peggingTotal", pegTotal);
		updateGameReplayDB(context, values, deckId);
	}

	public static void setOppHandAndPegTotalForLastReplayDeck(Context context, int deckId, int handTotal, int pegTotal) {
		ContentValues values = new ContentValues();
		values.put("oppHandTotal", handTotal);
		values.put("oppPeggingTotal", pegTotal);
		updateGameReplayDB(context, values, deckId);
	}

	/** Inserts values (deckId null), updates the row deckId, or with no values deletes every row. */
	private static void updateGameReplayDB(Context context, ContentValues values, Integer deckId) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("db_gamereplay", Context.MODE_PRIVATE, null);
			if (values == null) {
				db.delete("gamereplay_deck_saves", null, null);
			} else if (deckId == null) {
				db.insert("gamereplay_deck_saves", null, values);
			} else {
				db.update("gamereplay_deck_saves", values, "rowid = ?", new String[] {deckId.toString()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** Returns {average pegging total, average hand total} over the hands of the current game. */
	public static double[] getGameReplayAverages(Context context) {
		double[] result = {0, 0};
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("db_gamereplay", Context.MODE_PRIVATE, null);
			Cursor cursor = db.rawQuery("SELECT AVG(peggingTotal), AVG(handTotal) FROM gamereplay_deck_saves", null);
			if (cursor.moveToFirst()) {
				result[0] = cursor.getDouble(0);
				result[1] = cursor.getDouble(1);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	// ---- reminders (NotificationPublisher)

	/** An alarm's broadcast to NotificationPublisher with a notification that opens the home screen. */
	public PendingIntent getGameNotificationPendingIntent(int id) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Games", NotificationManager.IMPORTANCE_DEFAULT));
		}
		PendingIntent openHome = PendingIntent.getActivity(this, id, getPackageManager().getLaunchIntentForPackage(getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Cribbage")
				.setContentText("A game of cribbage is waiting for you.")
				.setContentIntent(openHome)
				.setAutoCancel(true)
				.build();
		Intent intent = new Intent(this, NotificationPublisher.class);
		intent.putExtra(NotificationPublisher.NOTIFICATION_ID_EXTRA, id);
		intent.putExtra(NotificationPublisher.NOTIFICATION_EXTRA, notification);
		return PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
