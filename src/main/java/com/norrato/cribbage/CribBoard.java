/*
 * Keeps both players' cribbage scores and turns each score into the pixel spot of a peg on a board
 * image, along with the spot the peg held before the last move. Scores are capped at 121. Each
 * score maps through one of three coordinate tables: standard, XL portrait or XL landscape, chosen
 * by USE_XL and landscape. A peg call stores the old score, updates the score, decodes the new
 * spot, moves the current peg to the last peg and shows the score in that side's TextView.
 * recalcPegPositions rebuilds all four pegs from the stored scores; reset returns everything to
 * home.
 */
package com.norrato.cribbage;

import android.graphics.Point;
import android.widget.TextView;

public class CribBoard {
	// local stuff
	public static final int YOUR_HOME_Y = 25;
	public static final int YOUR_HOME_X = 22;
	public static final int MY_HOME_Y = 37;
	public static final int MY_HOME_X = 22;
	/**
	 * Set once in the constructor and has no setter, so the table family stays fixed for the
	 * board's lifetime.
	 */
	private boolean USE_XL = false;
	
	/**
	 * Read only when USE_XL is true; the standard layout has a single table for both orientations.
	 */
	private boolean landscape = false;
	private TextView myScoreText;
	private TextView yourScoreText;
	// end local stuff
	
	private int MyScore;
	private int YourScore;
	/**
	 * The previous scores hold each side's score from before its last peg call, so
	 * recalcPegPositions can rebuild the last-peg spots.
	 */
	private int MyPrevScore;
	private int YourPrevScore;
	/**
	 * After the first peg call, each last-peg field holds the Point object the current peg held
	 * before that call.
	 */
	private Point MyPeg;
	private Point MyLastPeg;
	private Point YourPeg;
	private Point YourLastPeg;
	
	/**
	 * The autopeg methods call setText with no null check, unlike reset, so both views must be
	 * non-null before any peg call.
	 */
	public CribBoard(TextView myScoreText,TextView yourScoreText, boolean USE_XL) {
		this.myScoreText = myScoreText;
		this.yourScoreText = yourScoreText;
		MyScore = YourScore = MyPrevScore = YourPrevScore = 0;
		this.USE_XL = USE_XL;
		if (USE_XL) {
			MyPeg = new Point(0,0);
			MyLastPeg = new Point(0,0);
			YourPeg = new Point(0,0);
			YourLastPeg = new Point(0,0);
		} else {
			MyPeg = new Point(MY_HOME_X,MY_HOME_Y);
			MyLastPeg = new Point(MY_HOME_X,MY_HOME_Y);
			YourPeg = new Point(YOUR_HOME_X,YOUR_HOME_Y);
			YourLastPeg = new Point(YOUR_HOME_X,YOUR_HOME_Y);
		}
	}
	/**
	 * Adds increment to the current score.
	 */
	public void userAutoPeg(int increment) {
		userAutoPeg(increment, false);
	}
	/**
	 * With restore true, increment becomes the new score outright instead of being added. At 121
	 * the call does nothing, so the score, previous score and pegs all stay put. Example: score
	 * 118 plus 6 gives 124, clamped to 121, with YourPrevScore set to 118.
	 */
	public void userAutoPeg(int increment, boolean restore) {
		if (YourScore != 121) {
			YourPrevScore = YourScore;
			if (restore == false) {
				YourScore = YourScore + increment;
			} else {
				YourScore = increment;
			}
			if (YourScore > 121) {
				YourScore = 121;
			}
			Point peg;
			if (USE_XL) {
				if (landscape) {
					peg = decodeUserScoreXL_land(YourScore);
				} else {
					peg = decodeUserScoreXL(YourScore);
				}
				
			} else {
				peg = decodeUserScore(YourScore);
			}
			// The old peg must move to the last peg before the new one is stored, or both fields
			// would end up holding the new spot.
			YourLastPeg = YourPeg;
			YourPeg = peg;
			yourScoreText.setText(Integer.toString(YourScore));
		}
	}
	
