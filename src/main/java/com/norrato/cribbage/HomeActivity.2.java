package com.norrato.cribbage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;

public class HomeActivity extends BaseActivity {

    private static final String HAS_NOTIFIED_APP_INVITE = "HAS_NOTIFIED_APP_INVITE";

    CallbackManager callbackManager = null;
    protected long playerId;
    protected int avatarId = -1;
    protected String playerName;
    protected String email;
    protected String countryCode = null;
    protected String oauthUserId = null;

    private ImageButton continueButton;
    private ImageButton playButton;
    private ImageButton helpButton;
    private ImageButton leaderboardButton;
    private TextView copyText;
    private boolean accountSetupInProgress = false;

    private void handleAppLinkInvite(Uri targetUri) {
        if (targetUri != null) {
            final String referral = targetUri.getQueryParameter("referral");
            final String username = targetUri.getQueryParameter("u");
            final String referralGuid = targetUri.getQueryParameter("g");

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            playerName = preferences.getString("name_preference", "Anonymous");
            try {
                // Older installs stored playerId as an int, and getLong throws on that type, so
                // the catch reads it as an int instead.
                playerId = preferences.getLong("playerId", 0L);
            } catch (Exception ex) {
                // Migrate from int to long.
                playerId = preferences.getInt("playerId", 0);
                // The value is rewritten as a long so the next getLong succeeds. If the rewrite
                // fails, the int value just read is still used.
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("playerId");
                    editor.putLong("playerId", playerId);
                    editor.commit();
                } catch (Exception ex2) {
                }
            }
            log("App Link Referral: " + referral + " username: " + username + " referralGuid:" + referralGuid);

            // Seen invite GUIDs are stored as one pipe-delimited string that starts with "|", so
            // every GUID sits between pipes: "|" plus "abc|" gives "|abc|", and a check for
            // "|abc|" cannot match inside a longer GUID. A missing "g" parameter is recorded as
            // "|null|", so after the first such invite, later invites without a GUID are skipped.
            String hasNotifiedInvite = preferences.getString(HAS_NOTIFIED_APP_INVITE, "|");
            if (!hasNotifiedInvite.contains("|" + referralGuid + "|") && referral != null && username != null) {
                String friendlyStringPlayer1 = username.trim();

                // A player counts as unregistered when the id is not positive or the name is null,
                // "Anonymous" or under 3 characters. Such players are offered registration instead
                // of a friend request.
                if (playerId <= 0 || playerName == null || playerName.equalsIgnoreCase("Anonymous") || playerName.length() < 3) {
                    // The referral parameter must parse as an int here and in each button handler.
                    trackEvent("PROMOTION", "SHOW", "APP_INVITE_NEW", Integer.parseInt(referral), false);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Friend Invite");
                    alert.setMessage("Cribbage Pro player '" + friendlyStringPlayer1
                            + "' invited you to play. If you create a Cribbage Pro account, you can play online Cribbage Pro multiplayer with them.");

                    alert.setPositiveButton("Register",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    trackEvent("PROMOTION", "ACCEPT", "APP_INVITE", Integer.parseInt(referral), false);
                                    checkMultiplayerPrerequisites();
                                }
                            }
                    );
                    alert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    trackEvent("PROMOTION", "DECLINE", "APP_INVITE", Integer.parseInt(referral), false);
                                }
                            }
                    );

                    // The dialog cannot be dismissed with Back, so the user must press a button
                    // and every shown invite ends in an ACCEPT or DECLINE event.
                    alert.setCancelable(false);
                    alert.show();
                } else {
                    trackEvent("PROMOTION", "SHOW", "APP_INVITE", Integer.parseInt(referral), false);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    alert.setTitle("Friend Invite");
                    // The same name rules fall back to a message that does not name the inviting
                    // player.
                    if (friendlyStringPlayer1.length() < 3 || friendlyStringPlayer1.equalsIgnoreCase("Anonymous"))
                        alert.setMessage("Another Cribbage Pro player invited you to play."
                                + " If you play online multiplayer, we can send them a Cribbage Pro request to connect easily in Cribbage Pro multiplayer.");
                    else
                        alert.setMessage("Cribbage Pro player '" + friendlyStringPlayer1
                                + "' invited you to play. If you play online multiplayer, we can send them a Cribbage Pro request to connect easily in Cribbage Pro multiplayer.");

                    alert.setPositiveButton("Request",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    trackEvent("PROMOTION", "ACCEPT", "APP_INVITE", Integer.parseInt(referral), false);

                                    String encryptionKey = "<ENCRYPTION_KEY>";
                                    try {
                                        // The payload is "playerId|referral", for example "42|17",
                                        // and it is encrypted before it is handed to the task.
                                        String values = playerId + "|" + referral;
                                        final String encValues = CryptoUtils.encrypt(encryptionKey, values);

                                        FriendRequestTask friendRequestTask = new FriendRequestTask(HomeActivity.this) {
                                            @Override
                                            protected void processResult(Integer result) {
                                                // Only a positive result counts as a sent request.
                                                // Zero or a negative value shows the failure hint.
                                                if (result > 0) {
                                                    Toast.makeText(HomeActivity.this.getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(HomeActivity.this.getApplicationContext(), "Friend request failed. Try adding them to 'Friends' in Online Multiplayer.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        };

                                        friendRequestTask.execute(encValues);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                    );
                    alert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    trackEvent("PROMOTION", "DECLINE", "APP_INVITE", Integer.parseInt(referral), false);
                                }
                            }
                    );

                    alert.setCancelable(false);
                    alert.show();
                }

                // The GUID is recorded once either dialog is shown, whatever button is pressed
                // later, so the same invite link never prompts twice.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(HAS_NOTIFIED_APP_INVITE, hasNotifiedInvite + referralGuid + "|");
                editor.apply();
            }
        }
    }

    private void syncPlayer(Player player) {
        new NameCheckTask(this, player.getName()).execute(player);
    }

    private void promptForFacebookAssociation() {
        // Linking needs a current Facebook token. Without one the user is only asked to log in.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Password Verification Required");
            alert.setMessage("To link an existing Cribbage Pro account to Facebook, you must validate your Cribbage Pro password.");

            alert.setPositiveButton("Validate",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showDialog(20); // Validate
                        }
                    }
            );
            alert.setNegativeButton("Cancel", null);
            alert.show();
        } else {
            log("promptForFBAssociation - No Current Token Found!");
            Toast.makeText(getApplicationContext(), "Please login with Facebook.", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetWinStreak(OpponentType opponentType) {
        SQLiteDatabase database = null;
        try {
            log("resetWinStreak Opening stat database...");
            database = getBaseContext().openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
            // Rows are matched by the enum ordinal, so reordering OpponentType changes which rows
            // match. Only positive (winning) streaks are reset.
            String query = "UPDATE stats_local SET winLossStreak = 0 WHERE winLossStreak > 0 AND opponentType = " + opponentType.ordinal() + ";";
            database.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The database is closed even when the update throws, and a failure to close is
            // ignored.
            if (null != database) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private void saveFacebookCredentials() {
        // The flag is set before the asynchronous PlayerIdTask starts.
        accountSetupInProgress = true;
        Player player = new Player(playerId, avatarId, email, false, "", null);
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        // OAuth fields are copied only from a token that exists, has not expired and has an
        // application id. Otherwise the player is sent without them.
        if (null != currentToken && !currentToken.isExpired() && currentToken.getApplicationId() != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            player.setOauthApplicationId(currentToken.getApplicationId());
            player.setOauthUserId(currentToken.getUserId());
            player.setOauthToken(currentToken.getToken());
            player.setOauthExpires(currentToken.getExpires());
            player.setOauthLastRefresh(currentToken.getLastRefresh());

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", currentToken.getApplicationId());
            editor.putString("OAUTH_USER_ID_PREFERENCE", currentToken.getUserId());
            editor.apply();
            countryCode = currentToken.getApplicationId();
            oauthUserId = currentToken.getUserId();
        }
        // The task runs whether or not token data was attached.
        new PlayerIdTask(this).execute(player);
    }

}
