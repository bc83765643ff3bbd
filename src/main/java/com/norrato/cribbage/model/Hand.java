package com.norrato.cribbage.model;

import androidx.collection.SparseArrayCompat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A four-card hand plus the cut in slot 4. The score and its breakdown are cached until the cards
 * or the cut change.
 */
public class Hand implements Serializable {
	private static final long serialVersionUID = -235029822237289854L;

	private Card[] cards;
	private boolean scored;
	private boolean manuallyScored;
	private int scoreRequested;
	private int handScore;
	private boolean dealer;
	private boolean isCrib;
	private Score[] scoredCardsList;
	
	/**
	 * Cut cards tried by the CHALLENGING discard search; any that were dealt to the player are
	 * skipped.
	 */
	private static final Card[] challengingConcernedCutCards = 
		{new Card(4), new Card(17), new Card(30), new Card(43), 
		new Card(9), new Card(22), new Card(35), new Card(48) };
		
	
	public Hand() {
		cards = new Card[5];
		scored = false;
		manuallyScored = false;
		scoreRequested = 0;
		isCrib = false;
		scoredCardsList = null;
	}
	
	public Hand(Hand hand) {
		this(hand, true);
	}
	
	/**
	 * Cards are copied by ordinal. Without copyScores, or with no breakdown to copy, scored is
	 * cleared so the next getScores rescores.
	 */
	public Hand(Hand hand, boolean copyScores) {
		this.scored = hand.scored;
		this.manuallyScored = hand.manuallyScored;
		this.scoreRequested = hand.scoreRequested;
		this.handScore = hand.handScore;
		this.isCrib = hand.isCrib;
		this.cards = new Card[5];
		for (int i = 0; i < hand.cards.length; i++) {
			if (hand.cards[i] != null) this.cards[i] = new Card(hand.cards[i].getOrdinal());
		}
		
		if (copyScores && hand.scoredCardsList != null) {
			scoredCardsList = new Score[hand.scoredCardsList.length];
			for (int i = 0; i < scoredCardsList.length; i++) {
				if (hand.scoredCardsList[i] != null) scoredCardsList[i] = new Score(hand.scoredCardsList[i]);
			}
		}
		else {
			this.scored = false;
			this.scoredCardsList = null;
		}	
	}
	
	public Card[] getCards() {
		return cards;
	}
	
	public Card getCut() {
		return cards[4];
	}
	
	public int getScoreRequested() {
		return scoreRequested;
	}
	
	/**
	 * A manually scored hand returns null here even though it counts as scored.
	 */
	public Score[] getScores() {
		if (!scored || scoredCardsList == null) {
			score();
		}
		return (manuallyScored ? null : scoredCardsList);
	}
	
	public boolean isCrib() {
		return isCrib;
	}
	
	public boolean isDealer() {
		return dealer;
	}
	
	public boolean isManuallyScored() {
		return manuallyScored;
	}
	
	public boolean isScored() {
		return scored;
	}
	
	public int score() {
		return score(false);
	}
	
	/**
	 * Only the first four entries are read, so newCards needs at least four slots; the cut is left
	 * as it is.
	 */
	public void setCards(Card[] newCards) {
		for (int i=0;i<4;i++) {
			cards[i] = (newCards[i] == null ? null : new Card(newCards[i].getOrdinal()));
		}
		scored = false;
		manuallyScored = false;
	}
	
	public void setCrib(boolean isCrib) {
		this.isCrib = isCrib;
	}
	
	public void setCut(Card cutCard) {
		cards[4] = (cutCard == null ? null : new Card(cutCard.getOrdinal()));
		scored = false;
		manuallyScored = false;
	}
	
	public void setDealer(boolean dealer) {
		this.dealer = dealer;
	}
	
	/**
	 * Marking the hand scored makes score() return handScore without counting the cards.
	 */
	public void setManualScore(int scoreRequested, int handScore) {
		manuallyScored = true;
		this.scoreRequested = scoreRequested;
		this.handScore = handScore;
		scored = true;
	}
	
