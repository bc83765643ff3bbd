/*
 * Handles Register in the Facebook registration dialog. It reads the username, password and
 * confirmation fields and checks them in a fixed order. On success it builds a Player carrying the
 * chosen credentials, the profile email and the Facebook token details, saves the token's
 * application id and user id under the two keys the ClearCredentials listeners remove, and then
 * calls registerAccount. Each failed check shows a short toast and returns, and the dialog still
 * closes because an AlertDialog button dismisses it after its click handler.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.Player;

class RegistrationClickListener implements DialogInterface.OnClickListener {
    final FacebookProfileCallback callback;
    final String email;

    RegistrationClickListener(FacebookProfileCallback facebookProfileCallback, String str) {
        this.callback = facebookProfileCallback;
        this.email = str;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        EditText editText = (EditText) dialog.findViewById(R.id.username_edit);
        TextView textView = (TextView) dialog.findViewById(R.id.password_edit);
        TextView textView2 = (TextView) dialog.findViewById(R.id.passwordConf_edit);
        String username = editText.getText().toString();
        String password = textView.getText().toString();
        // The checks run in this order: longer than 9, the reserved name in any case, shorter than
        // 3, then characters. So "ANONYMOUS" is caught by the second check, "ab" by the third and
        // "ab c" by the fourth.
        if (username.length() > 9) {
            Toast.makeText(this.callback.activity.getApplicationContext(), "Username must be 9 characters or less.", 0).show();
            return;
        } else if (username.equalsIgnoreCase("Anonymous")) {
            Toast.makeText(this.callback.activity.getApplicationContext(), "Invalid username.", 0).show();
            return;
        } else if (username.length() < 3) {
            Toast.makeText(this.callback.activity.getApplicationContext(), "Username must be at least 3 characters.", 0).show();
            return;
        } else if (username.matches("[0-9a-zA-Z]+")) {
            // The password needs 3 or more characters and must equal the confirmation exactly,
            // including case.
            if (password == null || password.length() < 3) {
                Toast.makeText(this.callback.activity.getApplicationContext(), "Passwords must be at least 3 characters.", 0).show();
                return;
            } else if (password.equals(textView2.getText().toString())) {
                // The email is the profile value captured by FacebookProfileCallback, not form
                // input. It needs more than 3 characters, so "a@b" is rejected.
                if (this.email == null || this.email.length() <= 3) {
                    Toast.makeText(this.callback.activity.getApplicationContext(), "Please provide a valid email address.", 0).show();
                    return;
                }
                HomeActivity homeActivity = this.callback.activity;
                // The player gets the chosen name and password, the profile email, the activity's
                // device id and all the token fields.
                Player player = new Player(homeActivity.playerId, username, password, this.email, homeActivity.deviceUuid, null);
                player.setOauthApplicationId(this.callback.accessToken.getApplicationId());
                player.setOauthUserId(this.callback.accessToken.getUserId());
                player.setOauthToken(this.callback.accessToken.getToken());
                player.setOauthExpires(this.callback.accessToken.getExpires());
                player.setOauthLastRefresh(this.callback.accessToken.getLastRefresh());
                // commit writes synchronously, unlike apply in the clear listeners, so both keys
                // are stored before registerAccount starts.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.callback.activity.getBaseContext()).edit();
                edit.putString("ADDRESS_COUNTRYCODE_PREFERENCE", this.callback.accessToken.getApplicationId());
                edit.putString("OAUTH_USER_ID_PREFERENCE", this.callback.accessToken.getUserId());
                edit.commit();
                // rememberLogin is the flag captured when FacebookProfileCallback was created.
                homeActivity.registerAccount(player, this.callback.rememberLogin);
                return;
            } else {
                Toast.makeText(this.callback.activity.getApplicationContext(), "Password and Confirmation must match.", 0).show();
                return;
            }
        } else {
            Toast.makeText(this.callback.activity.getApplicationContext(), "Username must be alphanumeric characters only.", 0).show();
            return;
        }
    }
}
