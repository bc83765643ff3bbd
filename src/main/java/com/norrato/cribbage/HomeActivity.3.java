package com.norrato.cribbage;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import com.norrato.cribbage.model.OpponentType;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivity extends BaseActivity {
	private boolean databaseChecked = false;


	/**
	 * Brings the four local databases up to their current schema versions: saves 7, stats and
	 * achievements 6, game replay 2. getVersion reads SQLite's user_version, which is 0 for a
	 * newly created file, so a fresh install and a pre-versioned table both start at 0. Every
	 * database is closed in the finally block, whether or not the upgrade succeeds.
	 */
	private void upgradeDatabases() {
		SQLiteDatabase db1 = null;
		SQLiteDatabase db2 = null;
		SQLiteDatabase db3 = null;
		SQLiteDatabase db4 = null;
		try {
			db1 = this.openOrCreateDatabase("db_saves", 0, null);
			db2 = this.openOrCreateDatabase("db_stats", 0, null);
			db3 = this.openOrCreateDatabase("db_achievements", 0, null);
			db4 = this.openOrCreateDatabase("db_gamereplay", 0, null);


			int ver1 = db1.getVersion();
			int ver2 = db2.getVersion();
			int ver3 = db3.getVersion();
			int ver4 = db4.getVersion();
			log("*** Verify Local DB Versions current value of saves:" + ver1 + " stats:" + ver2 + " ach:" + ver3 + " gr:" + ver4);


			// CREATE IF NOT EXISTS gives a fresh install the full version 7 schema. The ALTERs
			// below only matter for a table that already existed.
			if (ver1 < 7) {
				db1.execSQL(
						"CREATE TABLE IF NOT EXISTS saves (" + "saveId INTEGER PRIMARY KEY, " + "name VARCHAR," + "state INTEGER, " + "diffLevel INTEGER, " + "myDeal INTEGER, " + "myTotal INTEGER, "
								+ "yourTotal INTEGER, " + "myPrevTotal INTEGER, " + "yourPrevTotal INTEGER, " + "cardsPlayed INTEGER, " + "numCardsInPlay INTEGER, " + "userCardsPlayed INTEGER, "
								+ "playTotal INTEGER, " + "peggingTotal INTEGER, " + "highPeg INTEGER, " + "handTotal INTEGER, " + "highHand INTEGER, " + "count28 INTEGER, " + "count29 INTEGER, "
								+ "deckCutPosition INTEGER, " + "actionState INTEGER, " + "p0playText VARCHAR, " + "p1playText VARCHAR, " + "buttonText VARCHAR, " + "playedCards VARCHAR, "
								+ "inPlayCards VARCHAR, " + "cutCard VARCHAR, " + "myCards VARCHAR, " + "yourCards VARCHAR, " + "myDiscards VARCHAR, " + "yourDiscards VARCHAR, " + "userAutoPeg INTEGER, "
								+ "allowMug INTEGER, " + "lastButtonText VARCHAR, " + "maxManualMove INTEGER, " + "hintEnabled INTEGER, " + "gameReplayDeckID INTEGER DEFAULT 0, "
								+ "oppPeggingTotal INTEGER DEFAULT 0, " + "savedUnfinStat INTEGER DEFAULT 0 " + " );");

				Cursor theCursor = null;
				try {
					theCursor = db1.query("saves", new String[]{"userAutoPeg"}, null, null, null, null, null);
				} catch (SQLiteException e) {
					// the query fails on an old saves table that lacks the auto-peg columns
					try {
						db1.execSQL("ALTER TABLE saves ADD COLUMN userAutoPeg INTEGER DEFAULT 1;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN allowMug INTEGER DEFAULT 0;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN lastButtonText VARCHAR;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN maxManualMove INTEGER DEFAULT 0;");
						// This only changes the stored version. The local ver1 keeps the value
						// read earlier, so the ver1 > 0 branch below is still decided by that
						// original value.
						db1.setVersion(2);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (theCursor != null) {
					try {
						theCursor.close();
					} catch (Exception e) {
					}
				}

				// Each step runs when ver1 is below the version that introduced its column. For
				// example, ver1 = 4 adds gameReplayDeckID, oppPeggingTotal and savedUnfinStat.
				// Errors are swallowed one step at a time, so a column that already exists does
				// not stop the later steps.
				if (ver1 > 0 && ver1 < 7) {
					if (ver1 < 3) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN hintEnabled INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 5) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN gameReplayDeckID INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 6) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN oppPeggingTotal INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 7) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN savedUnfinStat INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
				}
				// The version is set to 7 even if one of the ALTERs above failed.
				db1.setVersion(7);
			}


			// Stats and achievements are upgraded together, so if either one is behind, both are
			// re-run. Every CREATE here is IF NOT EXISTS and can safely repeat.
			if (ver2 < 6 || ver3 < 6) {
				db2.execSQL(
						"CREATE TABLE IF NOT EXISTS stats (" + "statId INTEGER PRIMARY KEY, " + "uploaded INTEGER, " + "opponentId INTEGER, " + "opponentType INTEGER, "
								+ "opponentScore INTEGER, " + "score INTEGER, " + "twentyeight INTEGER, " + "twentynine INTEGER, " + "highPeg INTEGER, " + "highHand INTEGER, " + "won INTEGER, "
								+ "skunk INTEGER, " + "xskunk INTEGER, " + "skunked INTEGER, " + "xskunked INTEGER, " + "dt DATETIME, " + "winLossStreak INTEGER, " + "GUID VARCHAR, " + "hg VARCHAR, "
								+ "highWinLossStreak INTEGER NOT NULL DEFAULT 0 " + " );");
				db2.execSQL("CREATE TABLE IF NOT EXISTS stats_local (" + "statId INTEGER PRIMARY KEY, " + "opponentType INTEGER, " + "totalPlayed INTEGER, " + "wins INTEGER, "
						+ "losses INTEGER, " + "highHand INTEGER, " + "highPeg INTEGER, " + "twentyeight INTEGER, " + "twentynine INTEGER, " + "skunk INTEGER, " + "xskunk INTEGER, "
						+ "skunked INTEGER, " + "xskunked INTEGER, " + "dt DATETIME, " + "winLossStreak INTEGER NOT NULL DEFAULT 0, " + "highWinLossStreak INTEGER NOT NULL DEFAULT 0 " + " );");
				db2.execSQL("CREATE TABLE IF NOT EXISTS stats_unfin (" + "unfinId INTEGER PRIMARY KEY, " + "type INTEGER, " + "dt DATETIME, " + "GUID VARCHAR, " + "hg VARCHAR " + ");");

				// ver2 > 0 limits these ALTERs to tables that existed before this run, since
				// freshly created tables already have the columns. Bumping ver2 locally lets the
				// checks chain in order: 2 then 3 then 4. Inside one try, a failed first ALTER
				// skips the ALTERs after it.
				if (ver2 > 0 && ver2 < 3) {
					try {
						db2.execSQL("ALTER TABLE stats_local ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
						db2.execSQL("ALTER TABLE stats ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
						ver2 = 3;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ver2 > 0 && ver2 < 4) {
					try {
						db2.execSQL("ALTER TABLE stats ADD COLUMN GUID VARCHAR");
						db2.execSQL("ALTER TABLE stats ADD COLUMN hg VARCHAR");
						db2.execSQL("ALTER TABLE stats_unfin ADD COLUMN GUID VARCHAR");
						db2.execSQL("ALTER TABLE stats_unfin ADD COLUMN hg VARCHAR");
						ver2 = 4;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ver2 > 0 && ver2 < 6) {
					try {
						db2.execSQL("ALTER TABLE stats_local ADD COLUMN highWinLossStreak INTEGER NOT NULL DEFAULT 0");
						db2.execSQL("ALTER TABLE stats ADD COLUMN highWinLossStreak INTEGER NOT NULL DEFAULT 0");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				db2.setVersion(6);
				Cursor c = null;
				try {
					c = db2.query("stats_local", new String[]{"statId"}, null, null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If stats_local is empty, or the query failed, all five seed rows are inserted.
				// If it has rows, the computer rows are taken as present and only a missing human
				// or competitive row is added.
				boolean addComputers = true, addHuman = true, addHumanCompetitive = true;
				if (c != null) {
					try {
						c.moveToFirst();
						if (c.isFirst()) {
							// opponentType is stored as the enum ordinal. Reordering OpponentType
							// constants would change what stored rows mean.
							Cursor c2humans = db2.query("stats_local", new String[]{"statId"}, "opponentType=" + OpponentType.HUMAN.ordinal(), null, null, null, null);
							if (c2humans != null) {
								try {
									c2humans.moveToFirst();
									if (c2humans.isFirst()) {
										addHuman = false;
									}
								} finally {
									try {
										c2humans.close();
									} catch (Exception e) {
									}
								}
							}
							addComputers = false;

							Cursor c3humans = db2.query("stats_local", new String[]{"statId"}, "opponentType=" + OpponentType.HUMAN_COMPETITIVE.ordinal(), null, null, null, null);
							if (c3humans != null) {
								try {
									c3humans.moveToFirst();
									if (c3humans.isFirst()) {
										addHumanCompetitive = false;
									}
								} finally {
									try {
										c3humans.close();
									} catch (Exception e) {
									}
								}
							}
						}
						c.close();
					} finally {
						try {
							c.close();
						} catch (Exception e) {
						}
					}
				}
				if (addComputers || addHuman || addHumanCompetitive) {
					try {
						// A single ContentValues is reused for every insert. Only opponentType
						// changes between rows.
						ContentValues theValues = new ContentValues();
						theValues.put("totalPlayed", 0);
						theValues.put("wins", 0);
						theValues.put("losses", 0);
						theValues.put("twentyeight", 0);
						theValues.put("twentynine", 0);
						theValues.put("skunk", 0);
						theValues.put("xskunk", 0);
						theValues.put("skunked", 0);
						theValues.put("xskunked", 0);
						theValues.put("highHand", 0);
						theValues.put("highPeg", 0);
						theValues.put("winLossStreak", 0);
						theValues.put("highWinLossStreak", 0);

						// The date is stored as text in the device's default time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						theValues.put("dt", sdf.format(new Date()));

						if (addComputers) {
							theValues.put("opponentType", OpponentType.COMPUTER_STANDARD.ordinal());
							// insertOrThrow makes the first failed insert skip all the remaining
							// seed rows.
							db2.insertOrThrow("stats_local", null, theValues);
							theValues.put("opponentType", OpponentType.COMPUTER_CHALLENGING.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
							theValues.put("opponentType", OpponentType.COMPUTER_BRUTAL.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
						if (addHuman) {
							theValues.put("opponentType", OpponentType.HUMAN.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
						if (addHumanCompetitive) {
							theValues.put("opponentType", OpponentType.HUMAN_COMPETITIVE.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				db3.execSQL("CREATE TABLE IF NOT EXISTS achievements (" + "achievementId INTEGER PRIMARY KEY, " + "earnedCount INTEGER, " + "dtFirstEarned DATETIME, "
						+ "dtLastEarned DATETIME, " + "useCountFirstEarned INTEGER, " + "useCountLastEarned INTEGER " + " );");
				db3.execSQL("CREATE TABLE IF NOT EXISTS achievements_upload (" + "GUID VARCHAR PRIMARY KEY, " + "hg VARCHAR, " + "achievementId INTEGER, " + "dt DATETIME, "
						+ "useCount INTEGER " + " );");
				db3.setVersion(6);
			}

			if (ver4 < 2) {
				log("**** Creating game replay db ****");
				// ver4 > 0 means a version 1 table exists, so it gains the five columns. Otherwise
				// any leftover table is dropped and created again by the CREATE below.
				if (ver4 > 0) {
					try {
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN cutPosition INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN peggingTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN handTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppPeggingTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppHandTotal INTEGER");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					db4.execSQL("DROP TABLE IF EXISTS gamereplay_deck_saves;");
				}

				db4.execSQL("CREATE TABLE IF NOT EXISTS gamereplay_deck_saves (" + "dt DATETIME, " + "deck VARCHAR, " + "cutPosition INTEGER, " + "peggingTotal INTEGER, " + "handTotal INTEGER, "
						+ "oppPeggingTotal INTEGER, " + "oppHandTotal INTEGER " + " );");
				db4.setVersion(2);

			}

		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (db1 != null) {
				try {
					db1.close();
				} catch (Exception e) {
				}
			}
			if (db2 != null) {
				try {
					db2.close();
				} catch (Exception e) {
				}
			}
			if (db3 != null) {
				try {
					db3.close();
				} catch (Exception e) {
				}
			}
			if (db4 != null) {
				try {
					db4.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
