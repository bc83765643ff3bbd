/*
 * Adds fields to a card's slide animation so the target image view, a list of destination views
 * and a last-card flag travel with the animation and can be read back from it later.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Translate animation that also carries the destination views of a dealt card
 * and whether it is the last card of the deal.
 */
public class DealTranslateAnimation extends TranslateAnimation {

	/**
	 * All three fields start null or false and change only through the setters. The list is held
	 * by reference, so the caller's later changes to it are visible here.
	 */
	private ImageView		destinationImageView	= null;
	private ArrayList<ImageView>		destinations			= null;
	private boolean			lastCard				= false;

	public DealTranslateAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DealTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue,
			int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
	}

	public ImageView getDestinationImageView() {
		return destinationImageView;
	}

	public ArrayList<ImageView> getDestinations() {
		return destinations;
	}

	public boolean isLastCard() {
		return lastCard;
	}

	public void setDestinationImageView(ImageView destinationImageView) {
		this.destinationImageView = destinationImageView;
	}

	public void setDestinations(ArrayList<ImageView> destinations) {
		this.destinations = destinations;
	}

	public void setLastCard(boolean lastCard) {
		this.lastCard = lastCard;
	}
}