	// which track of the board the score is on (0 is home)
	private int whichPegTrack(int score) {
		// Track bands: 1 to 35 is track 1, 36 to 45 is track 2, 46 to 80 is track 3, 81 to 85 is
		// track 4 and 86 or more is track 5. Zero or negative scores go home. Example: 40 falls in
		// track 2.
		int retVal = 0;
				
				// zero score just return
				if (score <= 0) {
					retVal = 0;
				} else if (score <= 35) {
					retVal = 1; 
				} else if (score <= 45) {
					retVal = 2;
				} else if (score <= 80) {
					retVal = 3;
				} else if (score <= 85) {
					retVal = 4;
				} else {
					retVal = 5;
				}
		return retVal;
	}
	/**
	 * Standard-layout spot for the opponent's peg, with 10 pixels per hole. Track 1 runs right
	 * from x 34, track 2 goes down a column, track 3 runs back left, track 4 climbs the left end
	 * and track 5 runs right again.
	 */
	public Point decodeUserScore(int score) {
		int x = 0;
		int y = 0;
		
		switch (whichPegTrack(score)) {
			case 0:
				x = YOUR_HOME_X;
				y = YOUR_HOME_Y;
				break;
			case 1: 
				// Example: score 1 gives x 34 and score 35 gives x 374.
				x = 34 + ((score-1) * 10);
				y = 24;
				break;
			case 2:
				// Holes 36, 37, 38, 43, 44 and 45 have fixed spots. Example for the middle holes:
				// 40 gives y 24 + 4*10 = 64.
				switch (score) {
					case 36:
						x = 390;
						y = 24;
						break;
					case 45:
						x = 390;
						y = 114;
						break;
					case 37:
						x = 404;
						y = 28;
						break;
					case 38:
						x = 404;
						y = 42;
						break;
					case 43:
						x = 404;
						y = 98;
						break;
					case 44:
						x = 404;
						y = 110;
						break;
					default:
						x = 404;
						y = 24 + ((score - 36) * 10);
						break;
				}
				break;
			case 3:
				// Example: 46 gives x 374 and 80 gives x 34, so this track mirrors track 1.
				x = 374 - ((score - 46) * 10);
				y = 114;
				break;
			case 4:
				// Track 4 holds exactly 81 to 85, and each of them has its own case, so x and y
				// are always set here.
				switch (score) {
					case 81:
						x = YOUR_HOME_X;
						y = 114;
						break;
					case 82:
						x = -1;
						y = 111;
						break;
					case 83:
						x = -1;
						y = 89;
						break;
					case 84:
						x = -1;
						y = 68;
						break;
					case 85:
						x = YOUR_HOME_X;
						y = 64;
						break;
				}
				break;
			default:
				// Example: 86 gives x 34, and 121 gives x 384 with y moved to 70.
				x = 34 + ((score - 86) * 10);
				y = 65;
				if (score >= 121) {
					y = 70;
				}
				break;
		}
		return new Point(x,y);
	}
	/**
	 * XL portrait spot for the opponent's peg, with 16 pixels per hole. Home is (0,0). Example: 35
	 * gives x 19 + 34*16 = 563.
	 */
	public Point decodeUserScoreXL(int score) {
		int x = 0;
		int y = 0;
		
		switch (whichPegTrack(score)) {
			case 0:
				x = 0;
				y = 0;
				break;
			case 1: 
				x = 19 + ((score-1) * 16);
				y = 0;
				break;
			case 2:
				switch (score) {
					case 36:
						x = 586;
						y = 0;
						break;
					case 45:
						x = 590;
						y = 164;
						break;
					case 37:
						x = 611;
						y = 25;
						break;
					case 38:
						x = 611;
						y = 46;
						break;
					case 43:
						x = 610;
						y = 137;
						break;
					case 44:
						x = 610;
						y = 156;
						break;
					default:
						x = 610;
						// Covers 39 to 42. Example: 39 gives y 52 + 16 = 68.
						y = 52 + ((score - 38) * 16);
						break;
				}
				break;
			case 3:
				// Example: 46 gives x 563 and 80 gives x 19.
				x = 563 - ((score - 46) * 16);
				y = 164;
				break;
			case 4:
				switch (score) {
					case 81:
						x = -2;
						y = 164;
						break;
					case 82:
						x = -23;
						y = 158;
						break;
					case 83:
						x = -23;
						y = 122;
						break;
					case 84:
						x = -23;
						y = 89;
						break;
					case 85:
						x = -4;
						y = 84;
						break;
				}
				break;
			default:
				// Example: 121 gives x 18 + 35*16 = 578, with y 92.
				x = 18 + ((score - 86) * 16);
				y = 84;
				if (score >= 121) {
					y = 92;
				}
				break;
		}
		return new Point(x,y);
	}
	/**
	 * XL landscape version of the opponent table, with the same 16-pixel steps but a board that is
	 * shorter vertically.
	 */
	public Point decodeUserScoreXL_land(int score) {
		int x = 0;
		int y = 0;
		
		switch (whichPegTrack(score)) {
			case 0:
				x = 0;
				y = 0;
				break;
			case 1: 
				x = 19 + ((score-1) * 16);
				y = 0;
				break;
			case 2:
				switch (score) {
					case 36:
						x = 590;
						y = 0;
						break;
					case 45:
						x = 590;
						y = 143;
						break;
					case 37:
						x = 614;
						y = 2;
						break;
					case 38:
						x = 614;
						y = 27;
						break;
					case 43:
						x = 614;
						y = 115;
						break;
					case 44:
						x = 614;
						y = 134;
						break;
					default:
						x = 614;
						// Covers 39 to 42. Example: 39 gives y 30 + 16 = 46.
						y = 30 + ((score - 38) * 16);
						break;
				}
				break;
			case 3:
				x = 565 - ((score - 46) * 16);
				y = 143;
				break;
			case 4:
				switch (score) {
					case 81:
						x = 0;
						y = 143;
						break;
					case 82:
						x = -23;
						y = 136;
						break;
					case 83:
						x = -23;
						y = 100;
						break;
					case 84:
						x = -23;
						y = 67;
						break;
					case 85:
						x = 0;
						y = 62;
						break;
				}
				break;
			default:
				x = 19 + ((score - 86) * 16);
				y = 62;
				if (score >= 121) {
					y = 70;
				}
				break;
		}
		return new Point(x,y);
	}
	/**
	 * Standard-layout spot for this side's peg. In track 2 only holes 36 and 45 are fixed; the
	 * rest follow the formula.
	 */
	public Point decodeMyScore(int score) {
		int x = 0;
		int y = 0;
		switch (whichPegTrack(score)) {
			case 0:
				x = MY_HOME_X;
				y = MY_HOME_Y;
				break;
			case 1: 
				x = 34 + ((score-1) * 10);
				y = 34;
				break;
			case 2:
				switch (score) {
					case 36:
						x = 384;
						y = 34;
						break;
					case 45:
						x = 384;
						y = 105;
						break;
					default:
						x = 394;
						// Covers 37 to 44. Example: 37 gives y 35 and 44 gives y 105, the same row
						// as hole 45.
						y = 25 + ((score - 36) * 10);
						break;
				}
				break;
			case 3:
				x = 374 - ((score - 46) * 10);
				y = 105;
				break;
			case 4:
				switch (score) {
					case 81:
						x = 24;
						y = 105;
						break;
					case 82:
						x = 16;
						y = 100;
						break;
					case 83:
						x = 16;
						y = 90;
						break;
					case 84:
						x = 16;
						y = 80;
						break;
					case 85:
						x = 24;
						y = 75;
						break;
				}
				break;
			default:
				x = 34 + ((score - 86) * 10);
				y = 75;
				if (score >= 121) {
					y = 70;
				}
				break;
		}
		return new Point(x,y);
	}
	/**
	 * XL portrait spot for this side's peg. Home is (0,0).
	 */
	public Point decodeMyScoreXL(int score) {
		int x = 0;
		int y = 0;
		switch (whichPegTrack(score)) {
			case 0:
				x = 0;
				y = 0;
				break;
			case 1: 
				y = 0;
				x = 19 + ((score-1) * 16);
				break;
			case 2:
				switch (score) {
					case 36:
						x = 579;
						y = 0;
						break;
					case 45:
						x = 579;
						y = 132;
						break;
					default:
						x = 595;
						// Example: 37 gives y 20 and 44 gives y 20 + 7*16 = 132, the same as hole
						// 45.
						y = 20 + ((score - 37) * 16);
						break;
				}
				break;
			case 3:
				x = 564 - ((score - 46) * 16);
				y = 132;
				break;
			case 4:
				switch (score) {
					case 81:
						x = 3;
						y = 132;
						break;
					case 82:
						x = -8;
						y = 122;
						break;
					case 83:
						x = -8;
						y = 106;
						break;
					case 84:
						x = -8;
						y = 90;
						break;
					case 85:
						x = 2;
						y = 84;
						break;
				}
				break;
			default:
				x = 18 + ((score - 86) * 16);
				y = 84;
				if (score >= 121) {
					y = 78;
				}
				break;
		}
		return new Point(x,y);
	}
	/**
	 * XL landscape spot for this side's peg.
	 */
	public Point decodeMyScoreXL_land(int score) {
		int x = 0;
		int y = 0;
		switch (whichPegTrack(score)) {
			case 0:
				x = 0;
				y = 0;
				break;
				
			case 1: 
				y = 0;
				x = 19 + ((score-1) * 16);
				break;
			case 2:
				switch (score) {
					case 36:
						x = 583;
						y = 0;
						break;
					case 45:
						x = 581;
						y = 110;
						break;
					default:
						x = 597;
						// Example: 37 gives y 0, the top row, and 44 gives y 112.
						y = ((score - 37) * 16);
						break;
				}
				break;
			case 3:
				x = 565 - ((score - 46) * 16);
				y = 110;
				break;
			case 4:
				switch (score) {
					case 81:
						x = 3;
						y = 110;
						break;
					case 82:
						x = -13;
						y = 99;
						break;
					case 83:
						x = -13;
						y = 83;
						break;
					case 84:
						x = -13;
						y = 67;
						break;
					case 85:
						x = 4;
						y = 64;
						break;
				}
				break;
			default:
				x = 19 + ((score - 86) * 16);
				y = 64;
				if (score >= 121) {
					y = 54;
				}
				break;
		}
		return new Point(x,y);
	}
	
