/*
 * Shows a player picture in one of two ways. Either it is a network or local bitmap with an
 * optional username label, or it is an avatar built from layered part images. onDraw picks the
 * mode. A local bitmap, or a missing, disabled or edit-mode avatar, leaves the picture to the base
 * image view and may draw only the label. Otherwise every avatar part is decoded and stacked in a
 * fixed order within the padded area. setLocalImageBitmap stores the bitmap, and onLayout applies
 * it after the requested layout pass.
 */
package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.norrato.cribbage.BitmapCache;
import com.norrato.cribbage.Preferences;
import com.norrato.cribbage.R;
import com.norrato.cribbage.model.Avatar;

public class AvatarImage extends NetworkImageView {
	protected final Paint overlayPaint = new Paint();
	private   TypedArray  backgroundColors;
	/**
	 * Bitmap from setLocalImageBitmap; it is applied in onLayout, not at once.
	 */
	private   Bitmap      localBitmap;
	private   boolean     hasLocalBitmap;
	/**
	 * Padded content rectangle that every avatar layer is scaled into; it is rebuilt on every
	 * draw.
	 */
	Rect  overlayBounds;
	private Avatar   avatar            = null;
	private float    overlayTextSize   = 10;
	private String   usernameText      = null;

	public AvatarImage(Context context) {
		super(context);
		initialize(context);
	}

