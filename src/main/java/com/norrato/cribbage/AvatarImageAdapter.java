/*
 * Supplies square image views, one for each drawable resource id in the array, to a Gallery-style
 * list. The constructor converts a 50 dp size into pixels once, and getView gives only newly built
 * views that size and scale type, reusing recycled ones as they are.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class AvatarImageAdapter extends BaseAdapter {

    private Context context;
    protected int[] imageIds;

    private int scaledDimension = 50;

    public AvatarImageAdapter(Context c, int[] imgIds) {
        context = c;
        imageIds = imgIds;
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels, rounding to nearest: at density 1.5 this is 75 + 0.5 = 75.5,
        // cast to 75.
        scaledDimension = (int) (50 * scale + 0.5f);
        Log.d("Crib_AvatarImgAdapter", "scaledDimension: " + scaledDimension);
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the resource id stored at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imgView;

        if (convertView == null) {
            imgView = new ImageView(context);
            imgView.setLayoutParams(new Gallery.LayoutParams(scaledDimension, scaledDimension));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // A recycled view keeps the layout params and scale type it was given when built here.
            imgView = (ImageView) convertView;
        }

        // If loading the image fails, including running out of memory, the generic user drawable
        // is shown instead, and a failure of that is ignored.
        try {
        	imgView.setImageResource(imageIds[position]);
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            try {
                imgView.setImageResource(R.drawable.user);
            } catch (Exception ex) {

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                imgView.setImageResource(R.drawable.user);
            } catch (Exception ex) {

            }
        }

        return imgView;
    }
}