	/**
	 * Bubble sort by type over the four hand cards only; the cut stays in slot 4. All four must be
	 * non-null.
	 */
	public void sortCards() {
		boolean reeval;
		do {
			reeval = false;
			for (int i=0;i<3;i++) {
				if (cards[i].getType() > cards[i+1].getType()) {
					Card swap = cards[i+1];
					cards[i+1] = cards[i];
					cards[i] = swap;
					reeval = true;
				}
			}
		} while (reeval);
	}
	
	public String toString() {
		return Arrays.deepToString(cards);
	}
	
	private Score[] convertSparseArray( SparseArrayCompat<Score> sparseArray ) {
		int size = sparseArray.size();
		Score[] arr = new Score[size];
		for ( int i = 0; i < size; i++ ) {
			arr[i] = sparseArray.get( i );
		}
		return arr;
	}
	
	private static int getStandardHighHandIndex( Card[] fullHand ) {
		return getStandardHighHandIndex( fullHand, true );
	}
	
	/*
	 * Returns the type of the middle card of the hand, or 0 when low cards are checked and
	 * that type is below 6. If the middle card can't be read, the middle index is returned.
	 */
	private static int getStandardHighHandIndex( Card[] fullHand, boolean checkPairs ) {
		if ( fullHand == null ) {
			return 0;
		}
		else {
			// For six dealt cards this is (6 - 1) / 2 = 2 in integer division.
			int midPoint = (int) (Math.floor( ( fullHand.length - 1 ) / 2 ));
			try {
				int midPointValue = fullHand[ midPoint ].getType();
				return ( midPointValue < 6 && checkPairs ? 0 : midPointValue );
			}
			catch ( Exception e ) {
				e.printStackTrace();
				return midPoint;
			}
		}
	}
	
