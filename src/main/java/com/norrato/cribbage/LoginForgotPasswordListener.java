/*
 * Handles the forgot-password button of the login dialog. When the dialog shows a username field,
 * the typed name is validated and each failure is reported with a toast. Otherwise a password
 * reset is requested for a Player built from the activity's player id and device id, with or
 * without the username.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norrato.cribbage.model.Player;

class LoginForgotPasswordListener implements DialogInterface.OnClickListener {
    final LoginDialogShowListener listener;

    LoginForgotPasswordListener(LoginDialogShowListener li) {
        this.listener = li;
    }

    public void onClick(DialogInterface dialog, int which) {
        if(listener.hasUsernameField) {
            String username = listener.usernameEdit.getText().toString();
            // Accepted names are 3 to 9 ASCII letters or digits: "ab" fails the length check, and
            // "bob_1" fails the pattern.
            if(username==null || username.length()<3) {
                Toast.makeText(listener.activity.getApplicationContext(), "You must provide a username.", Toast.LENGTH_SHORT).show();
            } else if(username.length()>9) {
                Toast.makeText(listener.activity.getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
            } else if(!username.matches("[0-9a-zA-Z]+")) {
                Toast.makeText(listener.activity.getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
            } else {
                listener.activity.requestPasswordReset(new Player(listener.activity.playerId, username, null, null, listener.activity.deviceUuid, null));
            }
        } else {
            // Without a username field, the reset request carries only the player id and the
            // device id.
            listener.activity.requestPasswordReset(new Player(listener.activity.playerId, null, null, null, listener.activity.deviceUuid, null));
        }
    }
}
