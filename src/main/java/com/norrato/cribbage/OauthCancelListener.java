/*
 * Runs when the registration dialog is cancelled without a button, for example by the back key. It
 * clears the same two preference keys as the Cancel button; putting null removes a key.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class OauthCancelListener implements DialogInterface.OnCancelListener {
    final OauthProfileCallback callback;

    OauthCancelListener(OauthProfileCallback c) {
        this.callback = c;
    }

    public void onCancel(DialogInterface dialog) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.callback.homeActivity.getBaseContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
        prefsEditor.putString("OAUTH_USER_ID_PREFERENCE", null);
        prefsEditor.apply();
    }
}
