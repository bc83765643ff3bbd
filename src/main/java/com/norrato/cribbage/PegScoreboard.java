/*
 * Keeps both players' cribbage scores and turns each score into a pixel point for that player's
 * peg on the board image. myAutoPeg and userAutoPeg raise or set one player's score and cap it at
 * 121. They then move the current peg point into the last point and update that player's TextView.
 * decodeMyScore and decodeUserScore share scoreBand and put the two players on lanes a few pixels
 * apart. recalcPegPositions rebuilds all four points from the stored scores.
 */
package com.norrato.cribbage;

import android.graphics.Point;
import android.widget.TextView;

public class PegScoreboard {
	private TextView p0ScoreText;

	private TextView p1ScoreText;

	private int myScore;

	private int yourScore;

	private int myPrevScore;

	private int yourPrevScore;

	private Point myPeg;

	private Point myLastPeg;

	private Point yourPeg;

	private Point yourLastPeg;

	/**
	 * Stays -1 until setImageResource is called; nothing here reads it except the getter.
	 */
	private int imageResource = -1;

	public PegScoreboard(TextView p0, TextView p1) {
		p0ScoreText = p0;
		p1ScoreText = p1;
		myScore = 0;
		yourScore = 0;
		myPrevScore = 0;
		yourPrevScore = 0;
		myPeg = new Point(32, 37);
		myLastPeg = new Point(32, 37);
		yourPeg = new Point(32, 27);
		yourLastPeg = new Point(32, 27);
	}

	/**
	 * In band 1, x steps forward 10 per point from 46. Bands 2 and 4 are per-hole tables, band 3
	 * steps x back by 10, and the last band steps x forward again. For example 10 gives (136, 37),
	 * 50 gives (346, 107) and 100 gives (186, 78).
	 */
	public Point decodeMyScore(int score) {
		int x = 32, y = 27;

		switch (scoreBand(score)) {
		case 0:
			x = 32;
			y = 37;
			break;
		case 1:
			x = (score - 1) * 10 + 46;
			y = 37;
			break;
		case 2:
			switch (score) {
			case 36:
				x = 396;
				y = 37;
				break;
			case 37:
				x = 406;
				y = 37;
				break;
			case 38:
				x = 406;
				y = 47;
				break;
			case 39:
				x = 406;
				y = 57;
				break;
			case 40:
				x = 406;
				y = 67;
				break;
			case 41:
				x = 406;
				y = 77;
				break;
			case 42:
				x = 406;
				y = 87;
				break;
			case 43:
				x = 406;
				y = 97;
				break;
			case 44:
				x = 406;
				y = 107;
				break;
			case 45:
				x = 396;
				y = 107;
				break;
			}
			break;
		case 3:
			x = 386 - ((score - 46) * 10);
			y = 107;
			break;
		case 4:
			switch (score) {
			case 81:
				x = 36;
				y = 107;
				break;
			case 82:
				x = 29;
				y = 101;
				break;
			case 83:
				x = 29;
				y = 91;
				break;
			case 84:
				x = 29;
				y = 81;
				break;
			case 85:
				x = 35;
				y = 78;
				break;
			}
			break;
		default:
			x = (score - 86) * 10 + 46;
			// At 121, x reaches 396 and y moves to 73, the same end point that decodeUserScore
			// gives.
			y = score >= 121 ? 73 : 78;
		}

		return new Point(x, y);

	}

