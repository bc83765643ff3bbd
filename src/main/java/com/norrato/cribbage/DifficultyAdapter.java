/*
 * Renders the rows of the difficulty list. Every row except the last shows a square icon taken
 * from drawableIds at its position, and the last row shows a checkbox instead. The checkbox state
 * lives in the inherited checkBoxSelected field. DifficultyCheckListener writes that field and
 * DifficultyTextClickListener toggles it, and getView reads it back each time the last row is
 * bound.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

class DifficultyAdapter extends CheckBoxArrayAdapter<SpannableString> {
    final HomeActivity activity;
    final float density;
    /**
     * Indexed by row position, so it needs at least getCount() minus one entries; the last row
     * never reads it.
     */
    final int[] drawableIds;

    DifficultyAdapter(HomeActivity homeActivity, Context context, int layoutId, int textViewId, SpannableString[] items, float density, int[] drawableIds) {
        super(context, layoutId, textViewId, items);
        this.activity = homeActivity;
        this.density = density;
        this.drawableIds = drawableIds;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        TextView textView = (TextView) view2.findViewById(R.id.difficulty_text1);
        CheckBox checkBox = (CheckBox) view2.findViewById(R.id.difficulty_check1);
        // The last row carries the checkbox; all other rows show a scaled icon instead
        if (i + 1 == getCount()) {
            checkBox.setVisibility(View.VISIBLE);
            // Row views are recycled, so a view that last showed an icon must have its drawable
            // cleared here.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            checkBox.setChecked(this.checkBoxSelected);
            checkBox.setOnCheckedChangeListener(new DifficultyCheckListener(this));
            textView.setOnClickListener(new DifficultyTextClickListener(this));
        } else {
            checkBox.setVisibility(View.GONE);
            // A recycled view that was the last row would otherwise keep its toggle listener, and
            // taps on an icon row would flip the checkbox.
            textView.setOnClickListener(null);
            textView.setClickable(false);
            // Converts 50 dp to pixels, rounded to the nearest pixel. At density 2.0 the icon is
            // 100 px square, and the 10 dp padding below becomes 20 px.
            int iconSize = (int) ((50.0f * this.density) + 0.5f);
            // Each listed drawable must be a bitmap resource, or this cast throws a
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) this.activity.getResources().getDrawable(this.drawableIds[i])).getBitmap();
            textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.activity.getResources(), Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true)), null, null, null);
            textView.setCompoundDrawablePadding((int) ((this.density * 10.0f) + 0.5f));
        }
        return view2;
    }
}
