/*
 * Keeps achievement counts in a local SQLite database named db_achievements, with an achievements
 * table of counts and an achievements_upload table of rows waiting to be sent. saveAchievement
 * makes sure a row exists, updates its count and, when allowed, queues a signed upload row.
 * saveAndUploadAchievements retries each save for a while, then starts one AchievementUploadTask,
 * whose failures go to CribbageApp.retryRemoveAchievements. Each method opens and closes its own
 * database handle.
 */
package com.norrato.cribbage.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AchievementStore {

	/**
	 * Package-visible so the anonymous upload task below can log through it.
	 */
	static void logAchievement(String msg) {
		logDebug(msg);
	}

	private static void logDebug(String msg) {
		Log.d("CribbagePro_Achievement", msg);
	}

	/**
	 * Passes true, so the save also queues an upload row unless the earned max is exceeded.
	 */
	private static int saveAchievementDefault(Achievement ach, Context c) {
		return saveAchievement(ach, c, true);
	}

	/**
	 * Saves each achievement in list order, then starts a single upload task for all of them.
	 */
	static void saveAndUploadAchievements(ArrayList<Achievement> achievements,
			Context c) {
		for (int i = 0; i < achievements.size(); i++) {
			Achievement a = achievements.get(i);
			// Result starts at 0 so the loop makes at least one attempt; it repeats while the
			// result is 0 or -1.
			int result = 0;
			int tries = 0;
			long start = System.currentTimeMillis();
			long now = 0;
			// retry for up to 4.5 seconds until the save succeeds
			while (result <= 0 && now < 4500) {
				// Each retry waits 650 ms first, so about six attempts fit in the 4.5 second
				// window.
				if (tries > 0)
					try {
						Thread.sleep(650);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				try {
					result = saveAchievementDefault(a, c);
					logDebug("Achievement saved result:"
							+ result);
				} catch (Exception e) {
					e.printStackTrace();
					// An exception escaping the save maps to 199, which is positive and ends the
					// retry loop for this achievement, as does 99.
					result = 199;
				}
				// Elapsed time is checked after each attempt, so a final attempt can start just
				// before 4500 ms and run past it.
				now = System.currentTimeMillis() - start;
				tries++;
			}
		}
		try {
			// Upload failures are handed to the application object so their removal can be tried
			// again later.
			new AchievementUploadTask(c) { // sub class adds failures to be flagged
										// for removal again.
				@Override
				protected void onPostExecute(ArrayList<String> failures) {
					super.onPostExecute(failures);
					if (null != failures && failures.size() > 0) {
						AchievementStore
								.logAchievement("Failed to remove all uploaded achievements; will flag to try and remove them again.");
						if (null != contextRef & null != contextRef.get()) {
							((CribbageApp) contextRef.get()
									.getApplicationContext())
									.retryRemoveAchievements(failures);
						}
					}
				}
			}.execute();
		} catch (Exception any) {
			// Any failure to create or start the task is printed and swallowed.
			any.printStackTrace();
		}
	}

	/**
	 * Writes nothing: returns a new Achievement holding the stored count plus one, so a missing
	 * row gives 1, and an exception also gives 1.
	 */
	public static Achievement getAndIncrementAchievement(int achId,
			Context context) {
		Achievement result = null;
		try {
			int earnedCount = getEarnedCount(achId, context);
			earnedCount++; // increment the count
			result = new Achievement(achId, earnedCount);
		} catch (Exception any) {
			any.printStackTrace();
			result = new Achievement(achId, 1);
		}
		logDebug("getAndIncrementAchievement Achievement of :" + result);
		return result;
	}

	/**
	 * Reads the earned count of an achievement from the database.
	 */
	public static int getEarnedCount(int achievementId, Context c) {
		// Returns 0 when no row matches or any error occurs.
		int result = 0;
		SQLiteDatabase db = null;
		try {
			db = c.openOrCreateDatabase("db_achievements", 0, null);
			// The int id is concatenated straight into the WHERE clause.
			String whereClause = "achievementId="
					+ achievementId;
			Cursor cursor = db.query("achievements",
					new String[] { "earnedCount" }, whereClause,
					null, null, null, null);
			if (null != cursor) {
				// On an empty cursor moveToFirst fails and isFirst is false, so the result stays
				// 0.
				cursor.moveToFirst();
				if (cursor.isFirst()) {
					result = cursor.getInt(0);
					logDebug("Found earnedCount of :" + result + " for achId:"
							+ achievementId);
				}
				try {
					cursor.close();
				} catch (Exception tooBad) {

				}
			}

		} catch (Exception any) {
			any.printStackTrace();
		} finally {
			if (null != db)
				try {
					db.close();
				} catch (Exception pitty) {

				}
		}
		return result;
	}

	/**
	 * True only when at least one row exists for the id; any error yields false.
	 */
	public static boolean hasAchievement(int achievementId, Context c) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = c.openOrCreateDatabase("db_achievements", 0, null);
			String whereClause = "achievementId="
					+ achievementId;
			Cursor cursor = db.query("achievements", null, whereClause,
					null, null, null, null);
			if (null != cursor) {
				cursor.moveToFirst();
				result = cursor.isFirst();
				try {
					cursor.close();
				} catch (Exception tooBad) {

				}
			}

		} catch (Exception any) {
			any.printStackTrace();
		} finally {
			if (null != db)
				try {
					db.close();
				} catch (Exception pitty) {

				}
		}
		return result;
	}

	/**
	 * Persist an achievement in the db and also write it into the upload table.
	 * 
	 * @param a
	 *            The achievement.
	 * @param c
	 *            The context
	 * @param ensureAchievementLessThanMax
	 *            if true, the achievement is written into the upload table
	 *            only while its earned count does not exceed the max defined
	 *            in the attr array; if false, nothing is written into the
	 *            upload table.
	 * @return code response
	 */
	public static int saveAchievement(Achievement a, Context c,
			boolean ensureAchievementLessThanMax) {

		// return values:
		// 1 -- successful save
		// -1 -- exception caught
		// 99 -- signing the upload row failed
		int result = 0;
		SQLiteDatabase db = null;
		try {
			// Use count comes from the default shared preferences, 0 if absent, and is written
			// into both tables.
			int useCount = PreferenceManager.getDefaultSharedPreferences(c)
					.getInt("kAppiraterUseCount", 0);
			logDebug("Opening achievements database...");
			int achId = a.getId();

			db = c.openOrCreateDatabase("db_achievements", 0, null);
			boolean needToInsertNewDefaultRow = false;

			Cursor getCursor;
			String whereClause = "achievementId=" + achId;
			getCursor = db.query("achievements", null, whereClause, null,
					null, null, null);
			// A null or empty cursor flags a default row with count 0, so the UPDATE below has a
			// row to change.
			if (null != getCursor) {
				getCursor.moveToFirst();
				if (!getCursor.isFirst())
					needToInsertNewDefaultRow = true;
				try {
					getCursor.close();
				} catch (Exception pitty) {
				}
			} else
				needToInsertNewDefaultRow = true;
			// One local-time timestamp is shared by the inserted row, the UPDATE and the upload
			// row.
			Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = Calendar.getInstance().getTime();
			String nowDate = formatter.format(date);
			if (needToInsertNewDefaultRow) {
				try {
					ContentValues values = new ContentValues();
					values.put("achievementId", achId);
					values.put("earnedCount", 0);
					values.put("useCountFirstEarned", useCount);
					values.put("useCountLastEarned", useCount);
					values.put("dtFirstEarned", nowDate);
					values.put("dtLastEarned", nowDate);
					db.insert("achievements", null, values);
					logDebug("ACHIEVEMENTS inserted.");
				} catch (Exception e) {
					// If this insert fails, the UPDATE below matches no row yet still counts as
					// success.
					e.printStackTrace();
				}
			}
			try {
				int earnedCount = a.getEarnedCount();
				String attrName = "earnedCount=";
				String attrValue;
				// a negative count sets the stored count to its absolute value
				if (earnedCount < 0) {
					attrValue = Integer.toString(Math.abs(earnedCount));
				} else {
					// increment count of achievement
					attrValue = "earnedCount+1";
				}
				// For id 3 and count 5 this builds SET earnedCount=earnedCount+1; for count -4 it
				// builds SET earnedCount=4. Any count of 0 or more adds exactly one.
				String statement = "UPDATE achievements SET "
						+ attrName
						+ attrValue + ", useCountLastEarned"
						+ "=" + useCount + ", dtLastEarned"
						+ "=" + "\"" + nowDate + "\"" + " WHERE "
						+ "achievementId"
						+ " = " + achId + ";";
				db.execSQL(statement);
				// Passing false skips the upload row entirely.
				boolean okayToUpload = ensureAchievementLessThanMax;
				if (ensureAchievementLessThanMax) {
					// The cap is checked against the in-memory count, not the stored one: max 5
					// with count 6 blocks the upload, while count 5 or max 0 allows it.
					int max = a.getEarnedMax(c);
					if (max != 0 && max < a.getEarnedCount()) {
						okayToUpload = false;
					}
				}
				if (okayToUpload) {
					try {
						// GUID is a random UUID with its dashes removed; hg is
						// CryptoUtil.generateSHA1 over the GUID followed by the hex form of
						// CribbageApp.encodedSeedBytes.
						String GUID = UUID.randomUUID().toString().replace("-", "");
						String hg = null;
						try {
							byte[] seedBytes = CribbageApp.encodedSeedBytes;
							String key = CryptoUtil.toHex(seedBytes, true);
							String toSign = GUID + key;
							hg = CryptoUtil.generateSHA1(toSign, true);
						} catch (Exception e) {
							e.printStackTrace();
							// Returning 99 here still runs the finally block, but the count UPDATE
							// has already been applied.
							return 99;
						}

						ContentValues uploadValues = new ContentValues();
						uploadValues.put("GUID", GUID);
						uploadValues.put("hg", hg);
						uploadValues.put("achievementId", achId);
						uploadValues.put("dt",
								nowDate);
						uploadValues.put("useCount",
								useCount);

						db.insert("achievements_upload", null, uploadValues);
						logDebug("ACHIEVEMENTS inserted into upload table.");
					} catch (Exception e) {
						// A failed upload insert is only printed; the result below is still 1.
						e.printStackTrace();
					}
				}
				// Success means the count update ran, whether or not an upload row was queued.
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
		} catch (Exception any) {
			any.printStackTrace();
			result = -1;
		} finally {
			// Closes the database on every path, including the early return of 99.
			try {
				if (null != db)
					db.close();
			} catch (Exception pitty) {

			}
		}
		return result;
	}
}
