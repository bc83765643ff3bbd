package com.norrato.cribbage.model;

import android.content.Context;

import com.norrato.cribbage.R;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A card is identified only by its ordinal (0-51). sortKey plays no part in equals or compareTo.
 */
public class Card implements Comparable<Card>, Serializable {
	private static final long serialVersionUID = -7015716739605360672L;

	public static final byte ACE = 0x01;
	public static final byte JACK = 0x0B;
	public static final byte QUEEN = 0x0C;
	public static final byte KING = 0x0D;
	
	/**
	 * Each ordinal fits in a byte because the range is 0-51.
	 */
	public static final byte[] toByteArray(Card[] cards) {
		if(cards.length <= 0) {
			return new byte[0];
		}
		byte[] bytes = new byte[cards.length];
		for(int i=0; i<cards.length; i++) {
			bytes[i] = (byte)cards[i].getOrdinal();
		}
		return bytes;
	}
	
	public static final Card[] fromByteArray(byte[] bytes) {
		if(bytes.length <= 0) {
			return new Card[0];
		}
		Card[] cards = new Card[bytes.length];
		for(int i=0; i<bytes.length; i++) {
			cards[i] = new Card(bytes[i]);
		}
		return cards;
	}
	
	/**
	 * Example: ordinal 23 gives 23 % 13 = 10, which is "J", and 23 / 13 = 1, which is 'H', so the
	 * result is "JH".
	 */
	public static final String toString(int ordinal) {
		String[] nums = {"A","2","3","4","5","6","7","8","9","10","J","Q","K"};
		char[] suits = {'S','H','D','C'};
		String string = nums[(ordinal % 13 + 1) - 1] + suits[ordinal/13];
		
		return string;
	}
	
	private double sortKey;

	private int ordinal;
	
	private int pngResourceId = -1;

	/**
	 * Construct a card from its ordinal value.  See ordinal doc for details.
	 */
	public Card(int ordinal) {
		this(ordinal, 0.0);
	}
	
	/**
	 * Construct a card from its ordinal value.  See ordinal doc for details.
	 */
	public Card(int ordinal, double sortKey) {
		this.ordinal = ordinal;
		this.sortKey = sortKey;
		this.pngResourceId = -1;
	}

	/**
	 * Construct a card from its string name (e.g., "4S" or "JH").
	 */
	public Card(String cardName) {
		this(cardName, 0.0);
	}

	/**
	 * Construct a card from its string name (e.g., "4S" or "JH").
	 */
	public Card(String cardName, double sortKey) {
		// The last character gives the suit and the first gives the rank, so "10" is recognised by
		// its '1'. Lowercase is accepted. Example: "10d" gives 2*13 + 9 = 35. An empty name throws
		// ArrayIndexOutOfBoundsException.
		this.sortKey = sortKey;

		int typeVal, suitVal;

		cardName = cardName.toUpperCase();
		char[] name = new char[cardName.length()];
		cardName.getChars(0, cardName.length(), name, 0);

		switch (name[name.length-1]) {
		case 'S': suitVal = 0; break;
		case 'H': suitVal = 1; break;
		case 'D': suitVal = 2; break;
		case 'C': suitVal = 3; break;
		default: throw new IllegalArgumentException();
		}

		switch (name[0]) {
		case 'A': typeVal = 0; break;
		case '2': typeVal = 1; break;
		case '3': typeVal = 2; break;
		case '4': typeVal = 3; break;
		case '5': typeVal = 4; break;
		case '6': typeVal = 5; break;
		case '7': typeVal = 6; break;
		case '8': typeVal = 7; break;
		case '9': typeVal = 8; break;
		case '1': typeVal = 9; break; // "10"
		case 'J': typeVal = 10; break;
		case 'Q': typeVal = 11; break;
		case 'K': typeVal = 12; break;
		default: throw new IllegalArgumentException();
		}

		ordinal = (suitVal*13) + typeVal;
		pngResourceId = -1;
	}

	@Override
	public boolean equals(Object otherCard) {
		if (otherCard == null) return false;
		if (!(otherCard instanceof Card)) return false;
		return (((Card)otherCard).getOrdinal() == ordinal);
	}

	@Override
	public int hashCode() {
		return ordinal;
	}

	public String getDescription() {
		String[] nums = new String[]{"Ace", "2", "3", "4", "5",
				"6", "7", "8", "9", "10", "Jack", "Queen", "King"};
		String[] suits = new String[]{"Spades", "Hearts", "Diamonds", "Clubs"};
		String name = "Unavailable";
		try {
			name = nums[this.getType()-1] + " of " + suits[this.getSuit()];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	private String getPngName(Context context) {
		String[] nums = new String[]{"a", "2", "3", "4", "5",
				"6", "7", "8", "9", "10", "j", "q", "k"};
		String[] suits = new String[]{"s", "h", "d", "c"};
		// Example: ordinal 22 (ten of hearts) gives "h10".
		String name = suits[this.getSuit()] + nums[this.getType()-1];
		return name;
	}
	
	/**
	 * A resource id is cached only after a successful lookup. A failed lookup returns -1 and is
	 * retried on every call.
	 */
	public int getImageResourceId(final Context context) {
		if(pngResourceId != -1) {
			return pngResourceId;
		}
		Field pngField;
		int png = -1;
		try {
			pngField = R.drawable.class.getDeclaredField( getPngName(context) );
			png = pngField.getInt( null );
			pngResourceId = png;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return png;
	}

	/**
	 * The unique ordinal value of this card.
	 * 
	 * The first 13 (0-12) are Spades.  
	 * 13-25 are Hearts.  
	 * 26-38 are Diamonds.
	 * 39-51 are Clubs.
	 * 
	 * Position in suit rank A,2,3,4,5,6,7,8,9,10,J,Q,K.
	 * 
	 * @see #getType() 
	 * @see #getSuit()
	 */
	public int getOrdinal() {
		return ordinal;
	}
	
	public double getSortKey() {
		return sortKey;
	}

	/**
	 * Suit from 0 to 3, with Spades = 0.  
	 * See ordinal doc for details.
	 * 
	 * @see #getOrdinal()
	 */
	public int getSuit() {
		return ordinal / 13;
	}

	/**
	 * Type (1-13) of Card, with Ace = 1, Jack = 11, Queen = 12, King = 13.
	 * See ordinal doc for details.
	 * 
	 * @see #getOrdinal()
	 */
	public int getType() {
		return (ordinal % 13) + 1;
	}

	/**
	 * Value (1-10) of Card, with Ace = 1, Jack = 10, Queen = 10, King = 10.
	 * See ordinal doc for details.
	 * 
	 * @see #getType()
	 */
	public int getValue() {
		// Ace = 1, Two = 2 etc. to Ten = 10, then Jack = 10, Queen = 10, King = 10. 
		int result = getType();
		if (result >= 11) result = 10;
		return result;
	}
	
	
	/**
	 * Orders by descending ordinal, so the higher ordinal sorts first. A null argument gives -1.
	 */
	@Override
	public int compareTo(Card otherCard) {
		if (otherCard == null) return -1;
		return otherCard.getOrdinal() - ordinal;
	}
	
	public String toString() {
		return Card.toString(ordinal);
	}
	
	public void setSortKey(double sortKey) {
		this.sortKey = sortKey;
	}
}