	/**
	 * Selects the cards to keep from the specified 6-card full hand.
	 * Which strategy to use is decided based on the difficulty.
	 * @param handDealt - The array of 6 dealt cards
	 * @param discardedCards - will be populated with the discarded cards
	 * @param difficulty - the difficulty dictates the strategy to be used
	 * @param allowChallengerOverride - not used
	 * @return a Hand representing the chosen cards to keep
	 */
	public static Hand selectDiscards( Card[] handDealt, Card[] discardedCards, Difficulty difficulty, boolean allowChallengerOverride ) {
		final Card[] handToKeep = new Card[ 4 ];
		
		// Choosing 4 of 6 cards gives C(6,4) = 15 combinations.
		final int MAX_HANDS_TO_KEEP = 15;
		int currentHandsToKeep = 0;
		
		/*
		 * currentHandToKeep keeps a reference to all 15 possible combinations of hands to keep
		 * ([0][1][2][3], [0][1][2][4], etc.)
		 * We also track the score for each hand to keep so we can eventually choose the "best" hand
		 * to keep
		 */
		Hand[] currentHandToKeep = new Hand[ MAX_HANDS_TO_KEEP ];
		int[] handToKeepScore = new int[ MAX_HANDS_TO_KEEP ];
		
		// Indices rise strictly, so each combination appears once in lexicographic order:
		// [0,1,2,3], [0,1,2,4], ... [2,3,4,5].
		for ( int addCard1 = 0; addCard1 < 3; addCard1++ ) {
			for ( int addCard2 = addCard1 + 1; addCard2 < 4; addCard2++ ) {
				for ( int addCard3 = addCard2 + 1; addCard3 < 5; addCard3++ ) {
					for ( int addCard4 = addCard3 + 1; addCard4 < 6; addCard4++ ) {
						handToKeep[ 0 ] = handDealt[ addCard1 ];
						handToKeep[ 1 ] = handDealt[ addCard2 ];
						handToKeep[ 2 ] = handDealt[ addCard3 ];
						handToKeep[ 3 ] = handDealt[ addCard4 ];
						Hand h = new Hand();
						h.setCards(handToKeep);
						currentHandToKeep[ currentHandsToKeep++ ] = h;
					}
				}
			}
		}
		
		Hand bestHand = null;
		
		if (difficulty == Difficulty.STANDARD) {
			// The simplistic standard play picks the combination indexed by the middle card's type
			bestHand = currentHandToKeep[ getStandardHighHandIndex( handDealt ) ];
		}
		/* For the challenging computer we pick some specific cut cards to look for and then choose the 
		 * hand to keep based on that
		 */
		else if (difficulty == Difficulty.CHALLENGING) { // specific cut card analysis
			// The sum covers at most eight cuts, fewer when some of the cards above were dealt.
			final int len = challengingConcernedCutCards.length;
			
			int highestExpectedValue = 0;
			int bestExpectedHandIndex = 0;
			
			for ( int keepIdx = 0; keepIdx < currentHandsToKeep; keepIdx++ ) {
				handToKeepScore[ keepIdx ] = 0; 
				for ( int i = 0; i < len; i++ ) {
					// Only calculate a score based on if it's not one of the cards in the hand
					final int ordinal = challengingConcernedCutCards[ i ].getOrdinal();
					boolean doCalc = true;
					checkCut: for ( int cardIndex = 0; cardIndex < 6; cardIndex++ ) {
						if ( handDealt[ cardIndex ].getOrdinal() == ordinal ) {
							doCalc = false;
							break checkCut;
						}
					}
					if ( doCalc ) {
						final Card cutCard = new Card( ordinal );
						currentHandToKeep[ keepIdx ].setCut( cutCard );
						handToKeepScore[ keepIdx ] += currentHandToKeep[ keepIdx ].score( true );
						// Clearing the cache is needed because score() returns handScore while
						// scored is true.
						currentHandToKeep[ keepIdx ].scoredCardsList = null;
						currentHandToKeep[ keepIdx ].scored = false;
					}
				}
				// Keep the hand with the highest "expected" score
				if ( handToKeepScore[ keepIdx ] > highestExpectedValue ) {
					highestExpectedValue = handToKeepScore[ keepIdx ];
					bestExpectedHandIndex = keepIdx;
				}
			}
			
			bestHand = currentHandToKeep[ bestExpectedHandIndex ];
		}
		else { // difficulty == BRUTAL: every possible cut card is tried
			int highestExpectedValue = 0;
			int bestExpectedHandIndex = 0;
			
			for ( int keepIdx = 0; keepIdx < currentHandsToKeep; keepIdx++ ) {
				handToKeepScore[ keepIdx ] = 0; 
				// With six dealt ordinals skipped, each hand is scored against 46 cuts.
				for ( int i = 0; i < 52; i++ ) {
					// Only calculate a score based on if it's not one of the cards in the hand
					boolean ignore = false;
					checkCut: for ( int cardIndex = 0; cardIndex < 6; cardIndex++ ) {
						if ( handDealt[ cardIndex ].getOrdinal() == i ) {
							ignore = true;
							break checkCut;
						}
					}
					if ( !ignore ) {
						currentHandToKeep[ keepIdx ].setCut( new Card( i ) );
						// score() passes false, so flushes count here. The CHALLENGING search
						// passes true and leaves them out.
						handToKeepScore[ keepIdx ] += currentHandToKeep[ keepIdx ].score();
						currentHandToKeep[ keepIdx ].scoredCardsList = null;
						currentHandToKeep[ keepIdx ].scored = false;
					}
				}
				// Keep the hand with the highest "expected" score
				if ( handToKeepScore[ keepIdx ] > highestExpectedValue ) {
					highestExpectedValue = handToKeepScore[ keepIdx ];
					bestExpectedHandIndex = keepIdx;
				}
			}
			
			// The returned hand still holds the last cut tried in slot 4.
			bestHand = currentHandToKeep[ bestExpectedHandIndex ];
		}
		
		/* 
		 * So now we know which hand to keep, every dealt card that is not part of it
		 * is copied into the discards.
		 */
		final Card[] failsafeBestHandToKeep = bestHand.getCards();
		int ndx = 0;
		// Dealt cards that match no kept card go to discardedCards as new copies. With six
		// distinct cards exactly two are written.
		for ( int diffBetweenDealtAndBest = 0; diffBetweenDealtAndBest < 6; diffBetweenDealtAndBest++ ) {
			boolean keep = false;
			loop: for ( int cardIndex = 0; cardIndex < 4; cardIndex++ ) {
				if ( handDealt[ diffBetweenDealtAndBest ].equals( failsafeBestHandToKeep[ cardIndex ] ) ) {
					// We want to keep it
					keep = true;
					break loop;
				}
			}
			if ( !keep ) {
				discardedCards[ ndx++ ] = new Card( handDealt[ diffBetweenDealtAndBest ].getOrdinal() );
			}
		}
		
		return bestHand;
	}
	
