package com.norrato.cribbage.model;

import java.io.Serializable;

/**
 * One scoring combination of a hand, crib or pegging play: its points, a description such as
 * "15 for 2", the cards that make it (none for a pegging score) and its type.
 */
public class Score implements Serializable {
	private static final long serialVersionUID = 1L;

	/** In the order a show is counted: fifteens, 31, pairs, runs, flush, then nobs. */
	public enum ScoreType {
		COUNT_15, COUNT_31, SET, RUN, FLUSH, NOBS
	}

	private final int points;
	private final String description;
	private final Card[] cards;
	private final ScoreType type;

	public Score(int points, String description, Card[] cards, ScoreType type) {
		this.points = points;
		this.description = description;
		this.cards = cards;
		this.type = type;
	}

	public Score(int points, String description, ScoreType type) {
		this(points, description, new Card[0], type);
	}

	public Score(Score score) {
		this(score.points, score.description, score.cards.clone(), score.type);
	}

	public int getPoints() {
		return points;
	}

	public String getDescription() {
		return description;
	}

	public Card[] getCards() {
		return cards;
	}

	public int getCardCount() {
		return cards.length;
	}

	public ScoreType getType() {
		return type;
	}
}
