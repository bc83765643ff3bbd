/*
 * A list preference whose picker dialog shows an image beside each entry. The constructor turns
 * the styled array of drawable paths into resource ids once. Each time the dialog opens,
 * onPrepareDialogBuilder hands those ids to ImageListAdapter together with the entries, the index
 * of the stored value and the locked start index.
 */
package com.norrato.cribbage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ImageListPreference extends ListPreference {
    private int[] imageResIds;
    private int lockedStartIndex;

    public ImageListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.imageResIds = null;
        // The getInt call below falls back to this same value when the attribute is missing.
        this.lockedStartIndex = 99;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ImageListPreference);
        this.lockedStartIndex = obtainStyledAttributes.getInt(1, 99);
        CharSequence[] textArray = obtainStyledAttributes.getTextArray(0);
        // getTextArray returns null when attribute 0 is unset, which would throw here, so the
        // attribute is required.
        this.imageResIds = new int[textArray.length];
        // Each entry is a resource path; keep only the file name without folder and extension
        for (int i = 0; i < textArray.length; i++) {
            String charSequence = textArray[i].toString();
            // The cut starts after the first slash and ends before the last dot, so
            // "drawable/ace.png" becomes "ace", but a path with two folders keeps the inner one;
            // getIdentifier returns 0 for a name it cannot find.
            charSequence = charSequence.substring(charSequence.indexOf('/') + 1, charSequence.lastIndexOf('.'));
            this.imageResIds[i] = context.getResources().getIdentifier(charSequence, "drawable", context.getPackageName());
        }
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // An unset key reads as "0", and findIndexOfValue returns -1 when the stored value is not
        // among the entry values.
        int findIndexOfValue = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
        Context context = getContext();
        builder.setAdapter(new ImageListAdapter(context, R.layout.imagelistitem, getEntries(), this.imageResIds, findIndexOfValue, this.lockedStartIndex), this);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Takes effect the next time the dialog opens, because the value is read only in
     * onPrepareDialogBuilder.
     */
    public void setLockedStartIndex(int i) {
        this.lockedStartIndex = i;
    }
}
