/*
 * A mutable holder for one game's summary figures: three card arrays, highest hand and peg scores,
 * two counts, a streak and two averages. The constructor and setters store the array references
 * they receive without copying, and the getters return those same arrays. Changes a caller makes
 * to a passed or returned array therefore show up in the summary. toString prints each array
 * through Arrays.toString, which writes "null" for a missing array.
 */
package com.norrato.cribbage.model;

import java.util.Arrays;

public class GameSummary {
    private Card[] myHandCards;
    private Card[] oppHandCards;
    private Card[] cribHandCards;
    private int highHand; //my highest scoring hand
    private int highPeg; //highest pegging score
    private int count28;
    private int count29;
    private int winLossStreak;
    private double averagePeg;
    private double averageHand;

    /**
     * Stores every argument as given, with no range checks or null checks on the arrays.
     */
    public GameSummary(Card[] myHandCards, Card[] oppHandCards, Card[] cribHandCards,
                       int highHand, int highPeg, int count28, int count29, int winLossStreak, double averagePeg, double averageHand) {
        this.myHandCards = myHandCards;
        this.oppHandCards = oppHandCards;
        this.cribHandCards = cribHandCards;
        this.highHand = highHand;
        this.highPeg = highPeg;
        this.count28 = count28;
        this.count29 = count29;
        this.winLossStreak = winLossStreak;
        this.averagePeg = averagePeg;
        this.averageHand = averageHand;
    }

    public double getAverageHand() {
        return averageHand;
    }

    public double getAveragePeg() {
        return averagePeg;
    }

    public int getCount28() {
        return count28;
    }

    public int getCount29() {
        return count29;
    }

    public Card[] getCribHandCards() {
        return cribHandCards;
    }

    public int getHighHand() {
        return highHand;
    }

    public int getHighPeg() {
        return highPeg;
    }

    /**
     * Returns the stored array itself, not a copy. Writing into it changes this summary.
     */
    public Card[] getMyHandCards() {
        return myHandCards;
    }

    public Card[] getOppHandCards() {
        return oppHandCards;
    }

    public int getWinLossStreak() {
        return winLossStreak;
    }

    public void setAverageHand(double averageHand) {
        this.averageHand = averageHand;
    }

    public void setAveragePeg(double averagePeg) {
        this.averagePeg = averagePeg;
    }

    public void setCount28(int count28) {
        this.count28 = count28;
    }

    public void setCount29(int count29) {
        this.count29 = count29;
    }

    public void setCribHandCards(Card[] cribHandCards) {
        this.cribHandCards = cribHandCards;
    }

    public void setHighHand(int highHand) {
        this.highHand = highHand;
    }

    public void setHighPeg(int highPeg) {
        this.highPeg = highPeg;
    }

    /**
     * Keeps the caller's array reference. Later changes to that array change this summary.
     */
    public void setMyHandCards(Card[] myHandCards) {
        this.myHandCards = myHandCards;
    }

    public void setOppHandCards(Card[] oppHandCards) {
        this.oppHandCards = oppHandCards;
    }

    public void setWinLossStreak(int winLossStreak) {
        this.winLossStreak = winLossStreak;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order. Arrays.toString shows the card arrays element by
        // element.
        return "GameSummary{" +
                "myHandCards=" + Arrays.toString(myHandCards) +
                ", oppHandCards=" + Arrays.toString(oppHandCards) +
                ", cribHandCards=" + Arrays.toString(cribHandCards) +
                ", highHand=" + highHand +
                ", highPeg=" + highPeg +
                ", count28=" + count28 +
                ", count29=" + count29 +
                ", winLossStreak=" + winLossStreak +
                ", averagePeg=" + averagePeg +
                ", averageHand=" + averageHand +
                '}';
    }
}
