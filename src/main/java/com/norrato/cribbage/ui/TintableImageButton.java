package com.norrato.cribbage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.norrato.cribbage.R;

/**
 * ImageButton that supports live-tinting of a color state list. The tint is
 * applied as a color filter over the drawable and updated whenever the
 * drawable state changes.
 */
@SuppressLint ("AppCompatCustomView")
public class TintableImageButton extends ImageButton {

	// Null when built without attributes or when the attribute is absent. drawableStateChanged
	// checks for this.
	private ColorStateList tintColors;

	public TintableImageButton(Context context) {
		super(context);
	}

	public TintableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readTintAttributes(context, attrs, 0);
	}

	public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readTintAttributes(context, attrs, defStyle);
	}

	/**
	 * Applies {@link #tintColors} over the source drawable.
	 */
	private void applyTint() {
		// Uses 0 when no state in the list matches.
		setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
	}

	/**
	 * Reads the tintable attributes from the provided set.
	 */
	private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
		// Index 0 is the first attribute declared in the styleable.
		tintColors = a.getColorStateList(0);
		a.recycle();
		if (tintColors != null) applyTint();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists need reapplying on state changes. A plain color is set once through
		// setColorFilter.
		if ((tintColors != null) && tintColors.isStateful()) applyTint();
	}

	public void setColorFilter(ColorStateList tintColors) {
		this.tintColors = tintColors;
		super.setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
	}
}
