/*
 * Supplies one grid cell per choice of a single avatar part, picked by componentType, for an
 * avatar editor's grid. getCount sets how many cells there are. getItemId and getView both work
 * out each cell's image from the same (gender, category, index) lookup in Avatar. Categories are
 * offset from componentType, so type 0 uses category 2, up to type 10 using category 12. Optional
 * parts keep position 0 as an empty cell, which shows as transparent.
 */
package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norrato.cribbage.Preferences;
import com.norrato.cribbage.R;
import com.norrato.cribbage.model.Avatar;

public class AvatarComponentAdapter extends BaseAdapter {
	private Context    context;
	/**
	 * Cell edge length in pixels; the constructor replaces this with 125 dp scaled to the screen
	 * density.
	 */
	private int cellSize = 125;

	int componentType = 0; // 0 - head; 1 - eyes; 2 - mouth; 3 - nose; 4 - hair; 5 - beard; 6 - glasses; 7 - necklace; 8 - shirt; 9 - background; 10 - background overlay; 11 - background overlay color
	int gender        = 0;
	int skinColorIndex = 0; // index to the array of skin colors
	/**
	 * Colour table shared by the background (type 9) and overlay colour (type 11) choices.
	 */
	private TypedArray colorArray;

	public AvatarComponentAdapter(Context context, int componentType, int gender, int skinColorIndex) {
		this.context = context;
		this.componentType = componentType;
		this.gender = gender;
		this.skinColorIndex = skinColorIndex;

		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds the dp-to-pixel conversion to the nearest pixel, e.g. density 2.0 gives 125 * 2 +
		// 0.5 = 250.5, truncated to 250.
		cellSize = (int) ((125 * scale) + 0.5f);
		Log.d("Crib_AvatarCompAdapter", "scaledDimension: " + cellSize);

		colorArray = context.getResources().obtainTypedArray(R.array.avatar_bg_colors);
		setup();
	}

	private void setup() {
	}

