package com.norrato.cribbage;

import android.graphics.Point;
import android.widget.TextView;

/**
 * Holds both scores, capped at 121, and the pixel points of each player's current and previous
 * peg. "My" pegs start at (32,37) and the opponent's at (32,27).
 */
public class PegBoard {
	// Score data
	private int myScore = 0;
	private int yourScore;
	private int yourPrevScore;
	private int myPrevScore;
	// Peg coords
	private Point myPeg;
	private Point myLastPeg;
	private Point yourPeg;
	private Point yourLastPeg;
	private TextView p0ScoreText;
	private TextView p1ScoreText;
	private int imageResource = -1;
	
	public PegBoard(TextView p0ScoreText, TextView p1ScoreText) {
		this.p0ScoreText = p0ScoreText;
		this.p1ScoreText = p1ScoreText;
		this.myScore = 0;
		this.yourScore = 0;
		this.myPrevScore = 0;
		this.yourPrevScore = 0;
		this.myPeg = new Point(32,37);
		this.myLastPeg = new Point(32,37);
		this.yourPeg = new Point(32,27);
		this.yourLastPeg = new Point(32,27);
	}

	/**
	 * Determines what bracket the score is in
	 * @return returns 0 for the starting hole, 1 if the score is on the outside track, 2 if it is on the top middle track,
	 *  3 if the bottom track, 4 for the holes before the end track, and 5 for the end track
	 */
	private int scoreBracket(int score) {
		// Score ranges: 0 or less is the start hole, then 1-35, 36-45, 46-80, 81-85, and 86 and
		// up.
		if(score <= 0)
			return 0;	// Hole
		else if(score <= 35)
			return 1;	// Outside track
		else if(score <= 45)
			return 2;	// Middle top track
		else if(score <= 80)
			return 3;	// Middle bottom track
		else if(score <= 85)
			return 4;	// Hole
		else
			return 5;	// End popped out track
	}
	/**
	 * Takes a given score and decodes all the math and a long switch case to put the peg
	 *  on the right peg hole
	 * @param score the player's score
	 * @return the peg position
	 */
	public Point decodeMyScore(int score) {
		int peg_y = 78, peg_x = 29;
		int scoreTrack = scoreBracket(score);
		switch(scoreTrack) {
		case 0:
			// Hole
			peg_x = 32;
			peg_y = 37;
			break;
		case 1:
			// Outside track
			peg_x = ((score-1) * 10) + 46;
			peg_y = 37;
			break;
		case 2: // Middle top track
			peg_x = 396;
			switch(score) {
			case 36:
				peg_y = 37;
				break;
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
				// Score 37 gives y=37 and 44 gives y=107, one column right at x=406.
				peg_y = ((score-37) * 10) + 37;
				peg_x = peg_x+10;
				break;
			case 45:
				peg_y = 107;
				break;
			default:
				peg_x = 0;
				peg_y = 0;
			}
			break;
		case 3: // Middle bottom track
			// Runs back leftwards: 46 gives x=386 and 80 gives x=46.
			peg_x = 386 - ((score-46) * 10);
			peg_y = 107;
			break;
		// Scores 82-84 set only y and keep the starting x=29; 85 keeps the starting y=78.
		case 4: // Last hole
			switch(score) {
			case 81:
				peg_x = 36;
				peg_y = 107;
				break;
			case 82:
				peg_y = 101;
				break;
			case 83:
				peg_y = 91;
				break;
			case 84:
				peg_y = 81;
				break;
			case 85:
				peg_x = 35;
				break;
			default:
				peg_x = 0;
				peg_y = 0;
			}
			break;
		case 5: // End track
			// Score 86 gives x=46 and 120 gives x=386 at y=78; 121 moves up to y=73.
			peg_x = ((score-86) * 10) + 46;
			// If we need to 'pop' out
			if(score >= 121)
				peg_y = 73;
			break;
		}
		return new Point(peg_x,peg_y);
	}
	/**
	 * Takes a given score and decodes all the math and a long switch case to put the peg
	 *  on the right peg hole
	 * @param score the opponent's score
	 * @return the peg position
	 */
	public Point decodeUserScore(int score) {
		// The starting x=21 and y=67 stay in place for the end track and for the 81-85 holes that
		// set only one coordinate.
		int peg_y = 67, peg_x = 21;
		int scoreTrack = scoreBracket(score);
		switch(scoreTrack) {
		case 0:
			// Hole
			peg_x = 32;
			peg_y = 27;
			break;
		case 1:
			// Outside track
			peg_x = ((score-1) * 10) + 46;
			peg_y = 27;
			break;
		case 2: // Middle top track
			peg_x = 417;
			switch(score) {
			case 36:
				peg_x = 402;
				peg_y = 27;
				break;
			case 37:
				peg_y = 30;
				break;
			case 38:
				peg_y = 44;
				break;
			case 39:
			case 40:
			case 41:
			case 42:
				// Score 39 gives y=57 and 42 gives y=87.
				peg_y = ((score-36) * 10) + 27;
				break;
			case 43:
				peg_y = 100;
				break;
			case 44:
				peg_y = 112;
				break;
			case 45:
				peg_x = 403;
				peg_y = 117;
				break;
			default:
				peg_x = 0;
				peg_y = 0;
			}
			break;
		case 3: // Middle bottom track
			// Score 46 gives x=387 and 80 gives x=47.
			peg_x = 387 - ((score-46) * 10);
			peg_y = 117;
			break;
		case 4: // Last hole
			switch(score) {
			case 81:
				peg_x = 34;
				peg_y = 117;
				break;
			case 82:
				peg_y = 113;
				break;
			case 83:
				peg_x = 20;
				peg_y = 91;
				break;
			case 84:
				peg_y = 70;
				break;
			case 85:
				peg_x = 34;
				break;
			default:
				peg_x = 0;
				peg_y = 0;
			}
			break;
		case 5: // End track
			peg_x = ((score-86) * 10) + 46;
			// If we need to 'pop' out
			if(score >= 121)
				peg_y = 73;
			break;
		}
		return new Point(peg_x,peg_y);
	}
	public int getImageResource() {
		return imageResource;
	}

