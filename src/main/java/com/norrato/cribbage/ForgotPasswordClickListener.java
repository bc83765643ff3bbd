/*
 * Handles the Forgot Password button of the login dialog by asking HomeActivity to reset the
 * password for a Player built from the activity's player id and device id. When the dialog has a
 * username field, the typed name must first pass length and character checks similar to
 * registration. Each failed check only shows a short toast and returns without a request.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norrato.cribbage.model.Player;

class ForgotPasswordClickListener implements DialogInterface.OnClickListener {
    final LoginDialogShowListener listener;

    ForgotPasswordClickListener(LoginDialogShowListener loginDialogShowListener) {
        this.listener = loginDialogShowListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.listener.hasUsernameField) {
            String username = this.listener.usernameEdit.getText().toString();
            // Valid names are 3 to 9 characters long. For example, "ab" fails here, the
            // 10-character "abcdefghij" fails the next check, and "player1" passes.
            if (username == null || username.length() < 3) {
                Toast.makeText(this.listener.activity.getApplicationContext(), "You must provide a username.", 0).show();
                return;
            } else if (username.length() > 9) {
                Toast.makeText(this.listener.activity.getApplicationContext(), "Username must be 9 characters or less.", 0).show();
                return;
            } else if (username.matches("[0-9a-zA-Z]+")) {
                this.listener.activity.requestPasswordReset(new Player(this.listener.activity.playerId, username, null, null, this.listener.activity.deviceUuid, null));
                return;
            } else {
                Toast.makeText(this.listener.activity.getApplicationContext(), "Username must be alphanumeric characters only.", 0).show();
                return;
            }
        }
        // Reached only when hasUsernameField is false, since every branch above returns.
        HomeActivity homeActivity = this.listener.activity;
        // Without a username field, only the player id and the device id identify the account.
        homeActivity.requestPasswordReset(new Player(homeActivity.playerId, null, null, null, homeActivity.deviceUuid, null));
    }
}
