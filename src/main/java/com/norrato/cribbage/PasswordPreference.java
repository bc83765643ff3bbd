/*
 * A plain Preference whose three constructors each call init, which makes it persisted, enabled
 * and selectable; it adds no other behavior.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PasswordPreference extends Preference {
    public PasswordPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    /**
     * Called from every constructor, so an override in a subclass runs during construction.
     */
    protected void init() {
        setPersistent(true);
        setEnabled(true);
        setSelectable(true);
    }

    public PasswordPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PasswordPreference(Context context) {
        super(context);
        init();
    }
}