	public Point getMyLastPeg() {
		return myLastPeg;
	}

	public Point getMyPeg() {
		return myPeg;
	}

	public int getMyPrevScore() {
		return myPrevScore;
	}

	public int getMyScore() {
		return myScore;
	}

	public Point getYourLastPeg() {
		return yourLastPeg;
	}
	public Point getYourPeg() {
		return yourPeg;
	}
	public int getYourPrevScore() {
		return yourPrevScore;
	}
	public int getYourScore() {
		return yourScore;
	}
	public void myAutoPeg(int val) {
		myAutoPeg(val,false);
	}
	/**
	 * Rebuilds all four peg points from the four stored scores.
	 */
	public void recalcPegPositions() {
		this.myPeg = decodeMyScore(myScore);
		this.myLastPeg = decodeMyScore(myPrevScore);
		this.yourPeg = decodeUserScore(yourScore);
		this.yourLastPeg = decodeUserScore(yourPrevScore);
	}
	/**
	 * Text views are updated only when set.
	 */
	public void reset() {
		this.myScore = 0;
		this.yourScore = 0;
		this.myPrevScore = 0;
		this.yourPrevScore = 0;
		this.myPeg = new Point(32,37);
		this.myLastPeg = new Point(32,37);
		this.yourPeg = new Point(32,27);
		this.yourLastPeg = new Point(32,27);
		if(p0ScoreText != null)
			p0ScoreText.setText(Integer.toString(myScore));
		if(p1ScoreText != null)
			p1ScoreText.setText(Integer.toString(yourScore));
	}

	public void setImageResource(int imgResource) {
		this.imageResource = imgResource;
	}

	public void setP0ScoreText(TextView p0ScoreText) {
		this.p0ScoreText = p0ScoreText;
	}
	public void setP1ScoreText(TextView p1ScoreText) {
		this.p1ScoreText = p1ScoreText;
	}
	public void userAutoPeg(int val) {
		userAutoPeg(val,false);
	}
	/**
	 * Once the score is 121, every call is ignored, even with overwrite. Overwrite sets the score
	 * outright, otherwise val is added; the result is capped, so 118 plus 5 gives 121. p0ScoreText
	 * must be set.
	 */
	public void myAutoPeg(int val,boolean overwrite) {
		// If we are already at the finish line don't bother
		if(myScore == 121)
			return;
		myPrevScore = myScore;
		if(overwrite)
			myScore = val;
		else
			myScore = myScore+val;
		if(myScore > 121)
			myScore = 121;
		Point pt = decodeMyScore(myScore);
		myLastPeg = myPeg;
		myPeg = pt;
		p0ScoreText.setText(Integer.toString(myScore));
	}
	/**
	 * Same rules as myAutoPeg, for the opponent; p1ScoreText must be set.
	 */
	public void userAutoPeg(int val,boolean overwrite) {
		// If we are already at the finish line don't bother
		if(yourScore == 121)
			return;
		yourPrevScore = yourScore;
		if(overwrite)
			yourScore = val;
		else
			yourScore = yourScore + val;
		if(yourScore > 121)
			yourScore = 121;
		Point pt = decodeUserScore(yourScore);
		yourLastPeg = yourPeg;
		yourPeg = pt;
		p1ScoreText.setText(Integer.toString(yourScore));
	}
}
