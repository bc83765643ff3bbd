/*
 * Finishes a password-protected statistics reset: it reads the typed password and calls
 * resetStatistics on the preferences, with the player id held by the ResetConfirmListener that
 * created it.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class ResetPasswordClickListener implements DialogInterface.OnClickListener {
    final ResetConfirmListener listener;

    ResetPasswordClickListener(ResetConfirmListener preferences) {
        this.listener = preferences;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        AlertDialog alert = (AlertDialog) dialog;
        // Only the button value 0 triggers the reset; any other value does nothing here.
        if(whichButton==0) {
            EditText passwordS = (EditText) alert.findViewById(R.id.password_edit);
            if(passwordS!=null) {
                String password = passwordS.getText().toString();

                listener.preferences.resetStatistics(listener.playerId, password);
            }
        }
    }
}
