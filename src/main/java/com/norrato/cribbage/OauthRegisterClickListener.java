/*
 * Validates the form of the Facebook registration dialog. If every check passes, it builds a
 * Player from the chosen username and password, the profile email and the activity's ids, and
 * copies the access token's fields into it. It then saves the application and user ids in shared
 * preferences and hands the player to HomeActivity.registerPlayer. Each failed check shows a toast
 * and returns without registering.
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

class OauthRegisterClickListener implements DialogInterface.OnClickListener {
    final OauthProfileCallback callback;
    final String email;

    OauthRegisterClickListener(OauthProfileCallback c, String e) {
        this.callback = c;
        this.email = e;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        AlertDialog alert = (AlertDialog) dialog;
        EditText usernameS = (EditText ) alert.findViewById(R.id.username_edit);
        TextView passwordS = (TextView) alert.findViewById(R.id.password_edit);
        TextView passwordConfirmationS = (TextView) alert.findViewById(R.id.passwordConf_edit);

        String newUsername = usernameS.getText().toString();
        String newPassword = passwordS.getText().toString();

        // Checks run in order and only the first failure is reported. A 12-character name fails on
        // length, "anonymous" in any letter case is refused, and "ab" fails the 3-character
        // minimum.
        if(newUsername.length()>9) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
            return;
        } else if(newUsername.equalsIgnoreCase("Anonymous")) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Invalid username.", Toast.LENGTH_SHORT).show();
            return;
        } else if(newUsername.length()<3) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Username must be at least 3 characters.", Toast.LENGTH_SHORT).show();
            return;
        } else if(!newUsername.matches("[0-9a-zA-Z]+")) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
            return;
        } else if(newPassword==null || newPassword.length()<3) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Passwords must be at least 3 characters.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String confirmationS = passwordConfirmationS.getText().toString();
            if(!newPassword.equals(confirmationS)) {
                Toast.makeText(callback.homeActivity.getApplicationContext(), "Password and Confirmation must match.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The email comes from the Facebook profile response, not the form, and must be longer
        // than 3 characters.
        if(email==null || email.length()<=3) {
            Toast.makeText(callback.homeActivity.getApplicationContext(), "Please provide a valid email address.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The form values are combined with the activity's playerId and deviceId.
        Player regPlayer = new Player(callback.homeActivity.playerId, newUsername, newPassword, this.email, callback.homeActivity.deviceId, null);

        regPlayer.setOauthApplicationId(callback.token.getApplicationId());
        regPlayer.setOauthUserId(callback.token.getUserId());
        regPlayer.setOauthToken(callback.token.getToken());
        regPlayer.setOauthExpires(callback.token.getExpires());
        regPlayer.setOauthLastRefresh(callback.token.getLastRefresh());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(callback.homeActivity.getBaseContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        // The Facebook application id is stored under ADDRESS_COUNTRYCODE_PREFERENCE and the user
        // id under OAUTH_USER_ID_PREFERENCE; both cancel listeners null these same keys.
        prefsEditor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", callback.token.getApplicationId());
        prefsEditor.putString("OAUTH_USER_ID_PREFERENCE", callback.token.getUserId());
        // commit writes synchronously, so both values are persisted before registerPlayer runs.
        prefsEditor.commit();

        HomeActivity.registerPlayer(callback.homeActivity, regPlayer, callback.isNew);
    }
}