	/**
	 * Mouth and nose counts are divided by 5. Hair, beard, glasses, necklace and overlay get one
	 * extra cell for the empty choice at position 0.
	 */
	public int getCount() {
		switch (componentType) {
			case 0:
				return Avatar.getHeadCombinations();
			case 1:
				return Avatar.getEyeCombinations();
			case 2:
				return Avatar.getMouthCombinations() / 5;
			case 3:
				return Avatar.getNoseCombinations() / 5;
			case 4:
				return Avatar.getHairCombinations() + 1;
			case 5:
				return Avatar.getBeardCombinations() + 1;
			case 6:
				return Avatar.getGlassesCombinations() + 1;
			case 7:
				return Avatar.getNecklaceCombinations() + 1;
			case 8:
				return Avatar.getShirtCombinations();
			case 9:
				return Avatar.getBackgroundCombinations();
			case 10:
				return Avatar.getPatternCombinations() + 1;
			case 11:
				return Avatar.getForegroundCombinations();// a color array
			default:
				return 0;
		}
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * Returns the drawable resource id for image parts and the ARGB colour for colour parts, with
	 * 0 for an empty position-0 cell, so the id shows what the cell displays.
	 */
	public long getItemId(int position) {
		switch (componentType) {
			case 0:
				return Avatar.getAvatarComponentResourceId(gender, 2, position);
			case 1:
				return Avatar.getAvatarComponentResourceId(gender, 3, position);
			case 2:
				// Mouth and nose images are picked by skin colour, in blocks of ten. For example,
				// skinColorIndex 1 and position 3 give index (1 + 1) * 10 + 3 = 23.
				return Avatar.getAvatarComponentResourceId(gender, 4, ((skinColorIndex + 1) * 10) + position);
			case 3:
				return Avatar.getAvatarComponentResourceId(gender, 5, ((skinColorIndex + 1) * 10) + position);
			case 4:
				// Position 0 is the empty cell, so real choices start at resource index position -
				// 1.
				return (position > 0) ? Avatar.getAvatarComponentResourceId(gender, 6, position - 1) : 0;
			case 5:
				return (position > 0) ? Avatar.getAvatarComponentResourceId(gender, 7, position - 1) : 0;
			case 6:
				return (position > 0) ? Avatar.getAvatarComponentResourceId(gender, 8, position - 1) : 0;
			case 7:
				return (position > 0) ? Avatar.getAvatarComponentResourceId(gender, 9, position - 1) : 0;
			case 8:
				return Avatar.getAvatarComponentResourceId(gender, 10, position);
			case 9:
				return (position > 0) ? colorArray.getColor(position - 1, 0) : 0;
			case 10:
				return (position > 0) ? Avatar.getAvatarComponentResourceId(gender, 12, position) : 0;
			case 11:
				return colorArray.getColor(position, 0);
			default:
				return R.drawable.ava_00;
		}
	}

	/**
	 * Recycled views keep the previous cell's image, background and scale type, so every one of
	 * these is reset before this cell's part is applied.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(4, 4, 4, 4);
		}
		else imageView = (ImageView) convertView;

		// Clears the old image first, because the colour cases below set only a background.
		imageView.setImageResource(android.R.color.transparent);
		imageView.setBackgroundResource(0);
		imageView.setBackgroundColor(Color.argb(62, 12, 12, 12));

		// Eyes, mouth and nose (types 1 to 3) are drawn at their own size in the middle of the
		// cell; all other parts stretch to fill it.
		if ((componentType > 0) && (componentType < 4))
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		else
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		switch (componentType) {
			case 0:
				imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 2, position));
				break;
			case 1:
				imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 3, position));
				break;
			case 2:
				imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 4, ((skinColorIndex + 1) * 10) + position));
				break;
			case 3:
				imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 5, ((skinColorIndex + 1) * 10) + position));
				break;
			case 4:
				if (position == 0)
					imageView.setImageResource(android.R.color.transparent);
				else {
					// For gender 1 the hair preview is built into a new bitmap of cell size, so a
					// second image can be layered under the hair.
					if (gender == 1) {
						Bitmap   mutableBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
						Canvas   newCanvas      = new Canvas(mutableBitmap);
						Rect     prevRect       = new Rect(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());

						int hairPinIndex = 0;
						// Picks which image goes under the hair from the position's block of
						// eight. For example, position 5 gives offset 1 and resource index 4, and
						// position 12 gives offset 2 and index 10.
						if ((position % 8) != 0) { // all evenly divisible by 8 don't have any hairpin
							if (position < 8)
								hairPinIndex = 1;
							else if (position < 16)
								hairPinIndex = 2;
							else if (position < 24)
								hairPinIndex = 3;
							else if (position < 32)
								hairPinIndex = 4;
							else if (position < 40)
								hairPinIndex = 5;
							else
								hairPinIndex = 1;

							// Drawn before the hair so the hair covers it.
							Bitmap hairPin = Preferences.decodeSampledBitmapFromResource(context.getResources(), Avatar.getAvatarComponentResourceId(gender, 0, position - hairPinIndex), cellSize, cellSize);
							newCanvas.drawBitmap(hairPin, null, prevRect, null);
						}
						Bitmap hair = Preferences.decodeSampledBitmapFromResource(context.getResources(), Avatar.getAvatarComponentResourceId(gender, 6, position - 1), cellSize, cellSize);
						newCanvas.drawBitmap(hair, null, prevRect, null);
						imageView.setImageDrawable(new BitmapDrawable(context.getResources(), mutableBitmap));
					}
					else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 6, position - 1));
				}
				break;
			case 5:
				// Beard cells show an image only for gender 0; every beard cell for other genders
				// stays transparent.
				if ((position == 0) || (gender != 0))
					imageView.setImageResource(android.R.color.transparent);
				else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 7, position - 1));
				break;
			case 6:
				if (position == 0) imageView.setImageResource(android.R.color.transparent);
				else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 8, position - 1));
				break;
			case 7:
				if (position == 0) imageView.setImageResource(android.R.color.transparent);
				else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 9, position - 1));
				break;
			case 8:
				imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 10, position));
				break;
			case 9: // colors from the avatar color array
				// The colour fills the background, since the image was already cleared to
				// transparent.
				if (position == 0) imageView.setBackgroundColor(Color.TRANSPARENT);
				else
					imageView.setBackgroundColor(colorArray.getColor(position - 1, 0));
				break;
			case 10:
				if (position == 0) imageView.setImageResource(android.R.color.transparent);
				else
					imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, 12, position));
				break;
			case 11: // colors from the avatar color array
				imageView.setBackgroundColor(colorArray.getColor(position, 0));
				break;
			default:
				imageView.setImageResource(R.drawable.ava_00);
				break;
		}

		return imageView;
	}

	/**
	 * Takes effect only as views are rebound; the adapter does not notify its observers itself.
	 */
	public void setSkinColorIndex(int skinColorIndex) {
		this.skinColorIndex = skinColorIndex;
	}
}