	public boolean contains(Card testCard) {
		if (cards != null) {
			for (int i=0,len=cards.length;i<len;i++) {
				if (cards[i] != null && cards[i].equals(testCard)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Sorts the given array in place by type, ascending, and returns that same array.
	 */
	public static Card[] sortCards( Card[] hand ) {
		Arrays.sort( hand, new Comparator<Card>() {
			public int compare( Card c1, Card c2 ) {
				return c1.getType() - c2.getType();
			}
		});
		return hand;
	}
	
	/**
	 * Sorts cardSet in place. Returns its length when the types are consecutive, else 0. {5,3,4}
	 * gives 3; {3,3,4} gives 0 because a repeated type breaks the run.
	 */
	private int checkRun(int[] cardSet) {
		try {
			boolean sorted = false;
			while (!sorted) {
				sorted = true;
				for (int i=0;i<cardSet.length-1;i++) {
					if (cardSet[i] > cardSet[i+1]) {
						sorted = false;
						int tmp = cardSet[i+1];
						cardSet[i+1] = cardSet[i];
						cardSet[i] = tmp;
					}
				}
			}
			
			boolean scored = true;
			for (int i=0;i<cardSet.length-1;i++) {
				if (cardSet[i+1] - cardSet[i] != 1) {
					scored = false;
					break;
				}
			}
			if (scored) return cardSet.length;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * When the flag is true the flush check is skipped. Other combinations are always counted.
	 */
	private int score(boolean brutalAmericanFlushPreference) {
		if (scored) return handScore;
		
		int scoreRet = 0;
		
		SparseArrayCompat<Score> scoreList = new SparseArrayCompat<Score>();
		for (int i=0;i<4;i++) {
			// A null among the first four cards returns the nobs points found so far, and nothing
			// is cached.
			if (cards[i] != null && cards[i].getType() == 11 && cards[i].getSuit() == cards[4].getSuit()) {
				scoreRet++;
				scoreList.append(scoreList.size(), new Score(1, "'His Nobs' for 1", new Card[] {cards[i]}, Score.ScoreType.NOBS));
				
			}
			else if (cards[i] == null) return scoreRet;
		}
		
		
		/*
		 * This takes care of all the 2 card combos in the hand
		 */
		for (int i=0;i<4;i++) {
			// Covers all ten pairs among the five cards, the cut included.
			for (int j=i+1;j<5;j++) {
				// Check for pairs
				if (cards[i] != null && cards[j] != null && cards[i].getType() == cards[j].getType()) {
					scoreRet += 2;
					scoreList.append(scoreList.size(), new Score(2, "2 of a Kind for 2", new Card[] {cards[i], cards[j]}, Score.ScoreType.SET));
				}
				
				// Check for 15s
				if (cards[i] != null && cards[j] != null && cards[i].getValue() + cards[j].getValue() == 15) {
					scoreRet += 2;
					scoreList.append(scoreList.size(), new Score(2, "15 for 2", new Card[] {cards[i], cards[j]}, Score.ScoreType.COUNT_15));
				}
			}
		}
		
		boolean perfectRun = false;
		int[] fiveCardRun = new int[5];
		for (int i=0;i<5;i++) fiveCardRun[i] = cards[i].getType();
		int multiplier = checkRun(fiveCardRun);
		
		// A five-card run keeps shorter runs from being counted again below.
		if (multiplier != 0) perfectRun = true;
		
		
		if (multiplier > 0) {
			scoreRet += multiplier;
			scoreList.append(scoreList.size(), new Score(multiplier, "Run of " + multiplier + " for " + multiplier, cards, Score.ScoreType.RUN));
		}
		
		// Four card combos; runs of four only count when there is no run of five
		boolean fourCardRun = false;
		// Goes through the five four-card subsets of the five cards.
		for (int i=0;i<2;i++) {			
			for (int j=i+1;j<3;j++) {
				for (int k=j+1;k<4;k++) {
					for (int l=k+1;l<5;l++) {
						if (cards[i] != null && cards[j] != null && cards[k] != null && cards[l] != null && (cards[i].getValue() + cards[j].getValue() + cards[k].getValue() + cards[l].getValue() == 15)) {
							scoreRet += 2;
							scoreList.append(scoreList.size(), new Score(2, "15 for 2", new Card[] {cards[i], cards[j], cards[k], cards[l]}, Score.ScoreType.COUNT_15));
						}
						if (!perfectRun) {
							int[] multirun = new int[] {cards[i].getType(), cards[j].getType(), cards[k].getType(), cards[l].getType()};
							
							int mult = checkRun(multirun);
							if (mult != 0) fourCardRun = true;
							if (mult > 0) {
								scoreRet += mult;
								scoreList.append(scoreList.size(), new Score(mult, "Run of " + mult + " for " + mult, new Card[] {cards[i], cards[j], cards[k], cards[l]}, Score.ScoreType.RUN));
							}
						}
					}
				}
			}
		}

		// Three card combos; runs of three only count when there is no longer run
		for (int i=0;i<3;i++) {
			for (int j=i+1;j<4;j++) {
				for (int k=j+1;k<5;k++) {
					if (cards[i] != null && cards[j] != null && cards[k] != null && (cards[i].getValue() + cards[j].getValue() + cards[k].getValue() == 15)) {
						scoreRet += 2;
						scoreList.append(scoreList.size(), new Score(2, "15 for 2", new Card[] {cards[i], cards[j], cards[k]}, Score.ScoreType.COUNT_15));
					}
					if (!perfectRun && !fourCardRun) {
						multiplier = checkRun(new int[] {cards[i].getType(), cards[j].getType(), cards[k].getType()});
						if (multiplier > 0) {
							scoreRet += multiplier;
							scoreList.append(scoreList.size(), new Score(multiplier, "Run of " + multiplier + " for " + multiplier, new Card[] {cards[i], cards[j], cards[k]}, Score.ScoreType.RUN));
						}
					}
				}
			}
		}
		
		// Next check for a flush
		boolean sameSuit = true;
		if ( !brutalAmericanFlushPreference) {
			for (int i=0;i<3 && sameSuit;i++) {
				if (cards[i].getSuit() != cards[i+1].getSuit()) sameSuit = false;
			
			}
			
			if (sameSuit) { 
				// A crib flush needs all five cards in one suit. A hand flush scores 4, plus 1
				// when the cut matches.
				if (isCrib) {
					if (cards[4].getSuit() == cards[0].getSuit()) {
						scoreRet += 5;
						scoreList.append(scoreList.size(), new Score(5, "Flush for 5", cards, Score.ScoreType.FLUSH));
					}
				}
				else {
					int points = 4;
					
					if (cards[4].getSuit() == cards[0].getSuit()) {
						points++;
						scoreList.append(scoreList.size(), new Score(5, "Flush for 5", cards, Score.ScoreType.FLUSH));
					}
					else {
						scoreList.append(scoreList.size(), new Score(4, "Flush for 4", new Card[] {cards[0], cards[1], cards[2], cards[3]}, Score.ScoreType.FLUSH));
					}
					scoreRet += points;
				}
			}
		}
		
		int total = cards[0].getValue() + cards[1].getValue() + cards[2].getValue() + cards[3].getValue() + cards[4].getValue();
		if (total == 15) {
			scoreRet += 2;
			scoreList.append(scoreList.size(), new Score(2, "15 for 2", cards, Score.ScoreType.COUNT_15));
		}
	
		handScore = scoreRet;
		// scoreRequested follows the computed score, so only setManualScore sets it apart from
		// handScore.
		scoreRequested = scoreRet;
		scoredCardsList = convertSparseArray(scoreList);
		scored = true;
		return scoreRet;
	}
}