	public void myAutoPeg(int increment) {
		myAutoPeg(increment, false);
	}
	/**
	 * Same rules as userAutoPeg, but for this side's score, pegs and myScoreText.
	 */
	public void myAutoPeg(int increment, boolean restore) {
		if (MyScore != 121) {
			MyPrevScore = MyScore;
			if (restore == false) {
				MyScore = MyScore + increment;
			} else {
				MyScore = increment;
			}
			if (MyScore > 121) {
				MyScore = 121;
			}
			Point peg;
			if (USE_XL) {
				if (landscape) {
					peg = decodeMyScoreXL_land(MyScore);
				} else {
					peg = decodeMyScoreXL(MyScore);
				}
			} else {
				peg = decodeMyScore(MyScore);
			}
			MyLastPeg = MyPeg;
			MyPeg = peg;
			myScoreText.setText(Integer.toString(MyScore));
		}
	}
	// recompute all peg positions from the current and previous scores
	public void recalcPegPositions() {
		// Uses the current landscape flag, so call this after setLandscape, which only stores the
		// flag. A previous score of 0 decodes to home.
		if (USE_XL) {
			if (landscape) {
				MyPeg = decodeMyScoreXL_land(MyScore);
				MyLastPeg = decodeMyScoreXL_land(MyPrevScore);
				YourPeg = decodeUserScoreXL_land(YourScore);
				YourLastPeg = decodeUserScoreXL_land(YourPrevScore);
			} else {
				MyPeg = decodeMyScoreXL(MyScore);
				MyLastPeg = decodeMyScoreXL(MyPrevScore);
				YourPeg = decodeUserScoreXL(YourScore);
				YourLastPeg = decodeUserScoreXL(YourPrevScore);
			}
		} else {
			MyPeg = decodeMyScore(MyScore);
			MyLastPeg = decodeMyScore(MyPrevScore);
			YourPeg = decodeUserScore(YourScore);
			YourLastPeg = decodeUserScore(YourPrevScore);
		}
	}
	/**
	 * Puts all scores to 0 and all pegs home. It skips text updates when a view is null.
	 */
	public void reset() {
		MyScore = YourScore = MyPrevScore = YourPrevScore = 0;
		if (USE_XL) {
			MyPeg = new Point(0,0);
			MyLastPeg = new Point(0,0);
			YourPeg = new Point(0,0);
			YourLastPeg = new Point(0,0);
		} else {
			MyPeg = new Point(MY_HOME_X,MY_HOME_Y);
			MyLastPeg = new Point(MY_HOME_X,MY_HOME_Y);
			YourPeg = new Point(YOUR_HOME_X,YOUR_HOME_Y);
			YourLastPeg = new Point(YOUR_HOME_X,YOUR_HOME_Y);
		}
		if (myScoreText != null) {
			myScoreText.setText(Integer.toString(MyScore));
		}
		if (yourScoreText != null) {	
			yourScoreText.setText(Integer.toString(YourScore));
		}
	}
	public int getYourScore() {
		return YourScore;
	}
	public Point getMyPeg() {
		return MyPeg;
	}
	public Point getMyLastPeg() {
		return MyLastPeg;
	}
	public Point getYourPeg() {
		return YourPeg;
	}
	public Point getYourLastPeg() {
		return YourLastPeg;
	}
	public int getMyPrevScore() {
		return MyPrevScore;
	}
	public int getMyScore() {
		return MyScore;
	}
	public int getYourPrevScore() {
		return YourPrevScore;
	}
	/**
	 * The P0 accessors wrap myScoreText; the P1 accessors wrap yourScoreText.
	 */
	public TextView getP0ScoreText() {
		return myScoreText;
	}
	public void setP0ScoreText(TextView myScoreText) {
		this.myScoreText = myScoreText;
	}
	public TextView getP1ScoreText() {
		return yourScoreText;
	}
	public void setP1ScoreText(TextView yourScoreText) {
		this.yourScoreText = yourScoreText;
	}
	public boolean isLandscape() {
		return landscape;
	}
	/**
	 * Stores the flag only. Existing peg points keep their old coordinates until
	 * recalcPegPositions or the next peg call.
	 */
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}
	
}