	public AvatarImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AvatarImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public Avatar getAvatar() { return this.avatar; }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); // let the ImageView draw the bitmap if it has one

		int fullWidth = (getWidth()  - getPaddingLeft() - getPaddingRight());
		int fullHeight = (getHeight() - getPaddingTop() - getPaddingBottom());

		// Allocated on the first draw, then updated on every draw from the current size and padding.
		if (overlayBounds == null) overlayBounds = new Rect();
		overlayBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		// The composite branch runs only with an enabled avatar, no local bitmap and outside edit
		// mode. So backgroundColors, which is loaded only outside edit mode, is always present
		// when that branch reads it.
		if (hasLocalBitmap || (avatar == null || !avatar.isEnabled() || isInEditMode())) {
			if (!hasLocalBitmap && (usernameText != null) && (usernameText.length() > 0)) {
				overlayPaint.setTextSize(overlayTextSize);
				float textWidth = overlayPaint.measureText(usernameText);
				// Shrinks the label once by 10% when it is wider than the view; textWidth keeps
				// the full-size measure for centring.
				if (textWidth > getWidth()) overlayPaint.setTextSize(overlayTextSize * 0.9f);

				Paint.FontMetrics fontMetrics = overlayPaint.getFontMetrics();
				// Only the descent below the baseline is used, so y below is a baseline slightly
				// above the vertical centre.
				float             textHeight  = fontMetrics.bottom; // number of pixels below the baseline

				float x = (getWidth() - textWidth) / 2F;
				// Clamping keeps the label start at least one pixel inside the top-left when the
				// text is larger than the view.
				if (x < 1) x = 1;
				float y = (getHeight() - textHeight) / 2F;
				if (y < 1) y = 1;
				canvas.drawText(usernameText, x, y, overlayPaint);
			}
		}
		else {
			if (avatar != null) {
				try {
					Resources   res = getResources();
					if (avatar.isEnabled()) {
						boolean male       = avatar.isMale();
						int     gender     = male ? 0 : 1;
						// Integer division by 4 happens before floor, so head 5 gives (1 + 1) * 10
						// = 20. This default index is used for a mouth or nose value of 0.
						int     faceId     = (int) (Math.floor(avatar.getHead() / 4) + 1) * 10;
						int     background = avatar.getBackground();
						if (background > 0)
							canvas.drawColor(backgroundColors.getColor(background - 1, 0));

						int pattern = avatar.getPattern();
						int foreground = avatar.getForeground();

						if (pattern > 0) {// draw additions
							Drawable patternDrawable = res.getDrawable(Avatar.getAvatarComponentResourceId(gender, 12, pattern));
							patternDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + fullWidth, getPaddingTop() + fullHeight);

							// The pattern is tinted with the foreground colour. Unlike background,
							// foreground is used without subtracting 1.
							patternDrawable.setColorFilter(backgroundColors.getColor(foreground, 0), PorterDuff.Mode.SRC_ATOP);
							patternDrawable.draw(canvas);
						}

						if (!male && (avatar.getHair() > 0)) { // draw hairpin
							int hair = avatar.getHair();
							if ((hair % 8) != 0) {
								// Same block-of-eight offset as the editor grid, but hair values
								// of 40 or more give offset 0 here.
								int hairPinIndex = (hair < 8)  ?  1  :  ((hair < 16)  ?  2  :  ((hair < 24)  ?  3  :  ((hair < 32)  ?  4  :  ((hair < 40)  ?  5  :  0))));
								Bitmap hairPin = Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 0, hair - hairPinIndex), fullWidth, fullHeight);
								canvas.drawBitmap(hairPin, null, overlayBounds, null);
							}
						}

						// Layer order sets what covers what: head, eyes, mouth, nose, beard,
						// glasses, shirt, necklace, then hair on top.
						canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 2, (avatar.getHead())), fullWidth, fullHeight), null, overlayBounds, null);
						canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 3, (avatar.getEye())), fullWidth, fullHeight), null, overlayBounds, null);
						int mouth = avatar.getMouth();
						canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 4, mouth > 0 ? mouth : faceId), fullWidth, fullHeight), null, overlayBounds, null);
						int nose = avatar.getNose();
						canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 5, nose > 0 ? nose : faceId), fullWidth, fullHeight), null, overlayBounds, null);
						if (male) {
							int beard = avatar.getBeard();
							if (beard > 0)
								canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 7, (int) beard - 1), fullWidth, fullHeight), null, overlayBounds, null);
						}
						int glasses = avatar.getGlasses();
						if (glasses > 0)
							canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 8, (int) glasses - 1), fullWidth, fullHeight), null, overlayBounds, null);

						// The shirt is always drawn, with no empty choice, unlike the optional
						// layers around it.
						canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 10, avatar.getShirt()), fullWidth, fullHeight), null, overlayBounds, null);

						int necklace = avatar.getNecklace();
						if (necklace > 0)
							canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 9, (int) necklace - 1), fullWidth, fullHeight), null, overlayBounds, null);

						int hair = avatar.getHair();
						if (hair > 0)
							canvas.drawBitmap(Preferences.decodeSampledBitmapFromResource(res, Avatar.getAvatarComponentResourceId(gender, 6, (int) hair - 1), fullWidth, fullHeight), null, overlayBounds, null);
					}
				}
				catch (OutOfMemoryError exception) {
					// On running out of memory the bitmap cache is emptied, a collection is
					// requested and the thread waits briefly. The frame is then filled black in
					// place of a half-drawn avatar.
					exception.printStackTrace();
					BitmapCache.cleanup();
					System.gc();
					try { Thread.sleep(250); }
					catch (InterruptedException e1) { e1.printStackTrace(); }
					canvas.drawRGB(0, 0, 0);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (hasLocalBitmap) {
			// Reapplies the local bitmap on every layout, so a bitmap given through
			// setLocalImageBitmap appears after the layout it requests.
			this.setImageBitmap(localBitmap);
		}
	}

	public void setAvatar(Avatar avatar) {
		this.avatar = avatar;
		this.invalidate();
	}

	@Override
	public void setImageUrl(final String url, ImageLoader imageLoader) {
		// A null URL marks the view as showing a local bitmap, which turns off avatar compositing
		// in onDraw.
		hasLocalBitmap = url == null;
		super.setImageUrl(url, imageLoader);
	}

	public void setLocalImageBitmap(Bitmap image) {
		hasLocalBitmap = image != null;
		localBitmap = image;
		// Force a layout so the bitmap gets applied
		requestLayout();
	}

	public void setUsernameOverlay(String username) {
		// Stored only; it appears on the next draw.
		usernameText = username;
	}

	private void configureOverlayPaint() {
		if (!isInEditMode()) {
			DisplayMetrics metrics           = getContext().getResources().getDisplayMetrics();
			// Outside edit mode the label size is 10 dp in pixels; in edit mode it stays at the
			// default of 10.
			overlayTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			float       textShadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
			float       textShadowOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics);
		}

		overlayPaint.setARGB(0xff, 0x00, 0x00, 0x00);
		overlayPaint.setTextSize(overlayTextSize);
		overlayPaint.setFakeBoldText(true);
	}

	private void initialize(Context context) {
		hasLocalBitmap = false;
		overlayBounds = null;
		usernameText = null;

		Resources res = context.getResources();
		// Skipped in edit mode; onDraw's composite branch never runs there.
		if (!isInEditMode())
			backgroundColors = res.obtainTypedArray(R.array.avatar_bg_colors);

		configureOverlayPaint();
	}
}
