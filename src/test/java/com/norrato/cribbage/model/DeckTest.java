/*
 * Unit tests of Deck that deal with nextCard and gather the cards by ordinal to check that each
 * card comes out once. They cover shuffling, pulling chosen cards out of the undealt part, and
 * replaying a deck written out with Card.toByteArray.
 */
package com.norrato.cribbage.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class DeckTest {
    /**
     * Deals count cards in order, starting from the deck's current position.
     */
    private static Card[] deal(Deck deck, int count) {
        Card[] cards = new Card[count];
        for (int i = 0; i < count; i++) cards[i] = deck.nextCard();
        return cards;
    }

    /** Card has equals but no hashCode, so cards are told apart by ordinal. */
    private static Set<Integer> ordinals(Set<Integer> into, Card... cards) {
        // Adds to the given set and returns it, so one set can gather ordinals over several calls.
        for (Card card : cards) into.add(card.getOrdinal());
        return into;
    }

    @Test
    public void shuffleDealsAll52CardsOnceInANewOrder() {
        Deck deck = new Deck();
        deck.shuffle(null, false);   // without true_random the Context is not used
        String first = deck.toString();
        assertEquals(52, ordinals(new HashSet<>(), deal(deck, 52)).size());
        // toString was captured before dealing, so this compares the shuffled order with a fresh
        // deck's unshuffled one.
        assertNotEquals(new Deck().toString(), first);

        deck.shuffle(null, false);
        assertEquals(52, ordinals(new HashSet<>(), deal(deck, 52)).size());
        assertNotEquals(first, deck.toString());
    }

    @Test
    public void pullsTakeOnlyUndealtCards() {
        Deck deck = new Deck();   // unshuffled: slot i holds ordinal i
        Set<Integer> seen = ordinals(new HashSet<>(), deal(deck, 12));
        assertEquals(new Card(30), deck.pullCardAtIndex(30));   // the cut
        assertNull(deck.pullCard(new Card(5)));                 // already dealt
        assertEquals(new Card(40), deck.pullCard(new Card(40)));
        // 12 dealt cards plus the 2 pulled cards make 14. The refused pull of card 5 does not move
        // the top.
        assertEquals(14, deck.getTopCard());
        ordinals(seen, new Card(30), new Card(40));
        // 52 minus 14 leaves 38 cards to deal. Reaching 52 distinct ordinals shows that neither
        // pulled card comes up again.
        assertEquals(52, ordinals(seen, deal(deck, 38)).size());
    }

    @Test
    public void presetDeckReplaysThroughCardBytes() {
        Deck deck = new Deck();
        deck.shuffle(null, false);
        Card[] dealt = deal(deck, 52);
        byte[] bytes = Card.toByteArray(dealt);
        assertArrayEquals(dealt, Card.fromByteArray(bytes));

        Deck replay = new Deck();
        replay.setNewDeck(bytes, true);
        deal(replay, 3);
        replay.shuffle(null, false);   // a preset deck is only rewound
        assertArrayEquals(dealt, deal(replay, 52));
    }
}
