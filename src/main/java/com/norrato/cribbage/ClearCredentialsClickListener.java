/*
 * Handles the Cancel button of the registration dialog. It clears the same two token-derived
 * preference keys as ClearCredentialsCancelListener, so both ways of leaving the dialog end in the
 * same stored state.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ClearCredentialsClickListener implements DialogInterface.OnClickListener {
    final FacebookProfileCallback callback;

    ClearCredentialsClickListener(FacebookProfileCallback facebookProfileCallback) {
        this.callback = facebookProfileCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.callback.activity.getBaseContext()).edit();
        // Putting null for a key has the same effect as removing it, so later reads of these keys
        // get their defaults.
        edit.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
        edit.putString("OAUTH_USER_ID_PREFERENCE", null);
        edit.apply();
    }
}
