package com.norrato.cribbage.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class HandTest {
    private static Card[] cards(String... names) {
        Card[] cards = new Card[names.length];
        for (int i = 0; i < names.length; i++) cards[i] = new Card(names[i]);
        return cards;
    }

    private static Hand hand(boolean crib, String cut, String... four) {
        Hand hand = new Hand();
        hand.setCards(cards(four));
        hand.setCut(new Card(cut));
        hand.setCrib(crib);
        return hand;
    }

    /** The four kept cards and the two discards, as the computer chose them. */
    private static String choose(Difficulty level, String... six) {
        Card[] discards = new Card[2];
        Hand kept = Hand.selectDiscards(cards(six), discards, level, false);
        return Arrays.toString(Arrays.copyOf(kept.getCards(), 4)) + " " + Arrays.toString(discards);
    }

    @Test
    public void showCountsFifteensPairsRunsAndNobs() {
        // 29: nobs 1, six pairs of fives 12, four J+5 fifteens 8, four 5+5+5 fifteens 8
        Hand best = hand(false, "5C", "5S", "5H", "5D", "JC");
        assertEquals(29, best.score());
        int shown = 0;
        for (Score score : best.getScores()) shown += score.getPoints();
        assertEquals(29, shown);
        // the Jack of another suit than the cut's: no nobs
        assertEquals(28, hand(false, "5C", "5S", "5H", "5D", "JS").score());
        // double run of four 8, pair 2, 3+3+4+5 and 4+5+6 fifteens 4
        assertEquals(14, hand(false, "6H", "3S", "3H", "4D", "5C").score());
        // a run of five counts alone (5), plus 3+5+7 and 4+5+6 (4)
        assertEquals(9, hand(false, "7D", "3S", "4H", "5D", "6C").score());
        // a crib counts the same apart from flushes: A+2+3+9 and 2+3+Q fifteens 4, run A-2-3 3
        assertEquals(7, hand(true, "9D", "AS", "2H", "3D", "QC").score());
        // all five cards make 15 (2) and a run of five (5)
        assertEquals(7, hand(false, "5S", "AS", "2H", "3D", "4C").score());
    }

    @Test
    public void flushCountsFourInHandButOnlyFiveInCrib() {
        Hand hand = hand(false, "KD", "2H", "4H", "6H", "8H");
        assertEquals(4, hand.score());
        hand.setCut(new Card("KH"));
        assertEquals(5, hand.score());

        Hand crib = hand(true, "KD", "2H", "4H", "6H", "8H");
        assertEquals(0, crib.score());
        crib.setCut(new Card("KH"));
        assertEquals(5, crib.score());

        // three of the four in hand, even with the cut of that suit: no flush
        assertEquals(0, hand(false, "KH", "2H", "4H", "6H", "8S").score());
    }

    @Test
    public void computerDiscardsAtEachDifficulty() {
        // STANDARD takes combination number <rank of the third card>, or the first four when it is below 6
        assertEquals("[KS, 5S, 5H, 5D] [JC, 2H]", choose(Difficulty.STANDARD, "KS", "5S", "5H", "5D", "JC", "2H"));
        assertEquals("[2H, 6H, 8H, QS] [4H, KD]", choose(Difficulty.STANDARD, "2H", "4H", "6H", "8H", "QS", "KD"));
        // the searching levels keep three fives and the Jack (nobs) over the King
        assertEquals("[5S, 5H, 5D, JC] [KS, 2H]", choose(Difficulty.CHALLENGING, "KS", "5S", "5H", "5D", "JC", "2H"));
        assertEquals("[5S, 5H, 5D, JC] [KS, 2H]", choose(Difficulty.BRUTAL, "KS", "5S", "5H", "5D", "JC", "2H"));
        // CHALLENGING scores the 5 and 10 cuts without flushes: 4-6-Q-K makes 9 with each five (36),
        // the hearts 7 (28). BRUTAL tries all 46 cuts with flushes: the hearts' 4 a cut outweighs the rest.
        assertEquals("[4H, 6H, QS, KD] [2H, 8H]", choose(Difficulty.CHALLENGING, "2H", "4H", "6H", "8H", "QS", "KD"));
        assertEquals("[2H, 4H, 6H, 8H] [QS, KD]", choose(Difficulty.BRUTAL, "2H", "4H", "6H", "8H", "QS", "KD"));
    }
}
