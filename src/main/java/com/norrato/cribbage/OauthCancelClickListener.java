/*
 * Handles the Cancel button of the Facebook registration dialog. It clears the country-code and
 * OAuth user id entries in default shared preferences, the same keys the Register path writes.
 * apply saves them in the background.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class OauthCancelClickListener implements DialogInterface.OnClickListener {
    final OauthProfileCallback callback;

    OauthCancelClickListener(OauthProfileCallback c) {
        this.callback = c;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.callback.homeActivity.getBaseContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
        prefsEditor.putString("OAUTH_USER_ID_PREFERENCE", null);
        prefsEditor.apply();
    }
}
