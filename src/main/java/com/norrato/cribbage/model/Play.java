/*
 * Tracks the pegging phase of a cribbage hand: the running count, the cards in the current count
 * sequence, every card played so far, the hand passed to the constructor and the unseen cards the
 * opponent might hold. getScores scores a candidate card against the current sequence (15, 31,
 * pairs, and runs through checkRun) and returns null when the count would pass 31, and
 * getTotalScore turns that into a number, with -2 for unplayable. myPlay and opponentPlay commit a
 * card by pushing it onto both stacks and taking it out of that side's pool, and newCount starts a
 * fresh sequence. autoPlay chooses a card by difficulty, pushing trial cards onto the shared
 * in-play stack and total and popping them again, and autoPlay(Card) wraps it in a myPlay/myUnPlay
 * pair so the state is put back afterwards.
 */
package com.norrato.cribbage.model;

import android.util.Log;

import java.util.ArrayList;

public class Play 
{
	/**
	 * Stack for the current count sequence, with its top at numCardsInPlay - 1; newCount empties
	 * it only by resetting the counter, and getScores and checkRun read its newest entries.
	 */
	private Card[] cardsInPlay;
	private int numCardsInPlay;
	/**
	 * Every card committed through myPlay or opponentPlay, kept across newCount; isCardPlayed
	 * searches it.
	 */
	private Card[] cardsPlayed;
	private int numCardsPlayed;	
	/**
	 * Running count of the sequence in cardsInPlay; getScores rejects any card that would take it
	 * past 31.
	 */
	private int total;
	private Difficulty diffLevel;
	/**
	 * Cards that are not in the hand, not the cut and, when pc holds at least two cards, not pc[0]
	 * or pc[1]; the first deckCardsAvail entries are the replies autoPlay tries for the opponent.
	 */
	private Card[] deckCards;
	private int deckCardsAvail;
	/**
	 * Only the first myCardsAvail entries are still playable, because myPlay swaps a played card
	 * to the slot just past that boundary.
	 */
	private Card[] myCards;
	private int myCardsAvail;
	private Card startCard;
	
