/*
 * Holds up to eight cards of a hand along with the views that show them, and tracks visible,
 * selected and overturned flags per slot in arrays that run parallel to the card array. Cards come
 * in through addCard or setCards, and both store copies built from each card's ordinal. Lookups by
 * card use equals and scan only the first numCards slots, while the visibility and selection
 * counts scan all eight. selectCard and setVisibleSelected recount numSelected from the flags on
 * every change, and removeAll or setCards resets the hand for reuse.
 */
package com.norrato.cribbage;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norrato.cribbage.model.Card;

public class CardHand {

    private View container;

    private ImageView[] cardsViews;

    /**
     * There are eight slots, and slot i pairs with index i of each flag array; addCard fills them
     * from slot 0 upward.
     */
    private Card[] cards;

    private boolean[] visibleFlags;

    private boolean[] selectedFlags;

    private boolean[] overturnedFlags;

    private int numCards;

    /**
     * Cached count of set selectedFlags, rebuilt from scratch by selectCard and
     * setVisibleSelected.
     */
    private int numSelected;

    /**
     * Starts at 2 and is only stored and returned here; nothing in this class limits selection by
     * it.
     */
    private int numSelectable;

    public CardHand(View container, ImageView[] cardViews) {
        this.container = container;
        this.cardsViews = cardViews;
        this.cards = new Card[8];
        visibleFlags = new boolean[8];
        overturnedFlags = new boolean[8];
        selectedFlags = new boolean[8];
        numCards = 0;
        numSelected = 0;
        numSelectable = 2;
        for (int i = 0; i < 8; i++) {
            visibleFlags[i] = false;
            overturnedFlags[i] = false;
            selectedFlags[i] = false;
        }
    }

    public void addCard(Card card) {

        // A ninth card is logged and dropped rather than thrown, and a null card still takes a
        // slot and raises numCards.
        if (numCards + 1 <= cards.length) {
            numCards = numCards + 1;
            cards[numCards - 1] = card != null ? new Card(card.getOrdinal()) : null;
        } else {
            Log.d("CribbagePro_Hand", "Attempt to add card would exceed max, with card:" + card);
        }
    }

    public Card getCardByLocation(int index) {
        return cards[index];
    }

    /**
     * Returns the backing array itself, so writes through it change the hand without touching
     * numCards or the flags.
     */
    public Card[] getCards() {
        return cards;
    }

    public ImageView[] getCardsViews() {
        return cardsViews;
    }

    public View getContainer() {
        return container;
    }

    public int getNumCards() {
        return numCards;
    }

    public int getNumSelectable() {
        return numSelectable;
    }

    public int getNumSelected() {
        return numSelected;
    }

    public int getNumVisible() {
        int num = 0;
        for (int i = 0; i < 8; i++) {
            if (visibleFlags[i]) {
                num++;
            }
        }
        return num;
    }

    /**
     * Counts only visible slots whose overturned flag equals b, so calls with true and false split
     * the visible count between the two states.
     */
    public int getNumVisibleAndOverturned(boolean b) {
        int num = 0;
        for (int i = 0; i < 8; i++) {
            if (visibleFlags[i] && overturnedFlags[i] == b) {
                num++;
            }
        }
        return num;
    }

    /**
     * The first pass counts selected slots to size the result exactly, and the second copies them
     * in slot order; with slots 1 and 3 selected the result is {cards[1], cards[3]}.
     */
    public Card[] getSelectedCards() {
        int c = 0;
        for (int i = 0; i < numCards; i++) {
            if (selectedFlags[i]) {
                c++;
            }
        }
        Card[] selected = new Card[c];
        c = 0;
        for (int i = 0; i < numCards; i++) {
            if (selectedFlags[i]) {
                selected[c] = cards[i];
                c++;
            }
        }
        return selected;
    }

    /**
     * The result always has length 8, with visible cards packed at the front in slot order and
     * nulls after them; visible slots 0 and 2 give {cards[0], cards[2], null, ...}.
     */
    public Card[] getVisible() {
        Card[] handCards = new Card[8];
        int c = 0;
        for (int i = 0; i < 8; i++) {
            if (visibleFlags[i]) {
                handCards[c] = cards[i];
                c++;
            }
        }
        return handCards;
    }

    public boolean isCardSelected(int index) {
        boolean selected = selectedFlags[index];
        return selected;
    }

    public boolean isCardVisible(int index) {
        boolean visible = visibleFlags[index];
        return visible;
    }