	/**
	 * Uses the same bands as decodeMyScore on the second player's lane, with its own corner
	 * tables. For example 10 gives (136, 27) and 40 gives (417, 67).
	 */
	public Point decodeUserScore(int score) {
		int x = 32, y = 27;

		switch (scoreBand(score)) {
		case 0:
			x = 32;
			y = 27;
			break;
		case 1:
			x = (score - 1) * 10 + 46;
			y = 27;
			break;
		case 2:
			switch (score) {
			case 36:
				x = 402;
				y = 27;
				break;
			case 37:
				x = 417;
				y = 30;
				break;
			case 38:
				x = 417;
				y = 44;
				break;
			case 39:
			case 40:
			case 41:
			case 42:
				x = 417;
				y = (score - 36) * 10 + 27;
				break;
			case 43:
				x = 417;
				y = 100;
				break;
			case 44:
				x = 417;
				y = 112;
				break;
			case 45:
				x = 403;
				y = 117;
				break;
			}
			break;
		case 3:
			x = 387 - ((score - 46) * 10);
			y = 117;
			break;
		case 4:
			switch (score) {
			case 81:
				x = 34;
				y = 117;
				break;
			case 82:
				x = 21;
				y = 113;
				break;
			case 83:
				x = 20;
				y = 91;
				break;
			case 84:
				x = 21;
				y = 70;
				break;
			case 85:
				x = 34;
				y = 67;
				break;
			}
			break;
		default:
			x = (score - 86) * 10 + 46;
			y = score >= 121 ? 73 : 67;
		}

		return new Point(x, y);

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

	public void myAutoPeg(int scoreDiff) {
		myAutoPeg(scoreDiff, false);
	}

	/**
	 * With absoluteScore true, scoreDiff is the new total and not an increment. Once the score is
	 * 121, further calls do nothing, and 118 plus 5 is capped at 121. p0ScoreText must be set
	 * before this runs.
	 */
	public void myAutoPeg(int scoreDiff, boolean absoluteScore) {

		if (myScore == 121)
			return;
		myPrevScore = myScore;
		if (absoluteScore) {
			myScore = scoreDiff;
		} else {
			myScore += scoreDiff;
		}
		if (myScore > 121) {
			myScore = 121;
		}

		final Point newPeg = decodeMyScore(myScore);

		myLastPeg = myPeg;
		myPeg = newPeg;
		p0ScoreText.setText(Integer.toString(myScore));
	}

	/**
	 * Builds the current points from the scores and the last points from the previous scores, so
	 * no pegging history is needed.
	 */
	public void recalcPegPositions() {
		myPeg = decodeMyScore(myScore);
		myLastPeg = decodeMyScore(myPrevScore);
		yourPeg = decodeUserScore(yourScore);
		yourLastPeg = decodeUserScore(yourPrevScore);
	}

	public void reset() {
		myScore = 0;
		yourScore = 0;
		myPrevScore = 0;
		yourPrevScore = 0;
		myPeg = new Point(32, 37);
		myLastPeg = new Point(32, 37);
		yourPeg = new Point(32, 27);
		yourLastPeg = new Point(32, 27);
		// The TextViews may be null here, unlike in the pegging methods.
		if (p0ScoreText != null) {
			p0ScoreText.setText(Integer.toString(myScore));
		}
		if (p1ScoreText != null) {
			p1ScoreText.setText(Integer.toString(yourScore));
		}
	}

	/**
	 * Splits scores into six ranges: 0 and below, 1–35, 36–45, 46–80, 81–85, and 86 upward.
	 * Negative scores land in the first range, at the start point.
	 */
	private int scoreBand(int score) {
		if (score <= 0) {
			return 0;
		} else if (score <= 35) {
			return 1;
		} else if (score <= 45) {
			return 2;
		} else if (score <= 80) {
			return 3;
		} else if (score <= 85) {
			return 4;
		} else {
			return 5;
		}
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	public void setP0ScoreText(TextView p0ScoreText) {
		this.p0ScoreText = p0ScoreText;
	}

	public void setP1ScoreText(TextView p1ScoreText) {
		this.p1ScoreText = p1ScoreText;
	}

	public void userAutoPeg(int scoreDiff) {
		userAutoPeg(scoreDiff, false);
	}

	/**
	 * Mirrors myAutoPeg for the second player and writes to p1ScoreText, which must be set first.
	 */
	public void userAutoPeg(int scoreDiff, boolean absoluteScore) {
		if (yourScore == 121)
			return;
		yourPrevScore = yourScore;
		if (absoluteScore) {
			yourScore = scoreDiff;
		} else {
			yourScore += scoreDiff;
		}

		if (yourScore > 121) {
			yourScore = 121;
		}

		final Point newPeg = decodeUserScore(yourScore);

		yourLastPeg = yourPeg;
		yourPeg = newPeg;
		p1ScoreText.setText(Integer.toString(yourScore));
	}

}
