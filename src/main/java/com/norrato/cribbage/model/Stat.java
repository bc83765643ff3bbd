/*
 * Stores score figures and counters for a game against an opponent: both scores, the opponent id
 * and type, counts named twentyEight, twentyNine, won, skunk, xskunk, skunked and xskunked, high
 * peg and hand, and a date. It also keeps upload flags, a serial string, and optionally an Android
 * Context and a device-valid flag. Four constructors build either a short record that holds only
 * the flags and serial, or a full record. Both full constructors set uploadOnly to false. Nothing
 * here validates or links the fields, and every value is kept as passed.
 */
package com.norrato.cribbage.model;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

public class Stat {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the two short constructors or the setter; the full constructors force it to
	 * false.
	 */
	private boolean uploadOnly;
	private boolean uploaded;
	private long opponentId;
	private OpponentType opponentType;
	private int opponentScore;
	private int score;
	private int twentyEight;
	private int twentyNine;
	/**
	 * Read as a flag by isWin, which tests for a value above zero, while getWon returns the raw
	 * count.
	 */
	private int won;
	private int skunk;
	private int xskunk;
	private int skunked;
	private int xskunked;
	private int highPeg;
	private int highHand;
	private Date dt;
	private String simSerial;
	/**
	 * Only the constructors that take a Context fill this; the other two leave it null until
	 * setCtx is called.
	 */
	private Context ctx;
	private boolean validDevice;
	/**
	 * Only the constructor without a Context sets this; the Context-taking full constructor leaves
	 * it at 0.
	 */
	private int bestOfGames;

	/**
	 * Short form: every count stays 0, and opponentType, dt and ctx stay null.
	 */
	public Stat(boolean uploadOnly, String simSerial) {
		this.uploadOnly = uploadOnly;
		this.simSerial = simSerial;
	}
	
	public Stat(Context ctx, boolean uploadOnly, String simSerial, boolean validDevice) {
		this.uploadOnly = uploadOnly;
		this.simSerial = simSerial;
		this.ctx = ctx;
		this.validDevice = validDevice;
	}

	/**
	 * Full form for a record that needs no Context; validDevice stays false here.
	 */
	public Stat(boolean uploaded, long opponentId, OpponentType opponentType, int opponentScore, int score,
				int twentyEight, int twentyNine, int won, int skunk, int xskunk, int skunked, int xskunked,
				int highPeg, int highHand, Date dt, String simSerial, int bestOfGames) {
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

	/**
	 * Full form that also keeps a Context and a device flag, but it has no bestOfGames parameter,
	 * so that count stays 0.
	 */
	public Stat(Context ctx, boolean uploaded, long opponentId, OpponentType opponentType, int opponentScore,
				int score, int twentyEight, int twentyNine, int won, int skunk, int xskunk, int skunked,
				int xskunked, int highPeg, int highHand, Date dt, String simSerial, boolean validDevice) {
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
		this.ctx = ctx;
		this.validDevice = validDevice;
	}

	public int getBestOfGames() {
		return bestOfGames;
	}

	public Context getCtx() {
		return ctx;
	}
	public Date getDt() {
		return dt;
	}
	public int getHighHand() {
		return highHand;
	}
	public int getHighPeg() {
		return highPeg;
	}
	public long getOpponentId() {
		return opponentId;
	}
	public int getOpponentScore() {
		return opponentScore;
	}
	public OpponentType getOpponentType() {
		return opponentType;
	}
	public int getScore() {
		return score;
	}
	public String getSimSerial() {
		return simSerial;
	}
	public int getSkunk() {
		return skunk;
	}
	public int getSkunked() {
		return skunked;
	}
	public int getTwentyEight() {
		return twentyEight;
	}
	public int getTwentyNine() {
		return twentyNine;
	}
	public int getWon() {
		return won;
	}
	public int getXskunk() {
		return xskunk;
	}
	public int getXskunked() {
		return xskunked;
	}
	/**
	 * Any positive count counts as true; for example, skunk 2 gives true, while 0 or a negative
	 * gives false.
	 */
	public boolean isSkunk() {
		return skunk > 0;
	}
	public boolean isUploadOnly() {
		return uploadOnly;
	}
	public boolean isUploaded() {
		return uploaded;
	}
	public boolean isValidDevice() {
		return validDevice;
	}
	public boolean isWin() {
		return won > 0;
	}
	public boolean isXskunk() {
		return xskunk > 0;
	}
	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}
	/**
	 * This setter takes an Activity, which is narrower than the Context the constructors accept
	 * and the getter returns.
	 */
	public void setCtx(Activity ctx) {
		this.ctx = ctx;
	}
	public void setDt(Date dt) {
		this.dt = dt;
	}
	public void setHighHand(int highHand) {
		this.highHand = highHand;
	}
	public void setHighPeg(int highPeg) {
		this.highPeg = highPeg;
	}
	public void setOpponentId(long opponentId) {
		this.opponentId = opponentId;
	}
	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}
	public void setOpponentType(OpponentType opponentType) {
		this.opponentType = opponentType;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}
	public void setSkunk(int skunk) {
		this.skunk = skunk;
	}
	public void setSkunked(int skunked) {
		this.skunked = skunked;
	}
	public void setTwentyEight(int twentyEight) {
		this.twentyEight = twentyEight;
	}
	public void setTwentyNine(int twentyNine) {
		this.twentyNine = twentyNine;
	}
	public void setUploadOnly(boolean uploadOnly) {
		this.uploadOnly = uploadOnly;
	}
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	public void setValidDevice(boolean validDevice) {
		this.validDevice = validDevice;
	}
	public void setWon(int won) {
		this.won = won;
	}
	public void setXskunk(int xskunk) {
		this.xskunk = xskunk;
	}
	public void setXskunked(int xskunked) {
		this.xskunked = xskunked;
	}



}
