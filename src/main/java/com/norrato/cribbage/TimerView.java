/*
 * Draws a countdown timer over the image: an arc for the share of the total time that has elapsed,
 * a thinner arc for the position within the current minute, and the seconds left as text, or a red
 * "!" once time is up. Callers feed it seconds through updateSecondsTotal and updateSecondsPassed
 * and turn it on with setTimerActive; none of these request a redraw, so the caller must
 * invalidate the view. Sizes are converted from dp to pixels once at construction, and the arc
 * bounds are rebuilt whenever the view is resized.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public class TimerView extends ImageView
{    
	protected final int baseWidth = 12;
	/**
	 * Both counts are only read in onDraw; when secondsTotal is zero or no more than
	 * secondsPassed, the alert branch is taken, so the elapsed-fraction division is never reached
	 * with a zero total.
	 */
	protected int       secondsPassed = 0;
	protected int       secondsTotal  = 0;
	protected final Paint remainingPaint = new Paint();
	protected final Paint elapsedPaint   = new Paint();
	protected final Paint textPaint      = new Paint();
	protected final Paint alertPaint     = new Paint();
	private boolean active = false;
	/**
	 * Holds a 1x1 rectangle from setup() until onSizeChanged supplies the real view size, so an
	 * arc drawn before layout is degenerate.
	 */
	private RectF arcBounds = null;

	// Text and stroke sizes; scaled by screen density in setup()
	private float density       = 1;
	private float textSize      = 20.0f;
	private float strokeWidth   = 12.0f;
	private float smallTextSize = 14.0f;
	private float textBaseline  = 33.0f;
	
	public boolean isTimerActive() {
		return active;
	}

	public void setTimerActive(boolean active) {
		this.active = active;
	}

	public TimerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setup();
    }

	private void setup() {

		DisplayMetrics metrics = null;
		// In the layout editor preview no display metrics are read, so the unscaled defaults above
		// are used as pixel sizes.
		if( !isInEditMode() ) {
			metrics = getContext().getResources().getDisplayMetrics();
			density = metrics.density;
			textSize      = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics);
			strokeWidth   = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, metrics);
			smallTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, metrics );
			textBaseline  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.0f, metrics);
		}

        textPaint.setARGB(255, 0, 0, 0);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(1f, 1f, 1f, Color.WHITE);

        alertPaint.setARGB(255, 255, 10, 10);
        alertPaint.setTextSize(textSize);
        alertPaint.setFakeBoldText(true);

        // timer arc paints
        elapsedPaint.setARGB(150, 0, 153, 0);
        elapsedPaint.setAntiAlias(true);
        elapsedPaint.setStyle(Paint.Style.STROKE);
        elapsedPaint.setStrokeWidth(strokeWidth);

        remainingPaint.setARGB(200, 0, 0, 153);
        remainingPaint.setAntiAlias(true);
        remainingPaint.setStyle(Paint.Style.STROKE);
        // The remaining-time arc uses half the elapsed arc's stroke, so the thinner arc shows on
        // top of the wider one along the same path.
        remainingPaint.setStrokeWidth(strokeWidth / 2);

		arcBounds = new RectF( 1, 1, 1, 1 );
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if( active ) {
			int secondsLeft = secondsTotal - secondsPassed;
	
			// Covers both overrun and an unset total of zero; the "!" sits one and a half
			// small-text widths in, where a single digit would be drawn.
			if( secondsLeft <= 0 ) {
				canvas.drawText("!", smallTextSize + (smallTextSize / 2), textBaseline, alertPaint);
			}
			else {
				// Calculate number of degrees remaining assuming 60 seconds per revolution.  Minutes automatically brought to current minute.
				float numDegrees = ((60 - (secondsLeft % 60)) * 1.0f) / 60.0f * 360.0f;
	
	
				// Draw arcs for elapsed and remaining time
				float numDegreesElapsed = ( (secondsPassed * 1.0f) / (secondsTotal * 1.0f) ) * 360.0f;
	
				// Both arcs start at -90 degrees (twelve o'clock) and sweep clockwise; for example
				// with 90 total and 20 passed, 70 are left, so the thin arc sweeps (60 - 10) / 60
				// * 360 = 300 degrees and the wide one sweeps 20 / 90 * 360 = 80 degrees.
				canvas.drawArc(arcBounds, -90, numDegreesElapsed, false, elapsedPaint);
				canvas.drawArc(arcBounds, -90, numDegrees, false, remainingPaint);
	
				// Draw timer number
				String secondsLeftStr = Integer.toString(secondsLeft);
				float offsetX = smallTextSize;
				// A one-digit count is shifted right by half the small text size so it stays
				// roughly centred where a two-digit count would sit; three or more digits get no
				// extra shift.
				offsetX += (secondsLeftStr.length() > 1) ? 0 : smallTextSize / 2;
				canvas.drawText(secondsLeftStr, offsetX, textBaseline, textPaint);
			}
		}
	}

	@Override
	public void onSizeChanged( int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Insetting by half the stroke width keeps the full-width elapsed stroke, which is centred
		// on the arc path, inside the view's edges.
		arcBounds = new RectF( strokeWidth / 2, strokeWidth / 2, getWidth() - (strokeWidth / 2), getHeight() - (strokeWidth / 2) );
	}

	/**
	 * Only stores the value; the caller has to invalidate the view for the new count to appear.
	 */
	public void updateSecondsPassed(int secondsPassed) {
		this.secondsPassed = secondsPassed;
	}
	
	public void updateSecondsTotal(int secondsTotal) {
		this.secondsTotal = secondsTotal;
	}
}
