/*
 * Holds one game's statistics as a serializable value object: the player's and opponent's scores,
 * the counts twentyEight, twentyNine, won, skunk, xskunk, skunked and xskunked, the high peg and
 * high hand, a date, a simSerial and bestOfGames, plus the uploadOnly and uploaded flags. The only
 * derived values are the boolean views isWin, isSkunk and isXskunk, each true when its count is
 * above zero. Either constructor can create an instance, and each field can then be changed
 * through its setter in any order.
 */
package com.norrato.cribbage.common;

import java.io.Serializable;
import java.util.Date;

/**
* The Stat class
* 
*/
public class Stat implements Serializable {

  /**
   * Kept fixed so that instances serialized earlier still deserialize; changing it makes Java
   * reject old streams with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;
  
  private boolean uploadOnly;
	private boolean uploaded;
	private long opponentId;
	private OpponentType opponentType;
	private int opponentScore;
	private int score;
	private int twentyEight;
	private int twentyNine;
	private int won;
	private int skunk;
	private int xskunk;
	private int skunked;
	private int xskunked;
	private int highPeg;
	private int highHand;
	private Date dt;
	private String simSerial; 
	private int bestOfGames;

  /**
   * Fields not passed in keep Java defaults: counts and scores are 0, uploaded is false, and
   * opponentType and dt are null.
   */
  public Stat(boolean uploadOnly, String simSerial) {
    this.uploadOnly = uploadOnly;
		this.simSerial = simSerial;
  }
  
  /**
   * uploadOnly is always set to false here, so it can only become true through the other
   * constructor or setUploadOnly.
   */
  public Stat(boolean uploaded, long opponentId, OpponentType opponentType, int opponentScore, int score, int twentyEight, int twentyNine, int won, int skunk, int xskunk, int skunked, int xskunked, int highPeg, int highHand, Date dt, String simSerial, int bestOfGames) {
    this.uploadOnly = false;
    this.uploaded = uploaded;
		this.opponentId = opponentId;
		this.opponentType = opponentType;
		this.opponentScore = opponentScore;
		this.score = score;
		this.twentyEight = twentyEight;
		this.twentyNine = twentyNine;
		this.won = won;
		this.skunk = skunk;
		this.xskunk = xskunk;
		this.skunked = skunked;
		this.xskunked = xskunked;
		this.highPeg = highPeg;
		this.highHand = highHand;
		this.dt = dt;
		this.simSerial = simSerial;
		this.bestOfGames = bestOfGames;
  }
  
	public long getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(long opponentId) {
		this.opponentId = opponentId;
	}

	public int getHighPeg() {
		return highPeg;
	}

	public void setHighPeg(int highPeg) {
		this.highPeg = highPeg;
	}

	public int getHighHand() {
		return highHand;
	}

	public void setHighHand(int highHand) {
		this.highHand = highHand;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public OpponentType getOpponentType() {
		return opponentType;
	}

	public void setOpponentType(OpponentType opponentType) {
		this.opponentType = opponentType;
	}

	public int getOpponentScore() {
		return opponentScore;
	}

	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTwentyEight() {
		return twentyEight;
	}

	public void setTwentyEight(int twentyEight) {
		this.twentyEight = twentyEight;
	}

	public int getTwentyNine() {
		return twentyNine;
	}

	public void setTwentyNine(int twentyNine) {
		this.twentyNine = twentyNine;
	}

	public int getWon() {
		return won;
	}
	
	/**
	 * Any positive count counts as a win, so won values of 1 or 3 both give true, while 0 or a
	 * negative value give false.
	 */
	public boolean isWin() {
			return (this.won > 0);
	}
	
	public void setWon(int won) {
		this.won = won;
	}

	public int getSkunk() {
		return skunk;
	}
	
	/**
	 * Same rule as isWin, so a skunk count of 2 still returns true.
	 */
	public boolean isSkunk() {
			return (this.skunk > 0);
	}

	public void setSkunk(int skunk) {
		this.skunk = skunk;
	}

	public int getXskunk() {
		return xskunk;
	}
	
	public boolean isXskunk() {
		return (this.xskunk > 0);
	}

	public void setXskunk(int xskunk) {
		this.xskunk = xskunk;
	}

	public int getSkunked() {
		return skunked;
	}

	public void setSkunked(int skunked) {
		this.skunked = skunked;
	}

	public int getXskunked() {
		return xskunked;
	}

	public void setXskunked(int xskunked) {
		this.xskunked = xskunked;
	}

	public Date getDt() {
		return dt;
	}

	public void setDt(Date dt) {
		this.dt = dt;
	}

	public boolean isUploadOnly() {
		return uploadOnly;
	}

	public void setUploadOnly(boolean uploadOnly) {
		this.uploadOnly = uploadOnly;
	}

	public String getSimSerial() {
		return simSerial;
	}

	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	public int getBestOfGames() {
		return bestOfGames;
	}

	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

}
