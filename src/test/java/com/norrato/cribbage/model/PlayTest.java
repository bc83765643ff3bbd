/*
 * Tests pegging in Play with four-card hands and the King of hearts as the cut, alternating the
 * player's cards and the opponent's and reading the points each card earns. newCount starts a
 * fresh count from zero. The second test checks, at every difficulty, that a card passing 31 is
 * refused and that autoPlay offers only a card that fits.
 */
package com.norrato.cribbage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayTest {
    private static final Card CUT = new Card("KH");

    private static Play play(Difficulty level, String... four) {
        Hand hand = new Hand();
        Card[] cards = new Card[4];
        for (int i = 0; i < 4; i++) cards[i] = new Card(four[i]);
        hand.setCards(cards);
        hand.setCut(CUT);
        return new Play(hand, null, level);
    }

    private static int mine(Play play, String card) {
        return play.getTotalScore(play.myPlay(new Card(card)));
    }

    private static int theirs(Play play, String card) {
        return play.getTotalScore(play.opponentPlay(new Card(card)));
    }

    @Test
    public void peggingScoresFifteenThirtyOnePairsAndRuns() {
        Play play = play(Difficulty.BRUTAL, "10S", "6S", "3S", "3C");
        assertEquals(0, theirs(play, "5H"));   // a lead scores nothing
        // 5 then 10 makes 15, worth 2. The 10D then pairs the 10S at 25, and the 6S reaches 31.
        assertEquals(2, mine(play, "10S"));    // 15
        assertEquals(2, theirs(play, "10D"));  // pair, 25
        assertEquals(2, mine(play, "6S"));     // 31
        play.newCount();
        assertEquals(0, theirs(play, "3H"));
        assertEquals(2, mine(play, "3S"));
        // With four threes, a pair scores 2, three of a kind 6 and four of a kind 12, and the
        // count ends at 12.
        assertEquals(6, theirs(play, "3D"));
        assertEquals(12, mine(play, "3C"));
        assertEquals(12, play.getTotal());

        Play runs = play(Difficulty.BRUTAL, "4D", "5D", "8C", "AC");
        assertEquals(0, mine(runs, "4D"));
        assertEquals(0, theirs(runs, "6D"));
        // 4, 6, 5 forms the run 4-5-6 in any order (3) and totals 15 (2). The 7 then makes a run
        // of four at 22, and the 8 a run of five at 30.
        assertEquals(5, mine(runs, "5D"));     // run of 3 out of order, and 15
        assertEquals(4, theirs(runs, "7C"));
        assertEquals(5, mine(runs, "8C"));     // run of 5, 30

        Play broken = play(Difficulty.BRUTAL, "4S", "KC", "9C", "AC");
        assertEquals(0, mine(broken, "4S"));
        assertEquals(0, theirs(broken, "5C"));
        assertEquals(0, mine(broken, "KC"));
        assertEquals(0, theirs(broken, "6C"));  // the King between breaks the run
    }

    @Test
    public void cardPassing31IsRefusedAndComputerSaysGo() {
        for (Difficulty level : Difficulty.values()) {
            Play play = play(level, "7S", "8S", "9S", "6D");
            theirs(play, "KC");
            theirs(play, "QC");
            theirs(play, "5C");
            // 25 plus 7 would be 32, so the play is refused with null, and neither the total nor
            // the card is changed.
            assertNull(play.myPlay(new Card("7S")));
            assertEquals(25, play.getTotal());
            assertFalse(play.isCardPlayed(new Card("7S")));

            assertEquals(level.name(), new Card("6D"), play.autoPlay());  // the only card that fits
            assertEquals(2, mine(play, "6D"));
            // This null holds at every level, even though three cards remain in the hand.
            assertNull(level.name(), play.autoPlay());                    // go: 7, 8 and 9 pass 31
            play.newCount();
            assertEquals(0, mine(play, "7S"));
            assertEquals(7, play.getTotal());
        }
    }
}
