/*
 * Runs a background looper thread that takes numbered messages from the game and does achievement,
 * statistics and replay work off the calling thread. Each public method wraps its arguments in an
 * Object array and posts a Message whose what code (1 to 9) selects a branch in handleMessage,
 * which runs entirely under a process-wide lock. Achievements come from single scoring events
 * (code 1), end-of-game stats (code 2) or a fixed replay bonus (code 3); a non-empty result is
 * saved and uploaded, then reported to the UI handler as what 38. End-of-game stats are also
 * written to the db_stats SQLite database with retries and then posted through StatPoster. Replay
 * deck rows are stored and updated through CribbageApp or sent to a server. The thread must be
 * started and reach run before any message can be queued; init supplies the context every storage
 * branch needs.
 */
package com.norrato.cribbage.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CribbagePro.GameEventType;
import com.norrato.cribbage.CribbagePro.ScoreEventType;
import com.norrato.cribbage.CryptoUtil;
import com.norrato.cribbage.StatPoster;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Score;
import com.norrato.cribbage.model.Score.ScoreType;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.ReplayPostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Thread whose run() becomes a message loop; callers post work through the public methods and
 * never touch the database on their own thread.
 */
public class StatsThread extends Thread {

	/**
	 * Set by init or setBaseContext and read inside the handler; every branch that touches storage
	 * does nothing when it is null.
	 */
	private Context context;
	/**
	 * Receives a what 38 message holding the new achievements list and Boolean true; when null,
	 * achievements are still saved but nobody is told.
	 */
	private Handler mUiHandler;
    /**
     * Created inside run on this thread, so it stays null until the thread has started;
     * sendMessage and quit both check for that.
     */
    private Handler mChildHandler;
    /**
     * Static, so the lock is shared by every StatsThread in the process and their handled messages
     * never overlap.
     */
    private static final Lock dbLock = new ReentrantLock();

    /**
     * Queues code 2; the handler always saves the stat, builds achievements only when
     * achievementsEnabled is true, and always posts the stat through StatPoster afterwards.
     */
    public void checkEndOfGame( final Stat stat, final boolean achievementsEnabled ) {
    	log( "checkEndOfGame with achievementsEnabled: " + achievementsEnabled );
        sendMessage( 2, new Object[]{stat, Boolean.valueOf(achievementsEnabled)});
    }

    /**
     * Code 3 always yields achievement 901; the handler saves and uploads it but skips the UI
     * notification for this code.
     */
    public void checkEndOfGameReplayBonus(){
    	sendMessage( 3, null );
    }

    /**
     * Code 1; score and playerScore are autoboxed to Integer at indices 3 and 5, which is where
     * the handler unboxes them, so the order here must match. playerScore only appears in the log
     * line.
     */
    public void checkUserAutoPeg( final GameEventType gameEventType, final ScoreEventType scoreEventType, final OpponentType opponentType, final int score, final Score[] scores, final int playerScore ){
    	sendMessage( 1, new Object[]{gameEventType, scoreEventType, opponentType, score, scores, playerScore });
    }

	/**
	 * Code 5; ignored by the handler when no context has been set.
	 */
	public void clearGameReplayDB() {
    	sendMessage( 5, null );
    }

	/**
	 * Stores the context and UI handler used later by the handler; it can be called before or
	 * after start because the fields are only read while a message is handled.
	 */
	public void init(Context context, Handler handler) {
		this.context = context;
		this.mUiHandler = handler;
	}

