/*
 * An image view that reads an axis value from its styled attributes when inflated, logs each size
 * change and passes the new width and height to an optional listener. The board's 433 by 140
 * proportions are kept as constants on the view.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class BoardImage extends ImageView {

	static private void log(String msg) {
		Log.d("CribbagePro_BoardImage", msg);
	}

	public static enum Axis {
		width, height
	};

	final float boardWidth = 433.0f;
	final float boardHeight = 140.0f;
	/**
	 * 140 / 433, about 0.323 height per unit of width.
	 */
	final float aspectRatio = boardHeight / boardWidth;
	
	private OnSizeChangedListener onSizeChangedListener = null;
	private Axis axis = Axis.width;

	public BoardImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        TypedArray a = context.obtainStyledAttributes(
        		attrs,
                R.styleable.BoardImage, 0, 0);
        
        String axisString = a.getString(0);
        // Axis.valueOf only accepts the exact text "width" or "height", and throws
        // IllegalArgumentException for anything else; a missing attribute falls back to width.
        axis = axisString == null ? Axis.width : Axis.valueOf(axisString);
        if (axis == null)
        	axis = Axis.width;
    	// Recycled only after the attribute has been read, because the TypedArray must not be used
    	// once recycled.
    	a.recycle();

		applyAttributes(attrs, 0);
	}

	public BoardImage(Context context, AttributeSet attrs, int defStyle) {
		// This constructor does not read the axis attribute, so axis keeps its width default.
		super(context, attrs, defStyle);

		applyAttributes(attrs, defStyle);
	}

	private void applyAttributes(AttributeSet attrs, int defStyle) {
	}
	
	public static abstract class OnSizeChangedListener {
		public abstract void onSizeChanged(int w, int h);
	}

	public OnSizeChangedListener getOnSizeChangedListener() {
		return onSizeChangedListener;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		log("*-*-* onSizeChanged h:" + h + " w:" + w + " oldh: " + oldh + " oldw:" + oldw);
		// With no listener set, a size change is only logged; the listener receives just the new
		// size, not the old one.
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h);
		}
    }

	public void setOnSizeChangedListener(OnSizeChangedListener l) {
		this.onSizeChangedListener = l;
	}

}
