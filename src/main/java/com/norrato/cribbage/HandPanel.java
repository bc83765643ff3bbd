/*
 * Keeps one hand of up to eight cards, with a visible, overturned and raised (selected) flag for
 * each slot, next to the card ImageViews and container View supplied by the caller. Cards enter
 * through setCards, addCard or setCardAtLocation, each storing a new Card built from the given
 * card's ordinal, and sortCards orders the filled slots by getType. Lookups by card use equals
 * over the first numCards slots, and numRaised is recounted after every selection change.
 */
package com.norrato.cribbage;

import android.view.View;
import android.widget.ImageView;

import com.norrato.cribbage.model.Card;

public class HandPanel {
	/**
	 * Eight slots; only indexes below numCards form the current hand, and higher slots may keep
	 * earlier cards.
	 */
	private Card cards[];
	private boolean visible[];
	private boolean overturned[];
	private boolean raised[];
	private int numCards;
	/**
	 * Count of raised flags across all eight slots, rebuilt by selectCard and setVisibleSelected.
	 */
	private int numRaised;
	private int numSelectable;
	private ImageView cardsViews[];
	private View container;

	public ImageView[] getCardsViews() {
		return cardsViews;
	}

	public void setCardsViews(ImageView[] cardsViews) {
		this.cardsViews = cardsViews;
	}
	
	public HandPanel(View container, ImageView cardsViews[]) {
		this.container = container;
		this.cardsViews = cardsViews;
		cards = new Card[8];
		visible = new boolean[8];
		overturned = new boolean[8];
		raised = new boolean[8];
		numCards = 0;
		numRaised = 0;
		numSelectable = 2;
		for( int i = 0; i < 8; i++) {
			visible[i] = false;
			overturned[i] = false;
			raised[i] = false;
		}
	}
	
	public void setCards( Card[] newCards, boolean doSort ) {
		// for these cards, put them in the hand
		numCards = 0;
		numRaised = 0;
		int i;
		for( i = 0; i < newCards.length; i++) {
			if( newCards[i] != null ) {
				cards[numCards] = newCards[i] == null ? null : new Card( newCards[i].getOrdinal() );
				numCards++;
			}
		}
		if( doSort ) {
			sortCards();
		}
	}
	
	public Card[] getCards() {
		return cards;
	}
	
	/**
	 * numCards is not changed, so writing at or beyond numCards does not add the card to the hand.
	 */
	public void setCardAtLocation( int cardPos, Card card, boolean doSort ) {
		if( card != null ) {
			cards[cardPos] = card == null ? null : new Card( card.getOrdinal() );
		}
		if( doSort ) {
			sortCards();
		}
	}
	
	/**
	 * Sorts the cards in the display panel.
	 **/
	public void sortCards() {
		boolean sorted = false;
		int i;
		Card temp;
	
		// loop until cardDisplayed is sorted
		while( !sorted ) {
			sorted = true;
			for( i = 0; i < numCards - 1; i++) {
				// if card is misplaced (greater than next card) switch it
				if ( cards[i].getType() > cards[i + 1].getType() ) {
					// no longer sorted
					sorted = false;
					// switch
					temp = cards[i+1];
					cards[i+1] = cards[i];
					cards[i] = temp;
				}
			}
		}
	}
	
	/**
	 * Returns the card at the position specified.
	 */
	public Card getCardByLocation(int location) {
		return cards[location];
	}
	
	/**
	 * A ninth card goes past the eight-slot array and throws ArrayIndexOutOfBoundsException.
	 */
	public void addCard(Card newCard) {
		// put the card in the hand
		cards[numCards++] = newCard == null ? null : new Card(newCard.getOrdinal());
	}
	
	public Card[] getSelectedCards() {
		// Counts raised slots first so the result array has the exact length, then fills it in
		// slot order.
		int numSelected = 0;
		for( int i = 0; i < numCards; i++ ) {
			if( raised[i] == true ) {
				numSelected++;
			}
		}
		Card[] ret = new Card[numSelected];
		int j = 0;
		for( int i = 0; i < numCards; i++ ) {
			if( raised[i] == true ) {
				ret[j++] = cards[i];
			}
		}
		return ret;
	}
	
	public void removeAll() {
		// Card references stay in the array but fall outside numCards.
		numCards = 0;
		numRaised = 0;
		for( int i = 0; i < 8; i++) {
			visible[i] = false;
			overturned[i] = false;
			raised[i] = false;
		}
	}
	
	public void setNumSelectable( int numSelectable ) {
		this.numSelectable = numSelectable;
	}
	
	public int getNumSelected() {
		return numRaised;
	}
	
	public int getNumSelectable() {
		return this.numSelectable;
	}
	
	public View getContainer() { return this.container; }

	public void setCardVisible( Card card, boolean v ) {
		for( int i = 0; i < numCards; i++ ) {
			if(( cards[i] != null ) && ( cards[i].equals( card )) ) {
				visible[i] = v;
			}
		}
	}
	
	public boolean isInHand( Card card ) {
		for( int i = 0; i < numCards; i++ ) {
			if(( cards[i] != null ) && ( cards[i].equals( card )) ) {
				return true;
			}
		}
		return false;
	}
	
	public void setAllVisible( boolean v ) {
		for( int i = 0; i < numCards; i++ ) {
			visible[i] = v;
		}
	}
	
	public void setAllOverturned( boolean v ) {
		for( int i = 0; i < numCards; i++ ) {
			overturned[i] = v;
		}
	}
	
	public boolean isCardVisible( int index ) {
		return visible[index];
	}
	
	public int getNumVisible() {
		int numV = 0;
		// Scans all eight slots, including those beyond numCards.
		for( int i = 0; i < 8; i++ ) {
			if( visible[i] ) {
				numV++;
			}
		}
		return numV;
	}

	public Card[] getVisible() {
		int numV = 0;
		// Always length eight, visible cards packed at the front: visible slots 1 and 3 give
		// {cards[1], cards[3], null, ...}.
		Card[] ret = new Card[8];
		for( int i = 0; i < 8; i++ ) {
			if( visible[i] ) {
				ret[numV++] = cards[i];
			}
		}
		return ret;
	}

	public void selectCard( Card card, boolean v ) {
		for( int i = 0; i < numCards; i++ ) {
			// Every slot equal to the card changes, then the count is rebuilt over all eight
			// slots.
			if(( cards[i] != null ) && ( cards[i].equals( card )) ) {
				raised[i] = v;
			}
		}

		numRaised = 0;
		for( int i = 0; i < 8; i++ ) {
			if( raised[i] == true ) {
				numRaised++;
			}
		}
		
	}
	
	public void setVisibleSelected( boolean v ) {
		for( int i = 0; i < 8; i++ ) {
			if( visible[i] == true ) {
				raised[i] = v;
			}
		}
		
		numRaised = 0;
		for( int i = 0; i < 8; i++ ) {
			if( raised[i] == true ) {
				numRaised++;
			}
		}
	}
	
	public boolean isCardSelected( int index ) {
		return raised[index];
	}
	
	public void setOverturned( Card card, boolean v ) {
		for( int i = 0; i < numCards; i++ ) {
			if(( cards[i] != null ) && ( cards[i].equals( card )) ) {
				overturned[i] = v;
			}
		}
	}
	
	public boolean isOverturned( Card card ) {
		for( int i = 0; i < numCards; i++ ) {
			if(( cards[i] != null ) && ( cards[i].equals( card )) ) {
				// Returns the first matching slot's flag; a card not in the hand gives false.
				return overturned[i];
			}
		}
		return false;
	}
	
	public void setContainer( View container ) {
		this.container = container;
	}
}
