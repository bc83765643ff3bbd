/*
 * Runs a background Looper thread that turns game events into achievements, saves them on the
 * device and reports them to a main-thread handler. After init and start, run() installs the
 * static mChildHandler; checkUserAutoPeg and checkEndOfGame post messages to it, and until it
 * exists sendMessage only logs and drops them. Score events go through processUserAutoPeg, which
 * matches hand, crib and pegging scores against thresholds and the Score breakdown. End-of-game
 * stats go through processEndOfGame, which first writes the Stat to the db_stats database, then
 * reads back per-opponent totals and streak. Every message is handled on this thread, one at a
 * time.
 */
package com.norrato.cribbage.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norrato.cribbage.CribbagePro;
import com.norrato.cribbage.CribbagePro.GameEventType;
import com.norrato.cribbage.CribbagePro.ScoreEventType;
import com.norrato.cribbage.StatTrackerTask;
import com.norrato.cribbage.common.OpponentType;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Score;
import com.norrato.cribbage.model.Score.ScoreType;
import com.norrato.cribbage.model.Stat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class GameEventChildThread extends Thread {
	
	/**
	 * Values of Message.what that handleMessage dispatches on; any other value earns nothing.
	 */
	public static final int CHECK_ACHIEVEMENTS = 1;
	public static final int CHECK_ACHIEVEMENTS_ENDOFGAME = 2;
	/**
	 * Static, so one handler is shared by every instance; it stays null until run() executes, and
	 * the last thread to run replaces it.
	 */
	private static Handler mChildHandler;
	/**
	 * Receiver of earned-achievement notices; when null, achievements are still saved locally but
	 * nobody is told.
	 */
	private Handler mMainHandler;
	private Context baseContext;
	
	@Override
	public void run() {
		// Must come before the no-argument Handler below, which binds to the calling thread's
		// Looper and throws if none has been prepared.
		Looper.prepare();

		// Created inside run(), so handleMessage executes on this worker thread rather than on the
		// thread that sent the message.
		mChildHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				log("Incoming Message!");
				
				// process incoming messages here
				ArrayList<Achievement> achievements = null;
				
				switch (msg.what) {
	    			case CHECK_ACHIEVEMENTS:
	    				// The array order must match the one built in checkUserAutoPeg (event,
	    				// type, oType, score, Score[], playerScore), or these casts throw
	    				// ClassCastException.
	    				Object[] params = (Object[])msg.obj;
	    				achievements = processUserAutoPeg((CribbagePro.GameEventType)params[0], (CribbagePro.ScoreEventType)params[1],
	    						(OpponentType)params[2], ((Integer)params[3]).intValue(), (Score[])params[4], ((Integer)params[5]).intValue());
	    				break;
	    			case CHECK_ACHIEVEMENTS_ENDOFGAME:
	    				achievements = processEndOfGame((Stat)msg.obj);
	    				break;
	    			default:
	    				break;
				}
				
				// Both an empty list and the null left by an unknown message code skip the save
				// and the notice.
				if (achievements != null && achievements.size() > 0){
					//save the earned achievements locally, on the device
					AchievementUtil.saveAchievementsLocal(achievements, baseContext);
					
					//tell main UI we now have 1 or more achievements earned. might be at game end, might be during game in progress
					if (mMainHandler != null){
						Message m = new Message();
						// new achievement message for the main handler
						m.what = 38;
						// Payload for the main handler: the list of achievements plus a Boolean
						// flag set to true.
						Object[] messageParams = {achievements, new Boolean(true)};
						m.obj = messageParams;
						mMainHandler.sendMessage(m);
					}
				}
				
				// Runs whether or not achievements were earned, and after processEndOfGame has
				// already stored the stat locally; a failure to start the task is only printed.
				if (msg.what == CHECK_ACHIEVEMENTS_ENDOFGAME){
					try {
						//also send the stat to the stat tracker
						new StatTrackerTask().execute((Stat)msg.obj);
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}
		};
		
		// Blocks here handling messages until quit() stops the Looper.
		Looper.loop();
	}
	
	/**
	 * baseContext is used by every database and AchievementUtil call, so it must be set before the
	 * first message is processed.
	 */
	public void init(Context ctx, Handler mh){
		baseContext = ctx;
		mMainHandler = mh;
	}
	
	/**
	 * score and playerScore are boxed to fit the Object[]; playerScore is only written to the log.
	 */
	public void checkUserAutoPeg(GameEventType event, ScoreEventType type, OpponentType oType, int score, Score[] scores, int playerScore){
		sendMessage(CHECK_ACHIEVEMENTS, new Object[]{event, type, oType, new Integer(score), scores, new Integer(playerScore)});
	}
	
	public void checkEndOfGame(Stat s){
		sendMessage(CHECK_ACHIEVEMENTS_ENDOFGAME, s);
	}
	
	/**
	 * Each earned tier is fetched and incremented with no hasAchievement check, so it counts again
	 * every time its condition holds. Within each ScoreEventType the tiers form an else-if chain
	 * from best to worst, so at most one of them fires; the four-of-a-kind and flush checks below
	 * it stand alone. Each tier has three ids, picked by COMPUTER_ADV, COMPUTER_INT or any other
	 * opponent type.
	 */
	private ArrayList<Achievement> processUserAutoPeg(GameEventType event, ScoreEventType type, OpponentType oType, int score, Score[] scores, int playerScore) {
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();
		log("processUserAutoPeg(GameEventType:" + event + ", ScoreEventType:" + type + ", OpponentType:" + oType + "score:" + score + ", Score[]:" + Arrays.deepToString(scores) + ", playerScore:" + playerScore);
		
		//is the score from auto-peg featured in our achievements?
		if (type == ScoreEventType.HAND){
			// Example: a 29 hand against COMPUTER_INT adds only id 41; the 28 and >= 24 branches
			// are skipped because of the else-if.
			if (score == 29){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(42, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(41, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(40, baseContext));
			}else if (score == 28){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(39, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(38, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(37, baseContext));
			}else if (score >= 24){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(36, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(35, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(34, baseContext));
			}else if (score >= 17){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(33, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(32, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(31, baseContext));
			}else if ((score == 13 || score == 11) && scoresHaveRun(scores, "6", "8")){
				if (scoresHaveSet(scores, "A", 1)){
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(45, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(44, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(43, baseContext));
				}else if (scoresHaveSet(scores, "2", 1)){
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(48, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(47, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(46, baseContext));
				}
			}
			
			//four of a kind
			if (scoresHaveSet(scores, new String[]{"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"}, 4)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(54, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(53, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(52, baseContext));
			}

			//flush
			if (scoresHaveScoreType(scores, ScoreType.FLUSH)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(60, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(59, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(58, baseContext));
			}
		}else if (type == ScoreEventType.CRIB){
			// A crib of 20 or more points or exactly 0 earns a tier; 1 to 19 earns nothing.
			if (score >= 20){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(57, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(56, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(55, baseContext));
			}else if (score == 0){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(51, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(50, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(49, baseContext));
			}
		}else if (type == ScoreEventType.PLAY_PEG && event != GameEventType.MANUAL_PEG){
			if (scoresHaveScoreTypeWithScore(scores, ScoreType.RUN, 7)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(75, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(74, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(73, baseContext));
			}else if (scoresHaveScoreTypeWithScore(scores, ScoreType.RUN, 6)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(72, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(71, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(70, baseContext));
			}else if (scoresHaveScoreTypeWithScore(scores, ScoreType.RUN, 5)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(69, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(68, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(67, baseContext));
			}else if (scoresHaveScoreTypeWithScore(scores, ScoreType.RUN, 4)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(66, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(65, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(64, baseContext));
			}else if (scoresHaveScoreTypeWithScore(scores, ScoreType.SET, 12)){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(78, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(77, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(76, baseContext));
			}else if (score >= 7){
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(63, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(62, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(61, baseContext));
			}
		}
				
		return achievements;
	}
	
	/**
	 * saveStatLocal runs first so that totalPlayed and winLossStreak read back below already
	 * include this game. Human games are still saved but earn no achievements.
	 */
	private ArrayList<Achievement> processEndOfGame(Stat s) {
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();

		//save these stats locally
		saveStatLocal(s);
		OpponentType oType = s.getOpponentType();
		
		//only games against the computer count toward achievements
		if (oType != OpponentType.HUMAN) {
			// Both values are 0 when the row is missing or the read fails.
			int[] currentVals = getCurrentStatIntArray(oType);
			int totalPlayed = currentVals[0];
			int winLossStreak = currentVals[1];
			// On a win the double skunk is checked before the single skunk so only one applies,
			// and a plain win tier is always added after it.
			if (s.isWin()) {
				// skunk & x2skunk
				if (s.isXskunk()) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(9, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(8, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(7, baseContext));
				} else if (s.isSkunk()) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(6, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(5, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(4, baseContext));
				}

				// wins
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(3, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(2, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(1, baseContext));

				// Win streaks
				if (winLossStreak >= 5) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(30, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(29, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(28, baseContext));
				} else if (winLossStreak >= 4) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(27, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(26, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(25, baseContext));
				} else if (winLossStreak >= 3) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(24, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(23, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(22, baseContext));
				} else if (winLossStreak >= 2) {
					if (oType == OpponentType.COMPUTER_ADV)
						achievements.add(AchievementUtil.getAndIncrementAchievement(21, baseContext));
					else if (oType == OpponentType.COMPUTER_INT)
						achievements.add(AchievementUtil.getAndIncrementAchievement(20, baseContext));
					else
						achievements.add(AchievementUtil.getAndIncrementAchievement(19, baseContext));
				}
			} else if (s.getScore() == 120) {
				if (oType == OpponentType.COMPUTER_ADV)
					achievements.add(AchievementUtil.getAndIncrementAchievement(81, baseContext));
				else if (oType == OpponentType.COMPUTER_INT)
					achievements.add(AchievementUtil.getAndIncrementAchievement(80, baseContext));
				else
					achievements.add(AchievementUtil.getAndIncrementAchievement(79, baseContext));
			}

			// Games Played
			if (totalPlayed >= 2000) {
				if (oType == OpponentType.COMPUTER_ADV){
					if (!AchievementUtil.hasAchievement(18, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(18, baseContext));
				}else if (oType == OpponentType.COMPUTER_INT){
					if (!AchievementUtil.hasAchievement(17, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(17, baseContext));
				}else{
					if (!AchievementUtil.hasAchievement(16, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(16, baseContext));
				}
			}
			if (totalPlayed >= 1000) {
				if (oType == OpponentType.COMPUTER_ADV){
					if (!AchievementUtil.hasAchievement(15, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(15, baseContext));
				}else if (oType == OpponentType.COMPUTER_INT){
					if (!AchievementUtil.hasAchievement(14, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(14, baseContext));
				}else{
					if (!AchievementUtil.hasAchievement(13, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(13, baseContext));
				}
			}
			if (totalPlayed >= 100) {
				if (oType == OpponentType.COMPUTER_ADV){
					if (!AchievementUtil.hasAchievement(12, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(12, baseContext));
				}else if (oType == OpponentType.COMPUTER_INT){
					if (!AchievementUtil.hasAchievement(11, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(11, baseContext));
				}else{
					if (!AchievementUtil.hasAchievement(10, baseContext))
						achievements.add(AchievementUtil.getAndIncrementAchievement(10, baseContext));
				}
			}
		}
				
		return achievements;
	}
	
	/**
	 * Reads the aggregate stats_local row for the opponent type, keyed by its ordinal; index 0 is
	 * totalPlayed and index 1 is winLossStreak.
	 */
	private int[] getCurrentStatIntArray(OpponentType t) {
		int[] returnArray = {0, 0};

		// open the stats database
		SQLiteDatabase statsDB = null;
		try {
			// Mode 0 is Context.MODE_PRIVATE; the same database name is used by saveStat.
			statsDB = baseContext.openOrCreateDatabase("db_stats", 0, null);

			// select stats from db
			Cursor cursor = statsDB.query("stats_local", null, "opponentType="+t.ordinal(), null, null, null, null);
			
			// any rows from original SELECT query?
			if (cursor != null) {
				// On an empty cursor moveToFirst fails and isFirst stays false, so the zero
				// defaults are returned.
				cursor.moveToFirst();

				// 1 row containing stats for now
				if (cursor.isFirst()) {
					returnArray[0] = cursor.getInt(cursor.getColumnIndex("totalPlayed"));
					returnArray[1] = cursor.getInt(cursor.getColumnIndex("winLossStreak"));
				}
				
				// close cursor
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Errors from closing are swallowed so they cannot replace the result.
			try {
				if (statsDB != null)
					statsDB.close();
			} catch (Exception ex) {
			}
		}
		
		return returnArray;
	}
	
	// saves a game stat to local db
	private void saveStatLocal(Stat s) {
		// keep retrying to save locally for up to 12.5 seconds while the save reports a failure code <= 0
		if (!s.isUploadOnly()) {
			// Retries only while the result is 0 or below, which is saveStat's -1 for a
			// rolled-back first phase; 1, 99 and the 199 set here all stop the loop. Stats marked
			// upload-only are never stored locally, yet processEndOfGame still checks achievements
			// for them. Sleeping holds up any messages queued behind this one.
			int failureCode = 0;
			long maxWaitTime = 12500L; // 12.5 seconds
			long currWaitTime = 0;
			long startTime = System.currentTimeMillis();
			int loopCounter = 0;

			// attempt to save one or more times
			while (failureCode <= 0 && currWaitTime < maxWaitTime) {
				// don't wait the first time
				if (loopCounter > 0){
					// An interrupt is printed and the loop carries on to the next attempt.
					try {Thread.sleep(1232);}catch(InterruptedException ex){ex.printStackTrace();}
				}
				
				// save stat back...
				try {
					failureCode = saveStat(s);
					log("Save a stat result:" + failureCode);
				}catch (Exception ex){
					// An exception escaping saveStat is given 199, which is above zero and ends
					// the retries.
					failureCode = 199;
					ex.printStackTrace();
				}
				
				currWaitTime = System.currentTimeMillis() - startTime;
				loopCounter++;
			}
		}
	}
	
	// saves a game stat to local db
	// if successful, returns 1
	// if saving the stat row fails, returns -1 and the caller retries
	// if updating the streak and high scores fails, returns 99
	private int saveStat(Stat s) {
		// The insert into stats and the aggregate update share one transaction, so a failure rolls
		// both back and returns -1, and a retry cannot count the game twice. The streak and
		// high-score updates run after the commit, outside any transaction; an exception there
		// returns 99 and is not retried.
		int returnFailureCode = 0;
		// open the stats database
		SQLiteDatabase statsDB = null;
		try {
			try {
				log("Opening stat database...");
				statsDB = baseContext.openOrCreateDatabase("db_stats", 0, null);
				statsDB.beginTransaction();

				// insert new stat into db
				ContentValues values = new ContentValues();
				// The remaining numeric getters are stored as they are and also added straight
				// into the aggregate columns below.
				values.put("uploaded", s.isUploaded() ? 1 : 0);
				values.put("opponentId", s.getOpponentId());
				values.put("opponentType", s.getOpponentType().ordinal());
				values.put("opponentScore", s.getOpponentScore());
				values.put("score", s.getScore());
				values.put("twentyeight", s.getTwentyEight());
				values.put("twentynine", s.getTwentyNine());
				values.put("highPeg", s.getHighPeg());
				values.put("highHand", s.getHighHand());
				values.put("won", s.getWon());
				values.put("skunk", s.getSkunk());
				values.put("xskunk", s.getXskunk());
				values.put("skunked", s.getSkunked());
				values.put("xskunked", s.getXskunked());
				// The same text format is written to stats.dt and stats_local.dt.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				values.put("dt", dateFormat.format(s.getDt()));
				statsDB.insert("stats", null, values);
				
				log("Tracking stat inserted.");
				
				// update stats table
				String tempSQL = "UPDATE stats_local SET totalPlayed = totalPlayed + 1, wins = wins + " + s.getWon() + ", " +
						 "losses = losses + " + (s.isWin() ? "0" : "1") + ", " +
						 "twentyeight = twentyeight + " + s.getTwentyEight() + ", " +
						 "twentynine = twentynine + " + s.getTwentyNine() + ", " +
						 "skunk = skunk + " + s.getSkunk() + ", " +
						 "xskunk = xskunk + " + s.getXskunk() + ", " +
						 "skunked = skunked + " + s.getSkunked() + ", " +
						 "xskunked = xskunked + " + s.getXskunked() + ", " +
						 "dt = '" + dateFormat.format(s.getDt()) + "' " +
						 "WHERE opponentType = " + s.getOpponentType().ordinal() + ";";
				// Changes only the row for this opponent type; when no such row exists the UPDATE
				// affects nothing and raises no error.
				statsDB.execSQL(tempSQL);
				
				// Marking the transaction successful before endTransaction commits it; the
				// endTransaction in the catch block without this call rolls it back.
				statsDB.setTransactionSuccessful();
				statsDB.endTransaction();
				log("Initial stat info saved.");
			} catch (Exception ex) {
				ex.printStackTrace();
				if (statsDB != null && statsDB.inTransaction())
					statsDB.endTransaction();
				returnFailureCode = -1;
			}
			
			if (returnFailureCode == 0){
				// zero winloss streak
				String tempSQL = "UPDATE stats_local SET  winLossStreak = 0 WHERE winLossStreak " + (s.isWin() ? "<" : ">") + " 0 AND opponentType = " + s.getOpponentType().ordinal() + ";";
				statsDB.execSQL(tempSQL);
			
				// update winloss streak
				tempSQL = "UPDATE stats_local SET  winLossStreak = winLossStreak " + (s.isWin() ? "+ 1" : "- 1")  + " WHERE opponentType = " + s.getOpponentType().ordinal() + ";";
				statsDB.execSQL(tempSQL);
			
				// update the highest score
				tempSQL = "UPDATE stats_local SET  highHand = " + s.getHighHand()  + " WHERE highHand < " + s.getHighHand()  + " AND opponentType = " + s.getOpponentType().ordinal() + ";";
				statsDB.execSQL(tempSQL);
			
				// update the highest peg
				tempSQL = "UPDATE stats_local SET  highPeg = " + s.getHighPeg()  + " WHERE highPeg < " + s.getHighPeg()  + " AND opponentType = " + s.getOpponentType().ordinal() + ";";
				statsDB.execSQL(tempSQL);

				//worked
				returnFailureCode = 1;
			}else{
				log("Failed to save a stat:" + returnFailureCode);
			}
		} catch (Exception ex) {
			// Reached when the second phase throws; the row from the first phase is already
			// committed.
			returnFailureCode = 99;
			ex.printStackTrace();
		} finally {
			try {
				if (statsDB != null)
					statsDB.close();
			} catch (Exception ex) {
			}
		}
		
		return returnFailureCode;
	}
	
	public void quit(){
		// mChildHandler must already exist, so this may only be called after run() has created it;
		// the Looper stops after the message in progress.
		mChildHandler.getLooper().quit();
	}
	
	/**
	 * Used by both public check methods; with no child handler yet the message is logged and lost.
	 */
	public void sendMessage(int what, Object obj){
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		if(mChildHandler != null)
    		mChildHandler.sendMessage(m);
		else
			log("++++ mChildHandler is NULL ++++");
	}
	
	public Handler getChildHandler() {
		return mChildHandler;
	}

	private void log(String msg){
		Log.d("CribbagePro_Achievements", msg);
	}

	public void setMainHandler(Handler mMainHandler) {
		this.mMainHandler = mMainHandler;
	}

	public Handler getMainHandler() {
		return mMainHandler;
	}

	public Context getBaseContext() {
		return baseContext;
	}

	public void setBaseContext(Context baseContext) {
		this.baseContext = baseContext;
	}
	
	/**
	 * Null scores give false; any element of type t gives true.
	 */
	private boolean scoresHaveScoreType(Score[] scores, ScoreType t){
		if (scores != null){
			for(int i=0;i<scores.length;i++){
				if (scores[i].getType() == t)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Needs both the type and an exact points match, e.g. RUN with 5 points for a five-card
	 * pegging run.
	 */
	private boolean scoresHaveScoreTypeWithScore(Score[] scores, ScoreType t, int score){
		if (scores != null){
			for(int i=0;i<scores.length;i++){
				if (scores[i].getType() == t && scores[i].getPoints() == score)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The "S" suffix only makes the rank string parseable as a Card so its type can be read. A RUN
	 * score matches only when its card count equals the type difference plus one and it holds both
	 * end ranks, so a run of any other length never matches.
	 */
	private boolean scoresHaveRun(Score[] scores, String start, String end){
		if (scores != null){
			//calculate size of run
			int typeStart = new Card(start+"S").getType();
		    int typeEnd = new Card(end+"S").getType();
		    int sizeOfRun = (typeEnd - typeStart) + 1;
		    
		    // An end rank not above the start gives a size of 1 or less and returns false.
		    if (sizeOfRun > 1){
				for(int i=0;i<scores.length;i++){
					Score s = scores[i];
					if (s.getType() == ScoreType.RUN && s.getCardCount() == sizeOfRun){
						Card[] cards = s.getCards();
						if (hasCardType(cards, start) && hasCardType(cards, end))
							return true;
					}
				}
		    }
			
		}
		return false;
	}
	
	private boolean scoresHaveSet(Score[] scores, String type, int occurances){
		return scoresHaveSet(scores, new String[]{type}, occurances);
	}
	
	/**
	 * Counts, per rank, the SET scores that contain that rank and returns as soon as one rank
	 * reaches occurances; a score holding several listed ranks counts once for each. With
	 * occurances 0 it never returns true.
	 */
	private boolean scoresHaveSet(Score[] scores, String[] types, int occurances){
		int[] setsFound = new int[types.length];
		
		if (scores != null){
			for (int x=0;x<types.length;x++){
				int t = new Card(types[x]+"S").getType();
				
				for(int i=0;i<scores.length;i++){
					Score s = scores[i];
					if (s.getType() == ScoreType.SET && hasCardType(s.getCards(), t)){
						setsFound[x]++;
						
						if (setsFound[x] == occurances)
							return true;
					}
				}
			}
		}
		
		return false;
	}
	
	private boolean hasCardType(Card[] cards, String type){
		return hasCardType(cards, new String[]{type});
	}
	
	/**
	 * True when the cards contain any one of the named ranks; null cards or names give false.
	 */
	private boolean hasCardType(Card[] cards, String[] types){
		if (cards != null && types != null){
			for (int x=0;x<types.length;x++){
				int t = new Card(types[x]+"S").getType();
				
				if (hasCardType(cards, t))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * No null check here; the String[] overload checks the cards before calling it.
	 */
	private boolean hasCardType(Card[] cards, int type){
		for (int i=0;i<cards.length;i++){
			if (cards[i].getType() == type)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Compares getValue rather than getType; null cards give false.
	 */
	private boolean hasCardValue(Card[] cards, int value){
		if (cards != null){
			for (int i=0;i<cards.length;i++){
				if (cards[i].getValue() == value)
					return true;
			}
		}
		
		return false;
	}
}