	/**
	 * Null or empty messages are dropped; the tag is a fixed prefix plus this class's simple name.
	 */
	public static void log(String msg)
	{
		  if (msg != null && msg.length() > 0)
		  {
			  Log.d("CribbagePro_" + Play.class.getSimpleName(),msg);
		  }
	}
	
	
	/**
	 * Reads indices 0 to 3 of h.getCards(), so the hand must hold at least four cards. deckCards
	 * is built by creating all 52 Card indices and filtering them; with pc null or of length one,
	 * pc filters nothing. Four hand cards, the cut and a two-card pc leave 52 - 4 - 1 - 2 = 45
	 * deck cards.
	 */
	public Play(Hand h,Card[] pc,Difficulty d)
	{
		int i,j;
		diffLevel = d;
		myCards = h.getCards();
		myCardsAvail = 4;
		startCard = h.getCut();
		total = 0;
		cardsInPlay = new Card[9];
		cardsPlayed = new Card[9];
		numCardsInPlay = 0;
		numCardsPlayed = 0;
		deckCardsAvail = 0;
		deckCards = new Card[52];
		for (i = 0;i < 52;i++)
		{
			Card c = new Card(i);
			for (j = 0;j < 4;j++)
			{
				// Nulling c marks a hand card so the check below skips it.
				if (c.equals(myCards[j]))
				{
					c = null;
					break;
				}
			}
			if (c != null && !c.equals(startCard))
			{
				if (pc != null)
				{
					if (pc.length > 1)
					{
						if (!c.equals(pc[0]) && 
							!c.equals(pc[1]))
							deckCards[deckCardsAvail++] = c;
					}
					else
						deckCards[deckCardsAvail++] = c;
				}
				else
					deckCards[deckCardsAvail++] = c;
			}
		}
	
	}
	/**
	 * Returns the hand card to play, or null when no card remains or the chosen one would pass 31.
	 * Each available card gets a score in bestPts, with -2 meaning unplayable. Non-STANDARD levels
	 * start from getScores, and every level except CHALLENGING also looks one reply ahead;
	 * STANDARD uses fixed heuristics. numCardsInPlay and total are restored after each trial push.
	 */
	public Card autoPlay()
	{
		int i,j;
		int len = myCardsAvail;
		if (len <= 0)
			return null;
		int bestPts[] = new int[len];
		if (diffLevel != Difficulty.STANDARD)
		{
			for (i = 0;i < myCardsAvail;i++)
			{
				Score[] sl = null;
				sl = getScores(myCards[i]);
				// Except under CHALLENGING, the immediate score is multiplied by deckCardsAvail,
				// because the lookahead below subtracts one opponent reply and adds one follow-up
				// per deck card; for example, 2 points with 40 unseen cards starts at 80. An
				// unplayable card skips the lookahead and becomes -2 times deckCardsAvail.
				bestPts[i] = getTotalScore(sl);
				//***************
				//CORE ALGORITHM
				//***************
				
				if (diffLevel == Difficulty.CHALLENGING)
					bestPts[i] = bestPts[i];
				else
					bestPts[i] = bestPts[i] * deckCardsAvail;
				//***************
				//NEXT OPP 1-DEPTH
				//***************
				if (bestPts[i] >= 0)
				{
					//********************************
					//the lookahead is skipped for CHALLENGING
					//********************************
					if (diffLevel != Difficulty.CHALLENGING)
					{
						// Trial push of my card, so each opponent reply is scored against it; the
						// pop after the deck loop undoes it.
						cardsInPlay[numCardsInPlay++] = myCards[i];
						total += myCards[i].getValue();
						for (j = 0;j < deckCardsAvail;j++)
						{
							Score[] nl = null;
							int npts = 0;
							int k;
	
							nl = getScores(deckCards[j]);
							npts = getTotalScore(nl);
							// Replies that would pass 31 are ignored. Each legal reply's points
							// are subtracted, then the reply is pushed so my other cards can be
							// scored against it.
							if (npts != -2)
							{
								//***************
								//see how the opp's play compares to my other cards
								//***************
								if (i >= myCardsAvail)
									continue;
		
								bestPts[i] -= npts;
								cardsInPlay[numCardsInPlay++] = deckCards[j];
								total += deckCards[j].getValue();
								//************
								//have to now compare this play to my best
								//other card that i can play
								//************
								int totCard2 = 0;
								// totCard2 starts at 0, so an unplayable or pointless follow-up
								// adds nothing; k == i skips the card already on trial.
								for (k = 0;k < myCardsAvail;k++)
								{
									if (k == i)
										continue;
									Score[] nl2 = null;
									int npts2 = 0;
								
									nl2 = getScores(myCards[k]);
									npts2 = getTotalScore(nl2);
									if (npts2 != -2)
									{
										if (npts2 > totCard2)
											totCard2 = npts2;
									}
								}
								bestPts[i] += totCard2;
								// Pop the reply before trying the next deck card.
								numCardsInPlay--;
								total -= deckCards[j].getValue();
							}
						}
						numCardsInPlay--;
						total -= myCards[i].getValue();
					}
				}
			}
		}
		else////STANDARD COMP
		{
			//*******************
			//favour the middle (or near middle) card,
			//other playable cards are capped at 2
			//*******************
			int oddCard = (int)Math.floor(myCardsAvail / 2);
			// STANDARD gives the card at index myCardsAvail / 2 (integer division: 4 cards give
			// index 2, 3 give 1) its points plus four times its ordinal; other playable cards are
			// capped at 2, and unplayable ones stay at -2.
			for (i = 0;i < myCardsAvail;i++)
			{
				bestPts[i] = getTotalScore(getScores(myCards[i]));
				if (bestPts[i] >= 0 && i == oddCard)
					bestPts[i] += myCards[i].getOrdinal() * 4;
				else if (bestPts[i] >= 0)
					//get the neutral scorers out of the way first
					bestPts[i] = Math.min(bestPts[i],2);
			}
		}
		// Picks the highest score and keeps the earliest index on ties. For STANDARD, replacement
		// stops once the best so far is positive: scores {0, 2, 30, 1} pick index 1. If every card
		// scores -2, the check below returns null.
		int myCardChoice = 0;
		int myCardPts = -7000;
		for (i = 0;i < myCardsAvail;i++)
		{
			if (bestPts[i] > myCardPts && 
		((diffLevel != Difficulty.STANDARD) || myCardPts <= 0))
			{
				myCardChoice = i;
				myCardPts = bestPts[i];
			}
		}
		//*****************
		//if the chosen card cannot be played
		//then return null
		//*****************
		if (getTotalScore(getScores(myCards[myCardChoice])) < 0)
			return null;
		return myCards[myCardChoice];
	}
	/**
	 * Predicts the reply to c by committing it with myPlay, running autoPlay, then undoing it with
	 * myUnPlay. Returns null without changing state if c is null or would pass 31.
	 */
	public Card autoPlay(Card c)
	{
		//**********************
		//this method is called to see what would be played
		//given the param card was put out on the table
		//note we have to play it and unplay it
		//this is a hypothetical what-if AI routine
		//**********************
		Score[] sl;
		
		if (c == null)
			return null;
		// myUnPlay adds one to myCardsAvail even when myPlay did not find c in the hand, so the
		// saved count is put back. The hand order can still differ, because myPlay's swap is not
		// reversed.
		int availBefore = myCardsAvail;
		sl = myPlay(c);
		if (sl == null)
			return null;
		Card ac = autoPlay();
		myUnPlay(c);
		myCardsAvail = availBefore;
		return ac;
		
	}
	/**
	 * Returns the length of the longest run made by c and the newest in-play cards, or 0. cArr
	 * holds c followed by the in-play cards, newest first. For each window size i from 3 up to
	 * every card, the first i entries are bubble-sorted by getType and checked for steps of
	 * exactly 1, so a pair inside the window breaks it. For example, 4 and 6 in play with c = 5
	 * sorts to 4, 5, 6 and returns 3.
	 */
	private int checkRun(Card c)
	{
		//must do insert/sort/compare and return appropriately
		boolean bRun = true;
		boolean bSwapped;
		Card[] cArr = new Card[9];
		int i = 0;
		int j;
		int ret = 0;
		
		// Fewer than two cards in play means fewer than three with c, too few for a run.
		if (numCardsInPlay <= 1)
			return 0;
		cArr[0] = c;
		for (j = 1;j <= numCardsInPlay && j < cardsInPlay.length;j++)
			cArr[j] = cardsInPlay[numCardsInPlay - j];
		try
		{
			i = 3;
			while (i <= numCardsInPlay + 1)
			{
				//**********************
				//sort the last i cards until no swaps are left
				//**********************
				bSwapped = true;
				while (bSwapped)
				{
					bSwapped = false;
					j = 0;
					while (j < i - 1)
					{
						Card c1 = cArr[j + 1];
						Card c2 = cArr[j];
						if (c1 != null && c2 != null)
						{
							if (c2.getType() > c1.getType())
							{
								cArr[j + 1] = c2;
								cArr[j] = c1;
								bSwapped = true;
							}
						}
						j++;
					}
				}
				//**********************
				//identify a run
				bRun = true;
				j = 0;
				while (j < i - 1)
				{
					Card c3 = cArr[j + 1];
					Card c4 = cArr[j];
					if (c3 != null && c4 != null)
					{
						if (c3.getType() - c4.getType() != 1)
							bRun = false;
					}
					j++;
				}
				if (bRun)
				{
					ret = i;
				}
				i++;
			}
		}
		catch (Exception e)
		{
  		    // After an exception the longest run found so far is returned.
  		    e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Undoes the last myPlay: c must be the card myPlay pushed last, since this pops the top of
	 * both stacks and subtracts c's value. myCardsAvail is capped at 4.
	 */
	private void myUnPlay(Card c)
	{
		//we will take the last played card off
		cardsInPlay[numCardsInPlay - 1] = null;
		cardsPlayed[numCardsPlayed - 1] = null;
		
		numCardsInPlay--;
		numCardsPlayed--;
		total -= c.getValue();
		myCardsAvail++;
		if (myCardsAvail > 4)
			myCardsAvail = 4;
	}
	public Card[] getCardsPlayed()
	{
		return cardsPlayed;
	}
	public int getNumCardsInPlay()
	{
		return numCardsInPlay;
	}
	public int getNumCardsPlayed()
	{
		return numCardsPlayed;
	}
	/**
	 * Scores playing card now without changing state. Returns null if the count would pass 31, and
	 * an empty array when nothing is in play. Pairs count only consecutive matches from the top:
	 * 7, 7 in play followed by a 7 gives 3 of a kind for 6. With a total of 10, a card of value 5
	 * gives 15 for 2.
	 */
	public Score[] getScores(Card card)
	{
		ArrayList<Score> sl = new ArrayList<Score>();
		
		if (numCardsInPlay == 0)
			return sl.toArray(new Score[sl.size()]);
		if (card.getValue() + total > 31)
			return null;
		if (card.getValue() + total == 15)
			sl.add(new Score(2,"15 for 2",Score.ScoreType.COUNT_15));
		if (card.getValue() + total == 31)
			sl.add(new Score(2,"31 for 2",Score.ScoreType.COUNT_31));
		if (card.getType() == cardsInPlay[numCardsInPlay - 1].getType())
		{
			if (numCardsInPlay > 1 && 
			    card.getType() == cardsInPlay[numCardsInPlay - 2].getType())
			{
				if (numCardsInPlay > 2 && 
				    card.getType() == cardsInPlay[numCardsInPlay - 3].getType())
					sl.add(new Score(12,"4 of a kind for 12",Score.ScoreType.SET));
				else
					sl.add(new Score(6,"3 of a kind for 6",Score.ScoreType.SET));
			}
			else
				sl.add(new Score(2,"2 of a kind for 2",Score.ScoreType.SET));
		}
		//***********************************
		//check unsorted info for a run of ANY length
		//***********************************
		int runLen;
		if ((runLen = checkRun(card)) > 0)
			sl.add(new Score(runLen,"Run of " + runLen + " for " + runLen,Score.ScoreType.RUN));
		return sl.toArray(new Score[sl.size()]);
	}
	public int getTotal()
	{
		return total;
	}
	/**
	 * Maps null from getScores to -2, so autoPlay can tell an unplayable card from a playable card
	 * scoring 0.
	 */
	public int getTotalScore(Score[] slist)
	{
		int i;
		int ret = 0;
	
		if (slist == null)
			return -2;
		for (i = 0;i < slist.length;i++)
		{
			ret += slist[i].getPoints();
		}
		return ret;
	}
	/**
	 * Covers every count sequence, not just the current one, since cardsPlayed is not reset by
	 * newCount.
	 */
	public boolean isCardPlayed(Card c)
	{
		int i;
		for (i = 0;i < numCardsPlayed;i++)
		{
			if (cardsPlayed[i] != null && cardsPlayed[i].equals(c))
				return true;
		}
		return false;
	}
	/**
	 * Scores c against the state before it is added, then pushes it onto both stacks and adds its
	 * value. It then moves c, or the first null slot met, to position myCardsAvail - 1 and shrinks
	 * the playable range. Returns null and changes nothing if c would pass 31.
	 */
	public Score[] myPlay(Card c)
	{
		int i;
		Score[] sl = null;
		
		sl = getScores(c);
		if (sl == null)
			return null;
		cardsInPlay[numCardsInPlay++] = c;
		cardsPlayed[numCardsPlayed++] = c;
		total += c.getValue();
		for (i = 0;i < myCardsAvail;i++)
		{
			if (myCards[i] == null || 
				myCards[i].equals(c))
			{
				//*******************
				//swap to bottom of list
				//and decrement available
				//*******************
				Card tc = myCards[myCardsAvail - 1];
				myCards[myCardsAvail - 1] = myCards[i];
				myCards[i] = tc;
				myCardsAvail--;
				break;
			}
		}
		return sl;	
	}
	/**
	 * cardsPlayed and both card pools keep their state; old cardsInPlay slots are overwritten as
	 * new cards are pushed.
	 */
	public void newCount()
	{
		total = 0;
		numCardsInPlay = 0;
	}
	/**
	 * Same as myPlay, but removes c from deckCards so autoPlay's lookahead stops offering it; if c
	 * is not among the available deck cards, nothing is removed.
	 */
	public Score[] opponentPlay(Card c)
	{
		int i;
		Score[] sl = null;
		
		sl = getScores(c);
		if (sl == null)
			return null;
		cardsInPlay[numCardsInPlay++] = c;
		cardsPlayed[numCardsPlayed++] = c;
		total += c.getValue();
		for (i = 0;i < deckCardsAvail;i++)
		{
			if (!deckCards[i].equals(c))
				continue;
			{
				//*******************
				//swap to bottom of list
				//and decrement available
				//*******************
				Card tc = deckCards[deckCardsAvail - 1];
				deckCards[deckCardsAvail - 1] = deckCards[i];
				deckCards[i] = tc;
				deckCardsAvail--;
			}
			break;
		}
		return sl;	
	}
	/**
	 * Replaces the array reference without touching numCardsPlayed, which isCardPlayed, myPlay and
	 * myUnPlay also use, so set both together.
	 */
	public void setCardsPlayed(Card[] cardsPlayed) 
	{
		this.cardsPlayed = cardsPlayed;
	}
	
	public void setNumCardsInPlay(int numCardsInPlay) 
	{
		this.numCardsInPlay = numCardsInPlay;
	}
	public void setNumCardsPlayed(int numCardsPlayed) 
	{
		this.numCardsPlayed = numCardsPlayed;
	}
	public void setTotal(int total)
	{
		this.total = total;
	}
	
}
