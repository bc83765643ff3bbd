package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that auto adjusts text size to fit within the view.
 */
public class AutoResizeTextView extends AppCompatTextView {
	private int layoutWidth;      // Width available for laying out the text
	private RectF              textBounds         = new RectF();  // Bounds of the text measured at the tested size
	private int    maxLines;
	private float  lineSpacingMultiplier = 1.0f;
	private float  lineSpacingExtra      = 0.0f;
	private float  minTextSize           = 20; // Lower bound of the text size search
	private float            maxTextSize;
	private SparseIntArray   textSizeCache;
	/**
	 * On-demand functor object used to test if the text will fit in the designated area if we use specific textSize.
	 */
	private final TextSizeTester sizeTester  = new TextSizeTester() {
		@Override
		public int onTestSize(int textSize, RectF bounds) {
			// Trials change only textPaint, a copy of the view's paint made in initialize, so the
			// displayed size changes only when adjustTextSize applies the result.
			textPaint.setTextSize(textSize);

			String text = getText().toString();
			// A single line is never wrapped: the height is one line's font spacing and the width
			// is the full text width.
			if (getMaxLines() == 1) {
				textBounds.bottom = textPaint.getFontSpacing();
				textBounds.right = textPaint.measureText(text);
			}
			else {
				// Draw using a static layout
				StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
					lineSpacingExtra, true);
				// Check that we have no more than the number of lines allowed
				if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) return 1;
				// The height after wrapping at layoutWidth, including the line spacing passed to
				// the layout.
				textBounds.bottom = layout.getHeight();
				// The widest wrapped line sets the width, truncated to int.
				int maxWidth = -1;
				for (int i = 0; i < layout.getLineCount(); i++)
					if (maxWidth < layout.getLineWidth(i)) maxWidth = (int) layout.getLineWidth(i);
				textBounds.right = maxWidth;
			}

			// availableArea keeps left and top at 0, so moving the measured bounds to the origin
			// makes contains() a pure size comparison.
			textBounds.offsetTo(0, 0);

			// 0 is never returned, so the search never stops early on an exact match.
			return bounds.contains(textBounds) ? -1 : 1;
		}
	};
	private RectF            availableArea;
	private boolean          sizeChanged;
	private TextPaint        textPaint;

	public AutoResizeTextView(Context context) {
		super(context);
		initialize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Binary search over integer pixel sizes from start to end - 1. A negative tester result moves
	 * the search up and a positive one moves it down. If end <= start the loop never runs and
	 * start is returned; for example, start 20 and end 40 first tests size 29.
	 */
	private static int binarySearchTextSize(int start, int end, TextSizeTester sizeTester, RectF availableArea) {
		int lastBest = start;
		int lo       = start;
		int hi       = end - 1;
		int mid      = 0;
		while (lo <= hi) {
			// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows int.
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeTester.onTestSize(mid, availableArea);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			} else return mid;
		}
		// Make sure to return last best
		return lastBest;

	}

	/**
	 * The tester reads this locally tracked value rather than the one stored by TextView.
	 */
	@Override
	public int getMaxLines() { return maxLines; }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// This is the only place sizeChanged is set, and nothing clears it. Until the first size
		// change every refit is skipped, because measured width and height are not yet usable.
		sizeChanged = true;
		textSizeCache.clear();
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) refitText();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		refitText();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		this.lineSpacingMultiplier = mult;
		this.lineSpacingExtra = add;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		this.maxLines = lines;
		refitText();
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		this.maxLines = maxlines;
		refitText();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		refitText();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;
		refitText();
	}

	@Override
	public void setTextSize(float size) {
		// This records an upper bound instead of applying the size. The shown size is chosen by
		// the search.
		maxTextSize = size;
		textSizeCache.clear();
		refitText();
	}

	/*
	 * Re size the font so the specified text fits in the text box assuming the text box is the specified width.
	 */
	private void adjustTextSize(String text) {
		if (!sizeChanged) return;
		int startSize      = (int) minTextSize;
		int heightLimit    = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		availableArea.right = layoutWidth;
		availableArea.bottom = heightLimit;
		// Never allow more lines than there are words in the text.
		super.setMaxLines(maxLines == -1 ? text.split(" ").length : Math.min(text.split(" ").length, maxLines));
		// When maxLines is positive, it is first capped at the number of pieces split on single
		// spaces, so "two of hearts" allows 3 lines. The result is applied in pixels through
		// super, so maxTextSize is not overwritten.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, binarySearchTextSize(startSize, (int) maxTextSize, sizeTester, availableArea));
	}

	private void initialize() {
		textPaint = new TextPaint(getPaint());
		lineSpacingMultiplier = getLineSpacingMultiplier();
		lineSpacingExtra = getLineSpacingExtra();
		maxTextSize = getTextSize();
		availableArea = new RectF();
		textSizeCache = new SparseIntArray();
		// 0 means unset here. The tester treats -1 as no line limit.
		if (maxLines == 0) // no value was assigned during construction
			maxLines = -1;
	}

	/**
	 * Refits the text to the current size of the view.
	 */
	private void refitText() {
		// Do not resize until the view has been given a size
		if (!sizeChanged) return;
		this.adjustTextSize(this.getText().toString());
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) maxLines = 1;
		else maxLines = -1;
		refitText();
	}

	@Override
	public void setTextSize(int unit, float size) {
		Context c = getContext();
		Resources r;

		if (c == null) r = Resources.getSystem();
		else r = c.getResources();
		// maxTextSize is always held in pixels. System resources are used when there is no
		// context.
		maxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		textSizeCache.clear();
		refitText();
	}

	private interface TextSizeTester {
		/**
		 * @param suggestedSize  Size of text to be tested
		 * @param availableSpace available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to text, it will fit inside {@code availableSpace};
		 * an integer > 0 otherwise
		 */
		int onTestSize(int suggestedSize, RectF availableSpace);
	}
}