    public boolean isInHand(Card card) {
        for (int i = 0; i < numCards; i++) {
            if (cards[i] != null && cards[i].equals(card)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the flag of the first matching slot, or false when the card is not among the first
     * numCards slots.
     */
    public boolean isOverturned(Card card) {
        boolean overturned = false;
        for (int i = 0; i < numCards; i++) {
            if (cards[i] != null && cards[i].equals(card)) {
                overturned = overturnedFlags[i];
                break;
            }
        }
        return overturned;
    }

    /**
     * A new array replaces the cards, so an array obtained earlier from getCards keeps the old
     * cards; numSelectable is left as it was.
     */
    public void removeAll() {
        numCards = 0;
        numSelected = 0;
        cards = new Card[8];
        for (int i = 0; i < 8; i++) {
            visibleFlags[i] = false;
            overturnedFlags[i] = false;
            selectedFlags[i] = false;
        }
    }

    /**
     * Every slot equal to the card gets the flag, and numSelected is recounted instead of
     * adjusted, so selecting an already selected card is not counted twice. Returns whether any
     * slot matched.
     */
    public boolean selectCard(Card card, boolean selected) {
        boolean found = false;
        for (int i = 0; i < numCards; i++) {
            if (cards[i] != null && cards[i].equals(card)) {
                selectedFlags[i] = selected;
                found = true;
            }
        }
        numSelected = 0;
        for (int i = 0; i < 8; i++) {
            if (selectedFlags[i]) {
                numSelected = numSelected + 1;
            }
        }
        return found;
    }

    public void setAllOverturned(boolean overturn) {
        for (int i = 0; i < numCards; i++) {
            overturnedFlags[i] = overturn;
        }
    }

    public void setAllVisible(boolean visible) {
        for (int i = 0; i < numCards; i++) {
            visibleFlags[i] = visible;
        }
    }

    public void setCardVisible(Card card, boolean visible) {
        for (int i = 0; i < numCards; i++) {
            if (cards[i] != null && cards[i].equals(card)) {
                visibleFlags[i] = visible;
            }
        }
    }

    /**
     * Each non-null card is copied into the slot with the same index and counted; visible and
     * selected flags are cleared, while overturned flags keep their earlier values.
     */
    public void setCards(Card[] newCards, boolean sort) {
        numCards = 0;
        numSelected = 0;
        for (int i = 0; i < 8; i++) {
            cards[i] = null;
            visibleFlags[i] = false;
            selectedFlags[i] = false;
        }
        for (int i = 0; i < newCards.length; i++) {
            if (newCards[i] != null) {
                cards[i] = newCards[i] != null ? new Card(newCards[i].getOrdinal()) : null;
                numCards++;
            }
        }
        if (sort) {
            sortCards();
        }
    }

    public void setCardsViews(ImageView[] cardsViews) {
        this.cardsViews = cardsViews;
    }

    public void setContainer(View container) {
        this.container = container;
    }

    public void setNumSelectable(int numSelectable) {
        this.numSelectable = numSelectable;
    }

    public void setOverturned(Card card, boolean overturn) {
        for (int i = 0; i < numCards; i++) {
            if (cards[i] != null && cards[i].equals(card)) {
                overturnedFlags[i] = overturn;
            }
        }
    }

    /**
     * Only visible slots change, but selected flags left on hidden slots still count toward
     * numSelected.
     */
    public void setVisibleSelected(boolean selected) {
        for (int i = 0; i < 8; i++) {
            if (visibleFlags[i]) {
                selectedFlags[i] = selected;
            }
        }
        numSelected = 0;
        for (int i = 0; i < 8; i++) {
            if (selectedFlags[i]) {
                numSelected = numSelected + 1;
            }
        }
    }

    /**
     * Bubble sort ascending by getType that repeats passes until one makes no swap; equal types
     * never swap, so their order is kept, and pairs involving a null are skipped. Types 3,1,2
     * become 1,3,2 and then 1,2,3 in the first pass, and a second pass confirms no change.
     */
    public void sortCards() {
        boolean changed = true;
        Card flipCard = null;
        do {
            changed = false;
            for (int i = 0; i < numCards - 1; i++) {
                if (cards[i] != null && cards[i + 1] != null && cards[i].getType() > cards[i + 1].getType()) {
                    flipCard = cards[i + 1];
                    cards[i + 1] = cards[i];
                    cards[i] = flipCard;
                    changed = true;
                }
            }
        } while (changed);
    }
}
