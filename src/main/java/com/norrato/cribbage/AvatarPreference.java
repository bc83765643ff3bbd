/*
 * Settings preference that picks one of the built-in avatars from a gallery and stores the chosen
 * position as an int. The value lives in selectedIndex: onSetInitialValue loads it, gallery
 * selection and setCustomEnabled persist it and notify the change listener, and onBindView shows
 * it once the layout exists. Each read or write tries an int first and falls back to a string form
 * when a ClassCastException is raised. setCustomEnabled can hide the gallery behind a "Custom
 * Avatar in Use" label, and that flag is kept so each bind reapplies it.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A {@link Preference} that displays a gallery of avatars
 */
public class  AvatarPreference extends Preference {

    /**
     * View references are filled in onBindView and stay null until then; setCustomEnabled checks
     * gallery and galleryLayout for that reason.
     */
    protected Gallery gallery;
    protected LinearLayout galleryLayout;
    protected TextView titleView;
    protected TextView defaultAvatarView;
    /**
     * Gallery position of the chosen avatar; this is the persisted value.
     */
    protected int selectedIndex;
    /**
     * Last state passed to setCustomEnabled, reapplied on each bind.
     */
    private boolean galleryEnabled;

    public AvatarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AvatarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all three constructors. Persistence is on, so onSaveInstanceState returns the
     * superclass state unless that is turned off.
     */
    protected void init() {
        setLayoutResource(R.layout.gallery);
        setPersistent(true);
        setEnabled(true);
        setSelectable(true);

        galleryEnabled = true;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);


        titleView = view.findViewById(R.id.titleText);
        titleView.setText(getTitle());

        defaultAvatarView = view.findViewById(R.id.defaultAvatarText);

        CribbageApp ca = (CribbageApp)getContext().getApplicationContext();

        galleryLayout = view.findViewById(R.id.galleryLayout);
        this.gallery = view.findViewById(R.id.galleryview);
        gallery.setFocusable(true);
        gallery.setFocusableInTouchMode(true);
        // Set the adapter for this gallery
        gallery.setAdapter(new AvatarImageAdapter(this.getContext(),CribbagePro.AVATAR_IDS_ALT));

        gallery.setSpacing(2);
        //now set the selected avatar
        gallery.setSelection(selectedIndex, false);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Each newly selected item is persisted right away.
                selectedIndex = position;
                if (arg1 instanceof ImageView)
                    ((ImageView)arg1).setBackgroundColor(255);
                try {
                    // If persistInt throws ClassCastException, the index is saved as a decimal
                    // string instead; the listener gets the int either way.
                    persistInt(selectedIndex);
                    callChangeListener(selectedIndex);
                } catch (ClassCastException cce) {
                    persistString(Integer.toString(selectedIndex));
                    callChangeListener(selectedIndex);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                try {
                    persistInt(selectedIndex);
                    callChangeListener(selectedIndex);
                } catch (ClassCastException cce) {
                    persistString(Integer.toString(selectedIndex));
                    callChangeListener(selectedIndex);
                }
            }
        });

        // selectedIndex is passed unchanged, so this only applies the enabled or disabled look to
        // the new views and persists nothing.
        setCustomEnabled(galleryEnabled,selectedIndex);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Accepts an integer default attribute, or parses a string one; for example, "3" gives 3.
        try {
            return a.getInteger(index, 0);
        } catch (UnsupportedOperationException uoe) {
            return Integer.parseInt(a.getString(index));
        }
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState written by onSaveInstanceState carries the index; any other state goes
        // to the superclass unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.selectedIndex = myState.selectedIndex;
        gallery.setSelection(selectedIndex, false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Check whether this Preference is persistent (continually saved)
        if (isPersistent()) {
            // No need to save instance state since it's persistent,
            // use superclass state
            return superState;
        }

        // Create instance of custom BaseSavedState
        final SavedState myState = new SavedState(superState);
        // Set the state's value with the class member that holds current
        // setting value
        myState.selectedIndex = selectedIndex;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            try {
                // Reads the stored int, keeping the current index if none is stored. A
                // string-typed value is parsed instead, with "0" as its default.
                selectedIndex = getPersistedInt(selectedIndex);
            } catch (ClassCastException cce) {
                selectedIndex = Integer.parseInt(getPersistedString("0"));
            }
        }
        else {
            // The default may be an Integer or a String (see onGetDefaultValue); anything else
            // gives 0. The value is stored right away.
            int value=0;
            if (defaultValue instanceof Integer) {
                value = (Integer)defaultValue;
            } else if (defaultValue instanceof String) {
                value = Integer.parseInt((String)defaultValue);
            }
            selectedIndex = value;
            persistInt(value);
        }
    }

    /**
     * Carries selectedIndex through a Parcel after the superclass state; reads and writes must
     * keep the same order.
     */
    private static class SavedState extends BaseSavedState {

        int selectedIndex;

        public SavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            selectedIndex = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Write the preference's value
            dest.writeInt(selectedIndex);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public void setCustomEnabled(boolean enabled){
        setCustomEnabled(enabled, selectedIndex);
    }

    /**
     * Updates the index and visibility. When avatarId differs from selectedIndex, it is also
     * persisted and reported to the listener; for example, (false, 4) with index 2 stores 4. Views
     * change only once onBindView has found them, and before that the state is kept for the next
     * bind.
     */
    public void setCustomEnabled(boolean enabled,int avatarId){
        galleryEnabled = enabled;
        boolean needsChange = (avatarId != selectedIndex);
        if (needsChange)
            selectedIndex = avatarId;

        Log.d("CribbagePro_Gallery","Gallery enabled called");
        if (gallery != null && galleryLayout != null) {
            Log.d("CribbagePro_Gallery","Changing Gallery state:"+enabled);
            galleryLayout.setEnabled(enabled);
            // Enabled shows the gallery under the preference title; disabled hides it and shows
            // the default avatar text under a fixed title.
            if (enabled) {
                titleView.setText(getTitle());
                gallery.setVisibility(View.VISIBLE);
                defaultAvatarView.setVisibility(View.GONE);
            } else {
                titleView.setText("Custom Avatar in Use");
                gallery.setVisibility(View.GONE);
                defaultAvatarView.setVisibility(View.VISIBLE);

            }
            gallery.setEnabled(enabled);
            gallery.setClickable(enabled);
            gallery.setFocusable(enabled);
            gallery.setFocusableInTouchMode(enabled);
            gallery.invalidate();
            galleryLayout.invalidate();
        }
        if (needsChange) {
            try {
                persistInt(selectedIndex);
                callChangeListener(selectedIndex);
            } catch (ClassCastException cce) {
                persistString(Integer.toString(selectedIndex));
                callChangeListener(selectedIndex);
            }
        }
    }
}
