package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.Stat;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class HomeActivity extends BaseActivity {

    protected boolean onlineVersion = false;

    // Objects/State Members
    protected boolean registered;
    protected String deviceUuid;
    protected long playerId;
    protected String playerName;
    protected boolean autoLogin = true;
    protected int avatarId = -1;
    protected int avatarType;
    protected String countryCode = null;
    protected String oauthUserId = null;

    // Preferences
    protected boolean fastMode;
    protected boolean soundEnabled;
    protected boolean cardSoundEnabled;
    protected boolean playEnabled;
    protected boolean playLimited;
    protected boolean countPending;
    protected boolean cutEnabled;
    protected boolean autoCount;
    protected boolean mugEnabled;
    protected boolean ignoreManualCountWarning;
    protected boolean blockAvatars;

    private Difficulty difficulty;
    private OpponentType opponentType;
    private boolean ignoreMultiPlayerWarning;
    private boolean initRequired;
    private boolean accountSetupInProgress=false;
    private boolean databaseChecked=false;

    // Menu
    private ImageButton newGameButton;
    private ImageButton continueButton;
    private ImageButton loginButton;
    private ImageButton settingsButton;
    private ImageButton playButton;
    private ImageButton helpButton;
    private ImageButton leaderboardButton;
    private TextView copyText;

    private ConnectionHandler connectionHandler;

    /**
     * Checks achievements once a stat upload has finished. The weak reference stops a pending task
     * from keeping a closed activity alive, and the check is skipped if the activity is gone.
     */
    private static class StatUploadResultTask extends StatUploadTask {
        private Stat stat=null;
        private WeakReference<HomeActivity> activityRef;

        StatUploadResultTask(HomeActivity activity, Stat stat) {
            this.stat = stat;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            log("** Stat upload task completed; checking achievements next...");
            try {
                if (activityRef.get() != null) {
                    new AchievementCheckTask(activityRef.get()).execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressLint({"HardwareIds"})
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        CribbageApp app = (CribbageApp) getApplicationContext();

        // A deleted account returns before any field, preference or listener is set up in this
        // call.
        if(preferences.getBoolean("ACCOUNT_DELETED", false)) {
            return;
        }

        // The UUID source order is: a preference longer than 12 characters, then the public
        // storage cache copy, then the current field, then ANDROID_ID, then a random UUID.
        // Whichever one wins is kept in both the preference and the cache, so the two stay in
        // step.
        String newUUid = preferences.getString("uuid_preference", "");
        if (newUUid != null && newUUid.length() > 12) {
            deviceUuid = newUUid;
            app.savePublicStorageCacheFileValue(deviceUuid);
        } else {
            newUUid = app.getPublicStorageCacheFileValue();
            if(newUUid != null && newUUid.length() > 12) {
                deviceUuid = newUUid;
            } else if (deviceUuid == null || deviceUuid.equalsIgnoreCase("000000000000000") || deviceUuid.length() < 12) {
                try {
                    deviceUuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceUuid = null;
                }

                if (deviceUuid == null || deviceUuid.equalsIgnoreCase("000000000000000") || deviceUuid.length() < 12) {
                    // With its dashes removed, a random UUID is 32 hex characters, well above the
                    // 12-character minimum.
                    deviceUuid = UUID.randomUUID().toString().replace("-", "");
                    log("Using UUID:" + deviceUuid);
                }
            }

            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("uuid_preference", deviceUuid);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                // If the preference can't be written, the id is dropped and is not copied to the
                // cache. A later onStart then runs the lookup again.
                deviceUuid = null;
            }

            if(deviceUuid != null) {
                app.savePublicStorageCacheFileValue(deviceUuid);
            }
        }

        registered = preferences.getBoolean("registrationCompleted", false);

        // playerId may have been stored as an int; migrate it to a long
        try {
            playerId = preferences.getLong("playerId", 0L);
        } catch (Exception e) {
            int oldPlayerId = preferences.getInt("playerId", 0);

            playerId = oldPlayerId;

            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("playerId");
                editor.putLong("playerId", playerId);
                editor.commit();
            } catch (Exception ex) {
                // do nothing
            }
        }

        countryCode = preferences.getString("ADDRESS_COUNTRYCODE_PREFERENCE", null);

        oauthUserId = preferences.getString("OAUTH_USER_ID_PREFERENCE", null);

        // avatar type: 1 = public custom avatar, 2 = private custom avatar, 0 = none
        String customAvatar = preferences.getString("customavatar_preference", "");
        String customAvatarImageId = preferences.getString("customavatar_image_id", null);
        int newAvatarType = 0;
        if ((customAvatar != null && customAvatar.length() > 1) || (customAvatarImageId != null && customAvatarImageId.length() > 2)) {
            newAvatarType = 1;
        } else {
            customAvatar = preferences.getString("private_customavatar_preference", "");
            if ((customAvatar != null && customAvatar.length() > 1)) {
                newAvatarType = 2;
            }
        }

        // This must run before avatarType and avatarId are reassigned below, because it compares
        // the stored preferences with the values from the previous onStart. avatarId starts at -1,
        // so the avatar comparison is skipped on the first pass. Nothing is sent until the server
        // has issued a playerId.
        if (playerId > 0 && (preferences.getBoolean("doPlayerUpdate", false)
                || (avatarId >= 0 && avatarId != preferences.getInt("avatar_preference", 0))
                || (!initRequired && newAvatarType != avatarType))) {

            AsyncTask<Player, Integer, Integer> doPlayerSaveTask = new PlayerSaveTask(HomeActivity.this, true, false, false);
            Player[] players = new Player[1];
            Player player = new Player(playerId, preferences.getInt("avatar_preference", 0), deviceUuid,
                    newAvatarType == 1, "", ((newAvatarType == 1 && customAvatarImageId != null && customAvatarImageId.length() > 2) ? new Avatar(AesCrypto.toByte(customAvatarImageId)) : null));
            players[0] = player;
            doPlayerSaveTask.execute(players);
        }
        avatarType = newAvatarType;
        avatarId = preferences.getInt("avatar_preference", 0);

        playerName = preferences.getString("name_preference", "Anonymous");

        ignoreMultiPlayerWarning = preferences.getBoolean("ignoreMultiPlayerWarning_preference", false);

        // "0" means Standard and "1" means Challenging. Any other value, including an unexpected
        // one, means Brutal. The default is Challenging.
        String diffLevel = preferences.getString("difficulty_preference", "1");
        if (diffLevel.equals("0")) {
            difficulty = Difficulty.STANDARD;
        } else if (diffLevel.equals("1")) {
            difficulty = Difficulty.CHALLENGING;
        } else {
            difficulty = Difficulty.BRUTAL;
        }
        switch (difficulty) {
            case STANDARD:
                opponentType = OpponentType.COMPUTER_STANDARD;
                break;
            case CHALLENGING:
                opponentType = OpponentType.COMPUTER_CHALLENGING;
                break;
            default:
                opponentType = OpponentType.COMPUTER_BRUTAL;
        }

        boolean initPerformed = false;
        // init() replaces the foreground check on the first pass. The foreground check runs only
        // while databaseChecked is false.
        if (initRequired) {
            accountSetupInProgress = false;
            init();
            initRequired = false;
            initPerformed = true;
        } else {
            if (!databaseChecked) {
                app.appEnteredForeground(this, true);
            }
        }

        log("onStart - Starting Kiip Session...");
        try {
            // Failures here, including OutOfMemoryError and VerifyError, are caught and only mark
            // the feature unavailable. That way the menu wiring below still runs.
            app.onStart(this, databaseChecked);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            app.setKiipAvailable(false);
            System.gc();
        } catch (VerifyError err) {
            err.printStackTrace();
            app.setKiipAvailable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            app.setKiipAvailable(false);
        }

        // Listeners are re-attached on every onStart, and only to the buttons that have been
        // assigned.
        if (newGameButton != null) {
            newGameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final OpponentType existingGameOpponentType = savedGameExists();

                    if (existingGameOpponentType == null) {
                        showDifficultyPrompt();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
                        alert.setTitle("Existing Game Found!");
                        alert.setMessage("Starting a new game will overwrite your existing game.\n\n" +
                                "Unfinished games deduct points towards your level & rank on the \"Top 50\".\n\nThis will reset any winning streak and can not be undone.");
                        // Resuming leaves the save untouched. Taking the loss resets the win
                        // streak for the saved game's opponent type before a new game is chosen.
                        alert.setPositiveButton("Resume Game", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                trackPageView("/loadSave");
                                Intent i = new Intent(HomeActivity.this, CribbagePro.class);
                                i.putExtra("method", "load");
                                startActivity(i);
                            }
                        });
                        alert.setNegativeButton("Take Loss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetWinStreak(existingGameOpponentType);
                                showDifficultyPrompt();
                            }
                        });
                        alert.show();
                    }
                }
            });
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackPageView("/settings");
                    startActivity(new Intent(HomeActivity.this, Preferences.class));
                }
            });
        }
        if (continueButton != null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OpponentType existingGameOpponentType = savedGameExists();
                    if (existingGameOpponentType != null) {
                        trackPageView("/loadSave");
                        Intent i = new Intent(HomeActivity.this, CribbagePro.class);
                        i.putExtra("method", "load");
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "No existing game is in progress to be resumed, starting new game.",
                                Toast.LENGTH_LONG).show();
                        showDifficultyPrompt();
                    }
                }
            });
        }
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    checkMultiplayerPrerequisites();
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackPageView("/statistics");
                    showStatsData();
                }
            });
        }
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackPageView("/helpAbout");
                    startActivity(new Intent(HomeActivity.this, HelpAboutActivity.class));
                }
            });
        }
        if (leaderboardButton != null) {
            leaderboardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!isNetworkConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setTitle("Network Not Available");
                        builder.setMessage("You must have an active network/internet connection to view the Leaderboard.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    } else {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String playerName = preferences.getString("name_preference", "");
                        long playerId = preferences.getLong("playerId", 0L);
                        // Rereads the stored values instead of using the fields. A playerId of 0
                        // means the server never issued one. The leaderboard needs registration
                        // and a name other than Anonymous, at least 3 characters long.
                        if(playerId == 0) {
                            Toast.makeText(getBaseContext(), "Server Unavailable - try again later.", Toast.LENGTH_LONG).show();
                        } else if (!registered || playerName == null || playerName.equalsIgnoreCase("Anonymous") || playerName.length() < 3) {
                            showOnlineAccountRequiredDialog();
                        } else {
                            showTopStats(false);
                        }
                    }
                }
            });
        }
        if (copyText != null) {
            String year = Calendar.getInstance().getDisplayName(Calendar.YEAR, Calendar.SHORT, Locale.getDefault());
            // getDisplayName can return null for a field with no text form, so a fixed year is
            // used instead.
            if(year == null) {
                year = "2021";
            }
            copyText.setText("©" + year + " Example Games, Inc. - v2.7.18");
            copyText.setTextColor(Color.WHITE);
        }

        // This applies only on the pass that ran init(). autoLogin = false also suppresses the
        // credential save and the stat upload further down.
        if (initPerformed && loginButton!=null && ("0101010101010101".equals(deviceUuid))) {
            autoLogin = false;
            loginButton.setEnabled(false);
            showDialog(3);
        }

        // Runs only while the server has not yet issued a player id.
        if(playerId == 0 && autoLogin) {
            saveFacebookCredentials();
        }

        fastMode = preferences.getBoolean("fast_preference", false);
        soundEnabled = preferences.getBoolean("sound_preference", true);
        cardSoundEnabled = preferences.getBoolean("cardsound_preference", true);
        playEnabled = preferences.getBoolean("play_preference", false);
        // Limited play applies only when full play is off.
        playLimited = preferences.getBoolean("play_preference_limited", false) && !playEnabled;
        // The preference is stored inverted: true means manual counting.
        autoCount = !preferences.getBoolean("count_preference", false);
        mugEnabled = preferences.getBoolean("mug_preference", false);
        countPending = false;
        cutEnabled = preferences.getBoolean("cut_preference",false);
        ignoreManualCountWarning = preferences.getBoolean("ignoreManualCountWarning_preference", false);
        blockAvatars = preferences.getBoolean("block_avatars_preference", false);

        if (!databaseChecked) {
            if(autoLogin && playerId != 0) {
                try {
                    Stat stat = new Stat(null, true, deviceUuid, autoLogin);
                    new StatUploadResultTask(this, stat).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An existing app connection is taken over and then closed.
            if (app.getConnection() != null) {
                connectionHandler = app.getConnection();
                forceDisconnect();
            }

            // A public avatar with no image id, and a missing country code or OAuth id, gets a
            // one-time notice. The flag is only written once the dialog has actually been shown.
            if(avatarType == 1 && (customAvatarImageId == null || customAvatarImageId.length() <= 2) &&
                    (countryCode == null || oauthUserId == null)
                    && !preferences.getBoolean("fbLoginForAvatarRequiredShown",false) && newGameButton != null) {
                log("**** HomeActivity - Customer Avatar Set, but no FB Login found.");

                Runnable fbRun = new Runnable() {
                    public void run() {
                        // The runnable fires 1250 ms later, by which time the activity may be
                        // closing, and a dialog must not be shown then.
                        if (!isFinishing()) {
                            Log.d("CribbagePro_LOG", "**** HomeActivity - Custom Avatar FB Notice");
                            AlertDialog.Builder ab = new AlertDialog.Builder(HomeActivity.this);
                            ab.setTitle("Custom Public Avatar");
                            ab.setMessage("A Facebook login is now required to use Custom Public Avatars. A custom avatar seen by others can only be a Facebook profile image. " +
                                    "Register/Login with Facebook under the 'Multiplayer' button to use this feature. Otherwise, the Private Avatar option is available in the game settings.");
                            ab.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    checkMultiplayerPrerequisites();
                                }
                            });
                            ab.setNegativeButton("Cancel", null);
                            ab.show();

                            SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = preferences2.edit();
                            editor.putBoolean("fbLoginForAvatarRequiredShown", true);
                            editor.apply();
                        }
                    }
                };
                newGameButton.postDelayed(fbRun, 1250);
            }

            boolean OK_TO_CHECK_FOR_UPDATE = isNetworkConnected();
            if (OK_TO_CHECK_FOR_UPDATE) {
                long lastConfigUpdate = preferences.getLong("last_config_update", 0);
                // 79,200,000 ms = 22 × 3,600,000. The timestamp is saved before the task starts,
                // so a failed fetch waits for the next window. If the clock is set back, the
                // difference goes negative and no update runs until it catches up.
                if (System.currentTimeMillis() - lastConfigUpdate >= 79200000L){ // 22 hours
                    lastConfigUpdate = System.currentTimeMillis();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("last_config_update", lastConfigUpdate);
                    editor.apply();

                    new ConfigUpdateTask((CribbageApp) getApplicationContext()).execute();
                }
            }

            trackPageView("/home" + (onlineVersion ? "Online" : ""));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop Kiip session
        log("**** onStop - End Kiip Session ****");
        // Ends the session started in onStart. Errors are only logged, so stopping is never
        // interrupted.
        try {
            CribbageApp app = (CribbageApp) getApplicationContext();
            app.onStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the opponent type of the resumable save, or null when there is none or the database
     * can't be read. Both the cursor and the database are closed on every path.
     */
    protected OpponentType savedGameExists() {
        OpponentType existingGameOpponentType=null;
        SQLiteDatabase db = null;
        try {
            log("savedGameExists check...");
            db = openOrCreateDatabase("db_saves", MODE_PRIVATE, null);

            // A save counts as resumable only for row saveId 1, when play has clearly begun (state
            // above 2, state 2 showing Deal or Ready, any score above zero, or the CLEAR_DEAL_CUT
            // marker) and neither side has reached 121. A finished game is never offered for
            // resume.
            String filter = "saveId=1 AND (state > 2 OR (state = 2 AND (buttonText=\"Deal\" OR buttonText=\"Ready\")) OR (yourTotal > 0 OR myTotal > 0) OR buttonText=\"CLEAR_DEAL_CUT\") AND yourTotal<121 AND myTotal<121";
            Cursor c = db.query("saves", null, filter, null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("diffLevel");
                    if (index > 0) {
                        int i = c.getInt(index);
                        // A stored level outside the Difficulty range throws here. The inner catch
                        // only handles SQLiteException, so the outer catch takes it and the method
                        // returns null, as if no save existed.
                        Difficulty difficulty = Difficulty.values()[i];
                        switch (difficulty) {
                            case STANDARD:
                                existingGameOpponentType = OpponentType.COMPUTER_STANDARD;
                                break;
                            case CHALLENGING:
                                existingGameOpponentType = OpponentType.COMPUTER_CHALLENGING;
                                break;
                            default:
                                existingGameOpponentType = OpponentType.COMPUTER_BRUTAL;
                        }
                    } else {
                        // When the diffLevel column is not found, the save is attributed to the
                        // opponent type picked from the current difficulty preference.
                        existingGameOpponentType = opponentType;
                    }
                    log("Saved Game Exists - opponentType found:" + existingGameOpponentType);
                }
            } catch (SQLiteException se) {
                se.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ex) {
                        //  do nothing
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }
        return existingGameOpponentType;
    }

    protected void showStatsData() {
        // When online, the stats activity loads the stats itself. When offline, the local stats
        // table is passed along as rows.
        if(isNetworkConnected()) {
            Intent i = new Intent(this.getApplicationContext(), ShowStatsActivity.class);
            i.putExtra("myStats", Boolean.TRUE);
            startActivity(i);
        } else {
            SQLiteDatabase db = null;
            ArrayList<HashMap<String, Object>> currentStats = new ArrayList<HashMap<String, Object>>();
            try {
                db = openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
                Cursor c = db.query("stats_local", null, null, null, null, null, null);
                // A null cursor and an empty cursor both end in the same "no stats" toast.
                if(c == null) {
                    Toast.makeText(getApplicationContext(), "You currently have no stats.", Toast.LENGTH_SHORT).show();
                } else {
                    c.moveToFirst();

                    if (c.isFirst()) {
                        do {
                            HashMap<String, Object> row = new HashMap<String, Object>();
                            String[] columnNames = c.getColumnNames();
                            for (int i = 0; i < columnNames.length; i++) {
                                // Only the dt column is read as text. Every other column is read
                                // as an int, so opponentType, wins and losses can be unboxed
                                // below.
                                if (columnNames[i].equals("dt")) {
                                    String value = c.getString(i);
                                    row.put(columnNames[i], value);
                                } else {
                                    Integer value = ((Integer)c.getInt(i));
                                    row.put(columnNames[i], value);
                                }
                            }
                            int type = (Integer) row.get("opponentType");
                            float wins = (((Integer) row.get("wins")).intValue());
                            float losses = (((Integer) row.get("losses")).intValue());
                            Integer percent = 0;
                            // Integer percent, truncated: 2 wins and 1 loss gives 66.66, which
                            // becomes 66. With no games it stays 0, which avoids dividing by zero.
                            if (wins > 0 || losses > 0) {
                                percent = Float.valueOf((wins / (wins + losses)) * 100).intValue();
                            }
                            row.put("percent", percent);
                            // Types 0 to 2 are the computer levels. Any other value is labelled
                            // Multiplayer.
                            row.put("diffText", "Total for " + (type == 0 ? "Standard" : (type == 1 ? "Challenging" : (type == 2 ? "Brutal" : "Multiplayer"))));
                            currentStats.add(row);
                        } while (c.moveToNext());
                        Intent i = new Intent(this.getApplicationContext(), ShowStatsActivity.class);

                        i.putExtra("myStats", currentStats);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "You currently have no stats.", Toast.LENGTH_SHORT).show();
                    }
                }
                try {
                    c.close();
                } catch (Exception e) {}
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if(db != null) {
                    try {
                        db.close();
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }
}