	/**
	 * False when there is no context or no active network, and also when the active network
	 * reports it is not connected.
	 */
	protected boolean isNetworkConnected() {
		if( context == null ){
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return ni != null && ni.isConnected();
	}

	/**
	 * Stops the looper so run() returns and the thread ends; Looper.quit discards any messages
	 * still waiting, so queued stats or replay posts are lost.
	 */
	public void quit() {
	    if(  mChildHandler != null &&  mChildHandler.getLooper() != null ){
	    	mChildHandler.getLooper().quit();
	    }
	}

	@Override
	public void run() {
	    // Looper.prepare must come before the Handler is built, because the no-argument Handler
	    // constructor binds to the calling thread's looper.
	    Looper.prepare();
	    mChildHandler = new Handler() {
	        @Override
	        public void handleMessage(final Message msg) {
	        	// Held for the whole message, so database writes, achievement counting and uploads
	        	// for one event finish before the next message starts.
	        	dbLock.lock();
	            ArrayList<Achievement> achievements = null;
	            // Null for codes 3 and 5, which never read it; every other branch casts its
	            // entries by fixed index.
	            Object[] params = (Object[]) msg.obj;
	            switch( msg.what ){
		            // A single scoring event; the achievements found here fall through to the
		            // save-and-notify step below.
		            case 1: {
						achievements = getAutoPegAchievements( (GameEventType)params[0], (ScoreEventType)params[1], (OpponentType)params[2], ((Integer)params[3]).intValue(), (Score[])params[4], ((Integer)params[5]).intValue() );
		            	break;
		            }
		            // With achievements disabled the stat is still saved, but the result is
		            // discarded so achievements stays null and nothing is uploaded.
		            case 2: {
		            	final Stat  stat = (Stat) params[0];
						final boolean achievementsEnabled = ((Boolean)params[1]).booleanValue();
						if( achievementsEnabled ){
							achievements = getStatAchievements(stat, false);
						} else {
							getStatAchievements(stat, true);
						};
		            	break;
		            }
		            // Fixed bonus list of one achievement; unlike the other codes it has no
		            // context check here, but the save step below still needs one.
		            case 3: {
		            	achievements = new ArrayList<Achievement>(1);
		            	achievements.add( new Achievement(901));
		            	break;
		            }
		            // Stores a dealt deck string and its cut position for later replay.
		            case 4: {
		            	if( context != null ){
			            	final String deck = (String) params[0];
			            	final int cutPosition = ((Integer)params[1]).intValue();
			    			CribbageApp.saveDeckForReplay( context, deck, cutPosition );
		            	}
		            	break;
		            }
		            // Empties the replay store through CribbageApp.
		            case 5: {
		            	if( context != null ){
		            		CribbageApp.clearGameReplayDB( context );
		            	}
		            	break;
		            }
		            // Updates the cut position of the last replay deck, identified by id.
		            case 6: {
		            	if( context != null ){
			    			final int id = ((Integer)params[0]).intValue();
			    			final int cutPosition = ((Integer)params[1]).intValue();
							CribbageApp.setCutPositionForLastReplayDeck( context, id, cutPosition );
		            	}
		            	break;
		            }
		            // Codes 7 and 8 share the same three-Integer layout; 7 records the player's
		            // hand and peg totals, 8 the opponent's.
		            case 7: {
		            	if( context != null ){
			    			final int deckId = ((Integer)params[0]).intValue();
			    			final int handTot = ((Integer)params[1]).intValue();
			    			final int pegTot = ((Integer)params[2]).intValue();
							CribbageApp.setHandAndPegTotalForLastReplayDeck( context, deckId, handTot, pegTot );
		            	}
		            	break;
		            }
		            case 8: {
		            	if( context != null ){
			    			final int deckId = ((Integer)params[0]).intValue();
			    			final int handTot = ((Integer)params[1]).intValue();
			    			final int pegTot = ((Integer)params[2]).intValue();
							CribbageApp.setOppHandAndPegTotalForLastReplayDeck( context, deckId, handTot, pegTot );
		            	}
		            	break;
		            }
		            // Replay data is sent only when a network is connected; otherwise the message
		            // is dropped with no retry.
		            case 9: {
	                	if( context != null && isNetworkConnected() ){
	    	                try{
	    	                	final String deck = ((String)params[0]);
	    	                	// won arrives as 1.0 or 0.0, converted from the boolean in
	    	                	// sendGameReplayToServer.
	    	                	final Double won = ((Double)params[1]);
	    	                	final Double handScore = ((Double)params[2]);
	    	                	final Double pegScore = ((Double)params[3]);
	    	                	final Double oppHandScore = ((Double)params[4]);
	    	                	final Double dealtHandTypeValue = ((Double)params[5]);
				        	    final Double pegTypeValue = ((Double)params[6]);
				        	    final Double oppDealtHandTypeValue = ((Double)params[7]);
				        	    final Double oppPegTypeValue = ((Double)params[8]);
	    						// The deck goes to the constructor and the eight Double values go
	    						// to execute in this fixed order, which must match how
	    						// ReplayPostTask reads them.
	    						new ReplayPostTask( context, deck ).execute( won, handScore, pegScore, oppHandScore, dealtHandTypeValue, pegTypeValue, oppDealtHandTypeValue, oppPegTypeValue );
		                    } catch( Exception e ){
		                        e.printStackTrace();
		                    }
	                	}
		            	break;
		            }
	            }

		        // Shared by every code: codes 1, 2 and 3 can leave a non-empty list, and an empty
		        // or null list skips saving and notifying.
		        if( achievements != null && achievements.size() > 0 ){
			    	if( context != null ){
		        		AchievementStore.saveAndUploadAchievements( achievements, context );
		        		// Code 3 is saved and uploaded but not shown; every other code with
		        		// results notifies the UI.
		        		if( mUiHandler != null && msg.what != 3 ){
			        	    Message newMessage = new Message();
			        	    newMessage.what = 38;
			        	    newMessage.obj = new Object[]{ achievements, Boolean.valueOf(true) };
		    	       	 	mUiHandler.sendMessage(newMessage);
		        		}
			    	}
		        }

	            // Runs for every code 2 message, whether or not achievements were enabled, and
	            // after the stat has been written locally.
	            if( msg.what == 2 ){
                    try{
    					new StatPoster().execute( (Stat) params[0] );
	                 } catch( Exception e ){
	                     e.printStackTrace();
	                 }
	            }

	            // Releases the shared lock so the next message from any instance can run.
	            dbLock.unlock();
	        }
	    };

	    // Blocks, dispatching messages to mChildHandler, until quit() stops the looper.
	    Looper.loop();
	}

	/**
	 * Code 4; the cut position is boxed to match the handler's Integer cast.
	 */
	public void saveDeckForReplay( String deck, int cutPosition ){
		sendMessage( 4, new Object[]{deck, Integer.valueOf( cutPosition )});
	}

    /**
     * Every value is sent as a Double: won becomes 1 or 0, and the int scores are widened, so the
     * handler can cast all nine entries after the deck the same way.
     */
    public void sendGameReplayToServer( String deck, boolean won, int handScore, int pegScore, int oppHandScore, double dealtHandTypeValue, double pegTypeValue, double oppDealtHandTypeValue, double oppPegTypeValue ){
    	final double wonDouble = won ? 1 : 0;
    	sendMessage( 9, new Object[]{deck, Double.valueOf(wonDouble), Double.valueOf(handScore), Double.valueOf(pegScore), Double.valueOf(oppHandScore), Double.valueOf(dealtHandTypeValue), Double.valueOf(pegTypeValue), Double.valueOf(oppDealtHandTypeValue), Double.valueOf(oppPegTypeValue) });
    }

	/**
	 * Builds a fresh Message with the code and payload; when called before run() has created the
	 * handler, the message is dropped and only a log line records it.
	 */
	public void sendMessage( int what, Object obj ){
	    Message newMessage = new Message();
	    newMessage.what = what;
	    newMessage.obj = obj;
	    if( mChildHandler != null ){
	    	mChildHandler.sendMessage(newMessage);
	    } else {
	    	log( "++++ mChildHandler is NULL ++++" );
	    }
	}

	/**
	 * Replaces the context used by messages handled from now on.
	 */
	public void setBaseContext(Context newBase) {
		context = newBase;
	}

	/**
	 * Code 6; both values are boxed to Integer for the handler.
	 */
	public void setCutPositionForLastReplayDeck( final int id, final int cutPosition ){
		sendMessage( 6, new Object[]{Integer.valueOf( id ), Integer.valueOf( cutPosition )});
	}

	/**
	 * Code 7, the player's totals for the deck with this id.
	 */
	public void setHandAndPegTotalForLastReplayDeck( final int deckId, final int handTot, final int pegTot ){
		sendMessage( 7, new Object[]{Integer.valueOf( deckId ), Integer.valueOf( handTot ), Integer.valueOf( pegTot )});
	}

	/**
	 * Code 8, the same layout as code 7 but for the opponent's totals.
	 */
	public void setOppHandAndPegTotalForLastReplayDeck( final int deckId, final int handTot, final int pegTot ){
		sendMessage( 8, new Object[]{Integer.valueOf( deckId ), Integer.valueOf( handTot ), Integer.valueOf( pegTot )});
	}

	/**
	 * Saves a stat that is not upload-only, retrying while saveStat returns zero or less, which
	 * here means -1 when there is no context, hashing failed or the database write threw. Positive
	 * codes (1 success, 99 error) end the loop at once. If every attempt fails instantly,
	 * totalDelay after attempt k is about (k-1)*1232 ms, so attempts run at 0, 1232, ... 13552 ms:
	 * twelve in all before 13552 is not below 12500.
	 */
	private void saveStatWithRetry( final Stat stat ) {
		if( !stat.isUploadOnly() ){
			long totalDelay = 0;
			final long startMillis = System.currentTimeMillis();
			int statRC = 0;
			int loops = 0;
			// keep retrying for up to 12.5 seconds
			while( statRC <= 0 && totalDelay < 12500 ){
				if( loops > 0 ){
					try{
						// Sleeps only between attempts, never before the first; an interrupt is
						// logged and the loop simply goes on.
						Thread.sleep( 1232 );
					} catch( InterruptedException e ){
						e.printStackTrace();
					}
				}
				try{
					statRC = saveStat( stat );
				} catch( Exception e ){
					e.printStackTrace();
					// A positive code, so an exception thrown out of saveStat ends the retries
					// rather than repeating them.
					statRC = 199;
				}
				final long endDelayMillis = System.currentTimeMillis();
				totalDelay = endDelayMillis - startMillis;
				loops += 1;
			}
		}
	}

	/**
	 * Returns an empty list, never null, and an empty list when there is no context. Every tier
	 * picks one of three ids by opponent: COMPUTER_BRUTAL, COMPUTER_CHALLENGING, or any other
	 * type. For example a hand scoring 29 against COMPUTER_CHALLENGING adds 41.
	 * getAndIncrementAchievement is called for each match, so every qualifying event counts again.
	 */
	private ArrayList<Achievement> getAutoPegAchievements(final GameEventType gameEventType, final ScoreEventType scoreEventType, final OpponentType opponentType, final int score, final Score[] scores, final int playerScore) {
		ArrayList<Achievement> localAchievements = new ArrayList<Achievement>();

		if( context == null ){
			return localAchievements;
		}

		log( "processUserAutoPeg(GameEventType:" + gameEventType + ", ScoreEventType:" + scoreEventType + ", OpponentType:" + opponentType + " score:" + score + ", Score[]:" + Arrays.deepToString(scores) + ", playerScore:" + playerScore);
		// The score tiers are an else-if chain, so only the first match among 29, 28, 24 or more,
		// 17 or more, and 13 or 11 with a run applies; the set and flush checks after it are
		// independent, so one hand can add up to three achievements.
		if( scoreEventType == ScoreEventType.HAND ){
			if( score == 29 ){
				if( opponentType == OpponentType.COMPUTER_BRUTAL ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(42, context) );
				} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(41, context) );
				} else {
					localAchievements.add( AchievementStore.getAndIncrementAchievement(40, context) );
				}
			} else if( score == 28 ){
				if( opponentType == OpponentType.COMPUTER_BRUTAL ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(39, context) );
				} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(38, context) );
				} else {
					localAchievements.add( AchievementStore.getAndIncrementAchievement(37, context) );
				}
			} else if (score >= 24) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(36, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(35, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(34, context));
                }
            } else if( score >= 17 ){
    			if( opponentType == OpponentType.COMPUTER_BRUTAL ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(33, context) );
    			} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(32, context) );
    			} else {
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(31, context) );
    			}
    		} else if( (score == 13 || score == 11) &&
    				hasRunBetweenRanks( scores, "6", "8" ) ){
    			// run of 6, 7, 8
    			if( hasSetOfRankCount(scores, "A", 1) ){
        			// The ace check comes first, so when scores hold sets with both an ace and a
        			// two, only the ace tier (43 to 45) is added; the two tier is 46 to 48.
        			if( opponentType == OpponentType.COMPUTER_BRUTAL ){
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(45, context) );
        			} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(44, context) );
        			} else {
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(43, context) );
        			}
    			} else if( hasSetOfRankCount(scores, "2", 1) ){
    				if( opponentType == OpponentType.COMPUTER_BRUTAL ){
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(48, context) );
        			} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(47, context) );
        			} else {
        				localAchievements.add( AchievementStore.getAndIncrementAchievement(46, context) );
        			}
    			}
            }
            // True when any one of the thirteen ranks shows up in at least four SET scores; this
            // and the flush check run for every HAND event, whatever the score.
            if( hasSetsOfRanks( scores, new String[]{"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"}, 4 ) ){
    			if( opponentType == OpponentType.COMPUTER_BRUTAL ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(54, context) );
    			} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(53, context) );
    			} else {
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(52, context) );
    			}
        	}
        	// Any FLUSH score counts, whatever its points.
        	if( hasScoreType( scores, ScoreType.FLUSH ) ){
    			if( opponentType == OpponentType.COMPUTER_BRUTAL ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(60, context) );
    			} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(59, context) );
    			} else {
    				localAchievements.add( AchievementStore.getAndIncrementAchievement(58, context) );
    			}
        	}
		} else if( scoreEventType == ScoreEventType.CRIB ){
			// Crib scores of 20 or more give 55 to 57, and an empty crib gives 49 to 51; scores
			// from 1 to 19 add nothing.
			if( score >= 20 ) {
				if( opponentType == OpponentType.COMPUTER_BRUTAL ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(57, context) );
				} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(56, context) );
				} else {
					localAchievements.add( AchievementStore.getAndIncrementAchievement(55, context) );
				}
			} else if( score == 0 ){
				// Nothing in the crib
				if( opponentType == OpponentType.COMPUTER_BRUTAL ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(51, context) );
				} else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
					localAchievements.add( AchievementStore.getAndIncrementAchievement(50, context) );
				} else {
					localAchievements.add( AchievementStore.getAndIncrementAchievement(49, context) );
				}
			}
		} else if( scoreEventType == ScoreEventType.PLAY_PEG && gameEventType != GameEventType.MANUAL_PEG ){
            // Skipped for MANUAL_PEG events. Run scores are checked for exactly 7, 6, 5 and then 4
            // points, then a SET of exactly 12 points, then any score of 7 or more; only the first
            // match adds an achievement. For example a 5-point run worth 5 against a standard
            // opponent adds 67 even if the total score is 7 or more.
            if (hasScoreTypeWithPoints(scores, ScoreType.RUN, 7)) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(75, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(74, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(73, context));
                }
            } else if (hasScoreTypeWithPoints(scores, ScoreType.RUN, 6)) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(72, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(71, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(70, context));
                }
            } else if (hasScoreTypeWithPoints(scores, ScoreType.RUN, 5)) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(69, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(68, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(67, context));
                }
            } else if (hasScoreTypeWithPoints(scores, ScoreType.RUN, 4)) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(66, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(65, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(64, context));
                }
            } else if (hasScoreTypeWithPoints(scores, ScoreType.SET, 12)) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(78, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(77, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(76, context));
                }
            } else if (score >= 7) {
                if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(63, context));
                } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(62, context));
                } else {
                    localAchievements.add(AchievementStore.getAndIncrementAchievement(61, context));
                }
            }
		}
		return localAchievements;
	}

	/**
	 * Saves the stat first, so it is stored even when achievements are skipped or there is no
	 * context; in those cases it returns null, which the handler's null check covers.
	 */
	private ArrayList<Achievement> getStatAchievements(final Stat stat, final boolean skipAchievements) {
		saveStatWithRetry(stat);

		if( skipAchievements || context == null ){
			return null; //<< skip achievement generation
		}

		ArrayList<Achievement> localAchievements = new ArrayList<Achievement>();

        // Ids again follow the brutal, challenging, other pattern, and HUMAN games leave the list
        // empty.
        final CribbageApp mMgr = (CribbageApp) context.getApplicationContext();
        final OpponentType opponentType = stat.getOpponentType();
        // save achievements for Computer stats only
        if( opponentType != OpponentType.HUMAN ){
            // Streak and game-count figures come from CribbageApp for this opponent type, not from
            // the stat itself.
            final int[] saveStat = mMgr.getCurrentStatIntArray(opponentType);
            // 0 is game count ----------
            final int gameCount = saveStat[0];
            // 1 is winLoss ----------
            final int winLoss = saveStat[1];

            // A win adds the double-skunk or the single-skunk achievement (not both), always the
            // plain win achievement, and at most one streak tier. For example a COMPUTER_BRUTAL
            // skunk win with winLoss 3 adds 6, 3 and 24.
            if( stat.isWin() ){
                if (stat.isXskunk() ) {
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(9, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(8, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(7, context) );
                    }
                } else if (stat.isSkunk()) {
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(6, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(5, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(4, context) );
                    }
                }
                if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                    localAchievements.add( AchievementStore.getAndIncrementAchievement(3, context) );
                } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                    localAchievements.add( AchievementStore.getAndIncrementAchievement(2, context) );
                } else {
                    localAchievements.add( AchievementStore.getAndIncrementAchievement(1, context) );
                }
                // 5 wins in a row ----------
                if( winLoss >= 5 ){
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(30, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(29, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(28, context) );
                    }
                } else if( winLoss >= 4 ){
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(27, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(26, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(25, context) );
                    }
                } else if( winLoss >= 3 ){
                    if (opponentType == OpponentType.COMPUTER_BRUTAL) {
                        localAchievements.add(AchievementStore.getAndIncrementAchievement(24, context));
                    } else if (opponentType == OpponentType.COMPUTER_CHALLENGING) {
                        localAchievements.add(AchievementStore.getAndIncrementAchievement(23, context));
                    } else {
                        localAchievements.add(AchievementStore.getAndIncrementAchievement(22, context));
                    }
                } else if( winLoss >= 2 ){
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(21, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(20, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(19, context) );
                    }
                }
            } else {
            	// A loss adds an achievement only when the player's own score was exactly 120.
            	if( stat.getScore() == 120 ){
            		// Lost the game with 120 points
                    if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(81, context) );
                    } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(80, context) );
                    } else {
                        localAchievements.add( AchievementStore.getAndIncrementAchievement(79, context) );
                    }
            	}
            }
            // 2000 game count  ----------
            if( gameCount >= 2000 ){
                if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                    if( !AchievementStore.hasAchievement( 18, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(18, context) );
                } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                    if( !AchievementStore.hasAchievement( 17, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(17, context) );
                } else {
                    if( !AchievementStore.hasAchievement( 16, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(16, context) );
                }
            }
            // 1000 game count  ----------
            if( gameCount >= 1000 ){
                if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                    if( !AchievementStore.hasAchievement( 15, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(15, context) );
                } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                    if( !AchievementStore.hasAchievement( 14, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(14, context) );
                } else {
                    if( !AchievementStore.hasAchievement( 13, context ) )
                    	localAchievements.add( AchievementStore.getAndIncrementAchievement(13, context) );
                }
            }
            // 100 game count  ----------
          if( gameCount >= 100 ){
              if( opponentType == OpponentType.COMPUTER_BRUTAL ){
                  if( !AchievementStore.hasAchievement( 12, context ) )
                  	localAchievements.add( AchievementStore.getAndIncrementAchievement(12, context) );
              } else if( opponentType == OpponentType.COMPUTER_CHALLENGING ){
                  if( !AchievementStore.hasAchievement( 11, context ) )
                  	localAchievements.add( AchievementStore.getAndIncrementAchievement(11, context) );
              } else {
                  if( !AchievementStore.hasAchievement( 10, context ) )
                  	localAchievements.add( AchievementStore.getAndIncrementAchievement(10, context) );
              }
          }
        }
        return localAchievements;
    }

    /**
     * Returns -1 when there is no context, when hashing fails, or when the insert block throws; 1
     * when the row, totals, streak and high marks were all written; 99 when the later updates
     * throw.
     */
    private int saveStat(Stat stat) {
    	int rc = -1;
    	SQLiteDatabase mNewDB = null;
    	if( context == null ){
    		return rc;
    	}
        try {
        	try {
	        	// A fresh GUID with its dashes removed is stored with the row, and its SHA-1 hash,
	        	// salted with the hex form of CribbageApp.keyBytes, goes in the hg column.
	        	String guid = UUID.randomUUID().toString();
	        	guid = guid.replace("-", "");
	        	String hash;
	        	int hashRC;
	        	try {
	        		String hashGenerator = guid + CryptoUtil.toHex(CribbageApp.keyBytes, true);
	        		hash = CryptoUtil.generateSHA1( hashGenerator, true );
	        		hashRC = 0;
	        	} catch( Exception e ){
	        		e.printStackTrace();
	        		hash = null;
	        		hashRC = -1;
	        	}
	        	// With no hash the database is never opened, rc becomes -1 and the update block
	        	// below is skipped.
	        	if( hash != null ){
	                mNewDB = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
	        		ContentValues values = new ContentValues();
	        	 	values.put("uploaded", stat.isUploaded() ? 1 : 0 );
	            	values.put("opponentId", stat.getOpponentId() );
	            	values.put("opponentType", stat.getOpponentType().ordinal() );
	            	values.put("opponentScore", stat.getOpponentScore() );
	            	values.put("score", stat.getScore() );
	            	values.put("twentyeight", stat.getTwentyEight() );
	            	values.put("twentynine", stat.getTwentyNine() );
	            	values.put("highPeg", stat.getHighPeg() );
	            	values.put("highHand", stat.getHighHand() );
	            	values.put("won", stat.getWon() );
	            	values.put("skunk", stat.getSkunk() );
	            	values.put("xskunk", stat.getXskunk() );
	            	values.put("skunked", stat.getSkunked() );
	            	values.put("xskunked", stat.getXskunked() );
	            	values.put("GUID", guid );
	            	values.put("hg", hash );
	            	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            	String value = dateFormat.format( stat.getDt() );
	            	values.put("dt", value );
	            	// The insert and the running-total update share a transaction, so both land or
	            	// neither does.
	            	mNewDB.beginTransaction();
	            	try {
		            	mNewDB.insert("stats", null, values );
		            	// Adds this game's counts to the running totals in the stats_local row for
		            	// this opponent type; losses grows by 1 only when the stat is not a win,
		            	// and wins grows by getWon().
		            	String query = "UPDATE stats_local" +
		            			" SET totalPlayed = totalPlayed + 1" +
		            			", wins = wins + " + ( stat.getWon() ) +
		            			", losses = losses + " + ( stat.isWin()? "0" : "1" ) +
		            			", twentyeight = twentyeight + " + ( stat.getTwentyEight() ) +
		            			", twentynine = twentynine + " + ( stat.getTwentyNine() ) +
		            			", skunk = skunk + " + ( stat.getSkunk() ) +
		            			", xskunk = xskunk + " + ( stat.getXskunk() ) +
		            			", skunked = skunked + " + ( stat.getSkunked() ) +
		            			", xskunked = xskunked + " + ( stat.getXskunked() ) +
		            			", dt = '" + dateFormat.format( stat.getDt() )+ "'" +
		                		" WHERE opponentType = " + stat.getOpponentType().ordinal() + ";";
		                mNewDB.execSQL( query );
		                mNewDB.setTransactionSuccessful();
	            	} finally {
	            		mNewDB.endTransaction();
	            	}
	        	}
	        	// rc can be 0 only when hashing worked and the transaction block did not throw,
	        	// since an exception skips this line and leaves rc at -1.
	        	rc = hashRC;
        	} catch( Exception e ){
        		e.printStackTrace();
        	}
            // These updates run outside the transaction. Streaks are positive for wins and
            // negative for losses: a streak running the other way is first reset to 0, then moved
            // by one. For example -3 then a win gives 0 then 1; 2 then a win gives 3; 4 then a
            // loss gives 0 then -1.
            if( rc == 0 ){
                String query1 = "UPDATE stats_local" +
                		" SET  winLossStreak = 0" +
                		" WHERE winLossStreak " + ( stat.isWin()? "<" : ">" ) + " 0" +
                		" AND opponentType = " + stat.getOpponentType().ordinal() + ";";
                mNewDB.execSQL( query1 );
                String query2 = "UPDATE stats_local" +
                		" SET  winLossStreak = winLossStreak " + ( stat.isWin()? "+ 1" : "- 1" ) +
                		" WHERE opponentType = " + stat.getOpponentType().ordinal() + ";";
                mNewDB.execSQL( query2 );
                // High hand and high peg are only ever raised, never lowered, by the WHERE
                // comparison.
                String query3 = "UPDATE stats_local" +
                		" SET  highHand = " + stat.getHighHand() +
                		" WHERE highHand < " + stat.getHighHand() +
                		" AND opponentType = " + stat.getOpponentType().ordinal() + ";";
                mNewDB.execSQL( query3 );
                String query4 = "UPDATE stats_local" +
                		" SET  highPeg = " + stat.getHighPeg() +
                		" WHERE highPeg < " + stat.getHighPeg() +
                		" AND opponentType = " + stat.getOpponentType().ordinal() + ";";
                mNewDB.execSQL( query4 );
                // 1 is the only success code, and it stops saveStatWithRetry.
                rc = 1;
            } else  {
            	log( "Failed to save a stat:" + rc );
            }
        } catch( Exception e ){
            e.printStackTrace();
            // Any failure in the later updates gives 99, which also stops retrying, so the streak
            // and high-mark updates are not repeated.
            rc = 99;
        } finally {
        	try{
        		// The database is closed on every path where it was opened, and errors from
        		// closing are ignored.
        		if( mNewDB != null ){
        			mNewDB.close();
        		}
        	} catch( Exception e1 ){
        	}
        }
        return rc;
    }
	private void log(String msg) {
		Log.d("CribbagePro_GECT", msg);
	}

	/**
	 * False for a null array; true as soon as any score has the given type.
	 */
	private boolean hasScoreType( final Score[] scores, final ScoreType type ){
    	boolean isFound = false;
    	if( scores != null ){
	    	int size = scores.length;
	    	for( int i=0; i<size; i++ ){
	    		if( scores[i].getType() == type ){
	    			isFound = true;
	    			break;
	    		}
	    	}
    	}
    	return isFound;
    }

    /**
     * Needs both the type and exactly these points on the same score; false for a null array.
     */
    private boolean hasScoreTypeWithPoints(final Score[] scores, final ScoreType type, final int points) {
        boolean isFound = false;
        if( scores != null ){
            int size = scores.length;
            for( int i=0; i<size; i++ ){
                if( scores[i].getType() == type && scores[i].getPoints() == points ){
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

	/**
	 * The run length wanted is the difference between the two ranks' Card.getType values plus one,
	 * built from each rank with an "S" suffix. A RUN score qualifies only if its card count equals
	 * that length and its cards hold both end ranks. When the length is 1 or less, it returns
	 * false.
	 */
	private boolean hasRunBetweenRanks( Score[] scores, final String rank1, final String rank2 ) {
		boolean isFound = false;
		if( scores != null ){
			int cardType1 = (new Card(rank1 + "S")).getType();
			int cardType2 = (new Card(rank2 + "S")).getType();
			int cardCount = cardType2 - cardType1 + 1;
			if( cardCount > 1 ){
		    	int size = scores.length;
		    	for( int i=0; i<size; i++ ){
		    		Score score = scores[i];
		    		if( score.getType() == ScoreType.RUN &&
		    				score.getCardCount() == cardCount ){
		    			Card[] cards = score.getCards();
		    			if( containsRank( cards, rank1 ) &&
		    					containsRank( cards, rank2 ) ){
		        			isFound = true;
			    			break;
		    			}
		    		}
		    	}
			}
		}
		return isFound;
	}

	/**
	 * A one-rank call to hasSetsOfRanks: true when that rank appears in at least times SET scores.
	 */
	private boolean hasSetOfRankCount( final Score[] scores, final String rank, final int times ){
    	return hasSetsOfRanks(scores, new String[]{rank}, times);
    }

	/**
	 * Counts, per rank, how many SET scores contain a card of that rank, and returns true once any
	 * single rank reaches times. The break only leaves the inner loop; the outer loop keeps going
	 * but cannot turn the result back to false. Null scores or an empty ranks array give false.
	 */
	private boolean hasSetsOfRanks( final Score[] scores, final String[] ranks, final int times ){
		final int rankCount = ranks.length;
		int[] setOfCounts = new int[rankCount];
		boolean isFound = false;
    	if( scores != null ){
    		for( int i = 0; i < rankCount; i++ ){
    			final String rank = ranks[i];
    			final int cardType = (new Card(rank + "S")).getType();
		    	int size = scores.length;
		    	for( int j=0; j<size; j++ ){
		    		Score score = scores[j];
		    		if( score.getType() == ScoreType.SET ){
		    			Card[] cards = score.getCards();
				    	if( containsType( cards, cardType ) ){
				    		setOfCounts[i] = setOfCounts[i] + 1;
				    		if( setOfCounts[i] == times ){
				    			isFound = true;
				    			break;
				    		}
				    	}
		    		}
		    	}
    		}
    	}
    	return isFound;
    }

    /**
     * A one-rank call to containsAnyRank.
     */
    private boolean containsRank( final Card[] cards, final String rank ){
    	return containsAnyRank( cards, new String[]{rank} );
    }

    /**
     * Turns each rank into a Card with an "S" suffix and compares types, so suit plays no part;
     * false when either array is null.
     */
    private boolean containsAnyRank( final Card[] cards, final String[] ranks ){
    	boolean isFound = false;
    	if( cards != null &&
    			ranks != null ){
	    	int size = ranks.length;
	    	for( int i=0; i<size; i++ ){
	    		Card card = new Card( ranks[i] + "S" );
	    		if( containsType( cards, card.getType() ) ){
	    			isFound = true;
	    			break;
	    		}
	    	}
    	}
    	return isFound;
    }

    /**
     * Compares by Card.getType only; cards must be non-null here, since there is no null check
     * before reading its length.
     */
    private boolean containsType( final Card[] cards, final int type ){
    	boolean isFound = false;
		int size = cards.length;
    	for( int j=0; j<size; j++ ){
    		if( cards[j].getType() == type ){
    			isFound = true;
    			break;
    		}
    	}
    	return isFound;
    }
}
