/*
 * A settings row that shows a title and a horizontal gallery of eight card images, and stores the
 * position of the chosen card as its preference value. gallery and selectedIndex are inherited
 * from AvatarPreference; selectedIndex seeds the gallery when the row is bound and is updated on
 * each pick.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class CardPreference extends AvatarPreference {

	public CardPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view) {
        super.onBindView(view);
        
        TextView title = (TextView)view.findViewById(R.id.titleText);
        title.setText(getTitle());
        
        // The gallery and its adapter are looked up and rebuilt on every bind, because the row's
        // view may be new each time.
        gallery = (Gallery)view.findViewById(R.id.galleryview);
        
        gallery.setFocusable(true);
        gallery.setFocusableInTouchMode(true);
        AvatarImageAdapter adapter = new AvatarImageAdapter(
        		getContext(),
        		new int[] {
        		R.drawable.card1,
        		R.drawable.card2,
                R.drawable.card3,
                R.drawable.card4,
                R.drawable.card5,
                R.drawable.card6,
                R.drawable.card7,
                R.drawable.card8});
        gallery.setAdapter(adapter);
        gallery.setSpacing(2);
        // Restores the saved position without animation; positions 0 to 7 match the order of the
        // card array above.
        gallery.setSelection(selectedIndex, false);
        
        gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View v,
                                       int position,
                                       long id) {
                Log.d("view", "Gallery item selected");
            	selectedIndex = position;
            	if (v instanceof ImageView) {
            		((ImageView)v).setBackgroundColor(0xff);
            	}
            	try {
            		// Saved as an int first; if that raises ClassCastException the same index is
            		// stored as decimal text instead, so position 3 becomes "3".
            		persistInt(selectedIndex);
            	}
            	catch (ClassCastException cce) {
            		persistString(Integer.toString(selectedIndex));
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
            	// With nothing selected, the last chosen index is written again, so the stored
            	// value is left as it was.
            	try {
            		persistInt(selectedIndex);
            	}
            	catch (ClassCastException cce) {
            		persistString(Integer.toString(selectedIndex));
            	}
            }
    	});	
	}
}
