/*
 * Handles the registration dialog being dismissed without a button, such as by the back key or an
 * outside tap. It removes the two preference keys that RegistrationClickListener fills from the
 * Facebook access token.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ClearCredentialsCancelListener implements DialogInterface.OnCancelListener {
    final FacebookProfileCallback callback;

    ClearCredentialsCancelListener(FacebookProfileCallback facebookProfileCallback) {
        this.callback = facebookProfileCallback;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.callback.activity.getBaseContext()).edit();
        edit.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
        edit.putString("OAUTH_USER_ID_PREFERENCE", null);
        // apply writes in the background, so the handler returns without waiting for the write to
        // reach storage.
        edit.apply();
    }
}
