package com.norrato.cribbage;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.util.AccessTokenDialogTracker;

// The home screen of the cribbage app.
public class HomeActivity extends BaseActivity {
    /**
     * This default is replaced in init according to the flavour.
     */
    protected String packageName = "com.norrato.cribbage";

    private boolean promptShown = false;
    private boolean activityStarted = false;

    protected boolean onlineVersion = false;
    protected double gold = 0.0;

    protected int majorVersion;
    protected int minorVersion;
    protected int patchVersion;

    protected String playerName;
    protected long playerId;
    protected String email;

    private ImageView logoView;

    private ImageButton newGameButton;
    private ImageButton continueButton;
    private ImageButton playButton;
    private ImageButton loginButton;
    private ImageButton leaderboardButton;
    private ImageButton helpButton;
    private ImageButton settingsButton;

    private TextView copyText;

    private ConnectionHandler connectionHandler;

    CallbackManager callbackManager = null;
    AccessTokenDialogTracker dialogTracker;
    private boolean databaseChecked = false;

    private void bindViews() {
        logoView = findViewById(R.id.homeLogo);

        newGameButton = findViewById(R.id.newBtn);
        continueButton = findViewById(R.id.loadBtn);
        loginButton = findViewById(R.id.btnMulti);
        settingsButton = findViewById(R.id.settingsBtn);
        playButton = findViewById(R.id.statsBtn);
        helpButton = findViewById(R.id.helpBtn);
        copyText = findViewById(R.id.copyTextView);

        leaderboardButton = findViewById(R.id.leaderboardBtn);

        CribbageApp app = (CribbageApp) getApplicationContext();
        boolean showFriendInvite = true;
        // If the dynamic config cannot be read, the friend invite stays enabled.
        try {
            showFriendInvite = app.getDynamicConfig().SHOW_FRIEND_INVITE;
        } catch (Exception e) {
            // keep the default when the dynamic config is unavailable
        }
        log("setupResources showFriendInvite:"+showFriendInvite);
    }

    // Opens the preferences at the account options.
    private void openAccountSettings() {
        trackPageView("/settings");

        Intent settingsActivity = new Intent(this, Preferences.class);
        settingsActivity.putExtra("launch_account_options", true);
        startActivity(settingsActivity);
    }

    // Lets the user pick Standard, Challenging or Brutal, or open the game options via 'More Options'.
    // If 'Remember My Choice' was enabled with an earlier pick, the prompt is skipped and the game starts directly.
    // @see CribbagePro
    private void showDifficultyPrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean rememberChoice = prefs.getBoolean("difficulty_prompt_remembered", false);
        // With a remembered choice, the game starts without a "diff" extra; only a pick in the
        // prompt sets one.
        if (rememberChoice) {
            Intent intent = new Intent(this, CribbagePro.class);
            startActivity(intent);
        } else {
            trackPageView("/diffSelectionPrompt");

            SpannableString one = new SpannableString("Standard");
            one.setSpan(new StyleSpan(Typeface.BOLD), 0, one.length(), 0);

            SpannableString two = new SpannableString("Challenging");
            two.setSpan(new StyleSpan(Typeface.BOLD), 0, two.length(), 0);

            SpannableString three = new SpannableString("Brutal");
            three.setSpan(new StyleSpan(Typeface.BOLD), 0, three.length(), 0);

            SpannableString four = new SpannableString("Remember My Choice");

            // Screen density is passed on so the adapter can scale its rows.
            float scale = getResources().getDisplayMetrics().density;

            SpannableString[] items = new SpannableString[]{one, two, three, four};
            // Only three icons are given for four rows, because the fourth row holds the remember
            // checkbox.
            int[] icons = new int[]{R.drawable.coin_eagle, R.drawable.coin_doubleeagle, R.drawable.coin_dragon};
           final CheckBoxArrayAdapter adapter = new DifficultyAdapter(HomeActivity.this, HomeActivity.this, R.layout.difficulty_listitem, R.id.difficulty_text1, items, scale, icons);

           AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("Select Difficulty");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
                    // The checkbox state at the moment of the pick is stored as the remember flag,
                    // together with the difficulty.
                    boolean checked = adapter.getCheckBoxSelected();
                    log("showDiffPrompt remember selected:" + checked);
                    switch (item) {
                        case 0:
                            trackPageView("/diffSelection/Standard");
                            // Difficulty is stored and passed as the strings "0", "1" and "2",
                            // matching rows 0 to 2.
                            prefsEditor.putString("difficulty_preference", "0");
                            prefsEditor.putBoolean("difficulty_prompt_remembered", checked);
                            prefsEditor.apply();
                            intent.putExtra("diff", "0");
                            startActivity(intent);
                            break;
                        case 1:
                            trackPageView("/diffSelection/Challenging");
                            prefsEditor.putString("difficulty_preference", "1");
                            prefsEditor.putBoolean("difficulty_prompt_remembered", checked);
                            prefsEditor.apply();
                            intent.putExtra("diff", "1");
                            startActivity(intent);
                            break;
                        case 2:
                            trackPageView("/diffSelection/Brutal");
                            prefsEditor.putString("difficulty_preference", "2");
                            prefsEditor.putBoolean("difficulty_prompt_remembered", checked);
                            prefsEditor.apply();
                            intent.putExtra("diff", "2");
                            startActivity(intent);
                            break;
                        // The fourth row only toggles the checkbox and starts no game.
                        case 3:
                            adapter.toggleCheckBoxSelected();
                            break;
                    }
                }
            });
            builder.setNeutralButton("More Options", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openGameSettings();
                }
            });
            builder.show();
        }
    }

    // Opens the preferences at the game options.
    private void openGameSettings() {
        trackPageView("/settings");

        Intent settingsActivity = new Intent(this, Preferences.class);
        settingsActivity.putExtra("launch_game_options", true);
        startActivity(settingsActivity);
    }

    // Builds the dialog in which the user logs in for multiplayer, for registration or to link a Facebook account,
    // either with a password or with a Facebook access token.
    // @see LoginTask
    private Dialog createLoginDialog(final boolean fromRegistration, final boolean linkFacebook) {
        log("showLoginDialog fromRegistration:" + fromRegistration);
        // Registration starts by logging out any current Facebook session, so the dialog cannot
        // silently reuse an earlier token.
        if(fromRegistration) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                log("Facebook profile found for login fromRegistration so needs to logout: " + accessToken.getUserId() + " token:" + accessToken);
              LoginManager.getInstance().logOut();
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View loginView = layoutInflater.inflate(R.layout.login_dialog, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.getBoolean("registrationExists", false);
        playerId = prefs.getLong("playerId", 0);
        playerName = prefs.getString("name_preference", "Anonymous");

        // Saved password: newest encrypted format first, then the older encrypted and plain forms
        String decPassword = "";
        String savePassword = prefs.getString("savedPasswordENC_v2", "");
        if((savePassword != null) && (!savePassword.equals(""))) {
            if(savePassword.length()>3) {
                try {
                    decPassword = CryptoUtils.decrypt("PLACEHOLDER_KEY1", savePassword);
                    decPassword = decPassword.trim();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        else{
            savePassword = prefs.getString("savedPasswordENC", "");
            if((savePassword != null) && (!savePassword.equals(""))) {
                if(savePassword.length()>3) {
                    try {
                        // The older encrypted format is read with decryptNoPadding rather than
                        // decrypt. The result is trimmed the same way as the newer format.
                        decPassword = CryptoUtils.decryptNoPadding("PLACEHOLDER_KEY1", savePassword);
                        decPassword = decPassword.trim();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            else{
                // The plain stored password is used only when both encrypted keys are empty. It
                // has no length check here, but the prefill below still requires more than 3
                // characters.
                savePassword = prefs.getString("savedPassword", "");
                if(savePassword != null) {
                    decPassword = savePassword;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(loginView);
        final TextView passwordView = loginView.findViewById(R.id.password_view);
        final EditText usernameEdit = loginView.findViewById(R.id.username_edit);
        final EditText passwordEdit = loginView.findViewById(R.id.password_edit);
        final CheckBox savePasswordCheck = loginView.findViewById(R.id.chk_savePass);
        // The "Anonymous" default and an empty name both leave the username field blank.
        if(playerName != null) {
            if( (playerName.equalsIgnoreCase("Anonymous")) || (playerName.equals(""))){
                usernameEdit.setText("");
            }
            else {
                usernameEdit.setText(playerName);
            }
        }
        else {
            usernameEdit.setText("");
        }
        passwordView.setVisibility(View.VISIBLE);
        boolean showPasswordFields = true;
        // During registration the username can be edited. Otherwise it is locked to the stored
        // name through TYPE_NULL and setEnabled(false).
        if(fromRegistration) {
            builder.setTitle("Login to Register");
            usernameEdit.setEnabled(true);
            usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            savePasswordCheck.setVisibility(View.GONE);
        }
        else{
            String dialogTitle = "Login for Multiplayer";
            if(linkFacebook) dialogTitle = "Login to Link Facebook";
            builder.setTitle(dialogTitle);
            usernameEdit.setInputType(InputType.TYPE_NULL);
            usernameEdit.setEnabled(false);
            savePasswordCheck.setVisibility(View.VISIBLE);
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            log("showLoginDialog Facebook profile token:" + accessToken);
            // A valid token outside linking hides the password and save box. Clearing
            // showPasswordFields also leaves out the Forgot Password button.
            if((!linkFacebook) && (accessToken != null) && (accessToken.getUserId() != null) && (!accessToken.isExpired())) {
                log("Facebook profile found for login: " + accessToken.getUserId() + " token:" + accessToken);
                passwordView.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                savePasswordCheck.setVisibility(View.GONE);
                showPasswordFields = false;
            }
            else if(linkFacebook){
                    passwordView.setVisibility(View.VISIBLE);
                    passwordEdit.setVisibility(View.VISIBLE);
                    savePasswordCheck.setVisibility(View.GONE);
            }
            else {
                passwordView.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
                savePasswordCheck.setVisibility(View.VISIBLE);
            }
        }


        // The password is prefilled only when it has more than 3 characters and no Facebook link
        // is in progress. Otherwise the save box is unchecked, so a later login leaves it
        // unchecked and removes every saved password.
        if((!linkFacebook) && (decPassword != null) && (decPassword.length()>3)){
            passwordEdit.setText(decPassword);
            savePasswordCheck.setChecked(true);
        }
        else {
            passwordEdit.setText("");
            savePasswordCheck.setChecked(false);
        }

        // Handles the Login button, with three paths: normal multiplayer login, Facebook linking,
        // and registration.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Player player = null;
                String pid = Long.toString(playerId);
                String password = passwordEdit.getText().toString();
                boolean isToken = false;
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                log("showLoginDialog Login Clicked - Facebook profile token:" + accessToken);

                // In a normal multiplayer login, a live, unexpired Facebook token replaces the
                // typed password. The task then runs as "FBLogin" instead of "Login".
                if((!fromRegistration) && (!linkFacebook)){
                    if((accessToken) != null && (accessToken.getUserId() != null)) {
                        log("Facebook profile found for login button click: " + accessToken.getUserId() + " token:" + accessToken);
                        if(!accessToken.isExpired()) {
                            isToken = true;
                            password = accessToken.getToken();
                        }
                    }

                    // If a connection is already open, no login is sent and the games list opens
                    // directly with -1 and the current gold.
                    if(connectionHandler != null && connectionHandler.isConnected()) {
                        launchGamesList(-1, gold);
                    }
                    else {
                        log("*** New Connection Required to Login ***");
                        // The new handler replaces the previous one before the password length is
                        // checked. It stays replaced even when the check below fails.
                        connectionHandler = new ConnectionHandler(2);
                        // A token or password must have at least 3 characters. Anything shorter
                        // only shows a toast.
                        if(password != null && password.length() >= 3) {
                            // Facebook tokens are never written to preferences; only typed
                            // passwords are saved or cleared.
                            if(!isToken) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // When checked, the password is re-encrypted into the newest key
                                // and the plain copy is dropped, while the older encrypted key is
                                // left as it is. If encryption fails, the plain copy is still
                                // removed.
                                if(savePasswordCheck.isChecked()) {
                                    prefsEditor.remove("savedPassword");
                                    try {
                                        String encPassword = CryptoUtils.encrypt("PLACEHOLDER_KEY1", password);
                                        prefsEditor.putString("savedPasswordENC_v2", encPassword);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                else {
                                    prefsEditor.remove("savedPassword");
                                    prefsEditor.remove("savedPasswordENC");
                                    prefsEditor.remove("savedPasswordENC_v2");
                                    passwordEdit.setText("");
                                }
                                // commit writes synchronously, so the stored password is settled
                                // before the login task starts.
                                prefsEditor.commit();
                            }

                            try {
                                new LoginTask(HomeActivity.this, pid, password).execute(isToken ? "FBLogin" : "Login");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Unable to login, please try again later.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Invalid account information. Password too short.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{
                    // Linking needs both a password of at least 3 characters and a live, unexpired
                    // token. The player's name field carries the player id as text, and the
                    // application id and user id are stored in preferences.
                    if(linkFacebook){
                        if(password != null && password.length() >= 3) {
                            if((accessToken != null) && (accessToken.getUserId() != null) && (!accessToken.isExpired())){
                                player = new Player(playerId, pid, password, null, email, null);
                                player.setOauthApplicationId(accessToken.getApplicationId());
                                player.setOauthUserId(accessToken.getUserId());
                                player.setOauthToken(accessToken.getToken());
                                player.setOauthExpires(accessToken.getExpires());
                                player.setOauthLastRefresh(accessToken.getLastRefresh());

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                SharedPreferences.Editor prefsEditor = prefs.edit();

                                prefsEditor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", accessToken.getApplicationId());
                                prefsEditor.putString("OAUTH_USER_ID_PREFERENCE", accessToken.getUserId());
                                prefsEditor.apply();
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Unable to login with Facebook, please try again later.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Invalid account information. Password too short.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // For registration with a password, the username is taken as typed, with
                        // no length or character checks on this path.
                        String username = usernameEdit.getText().toString();
                        player = new Player(playerId, username, password, null, email, null);
                    }

                    // player stays null whenever a link check fails, so nothing is synced in that
                    // case.
                    if(player != null) {
                        syncPlayer(player);
                    }
                }
            }
        };
        builder.setCancelable(true);
        builder.setPositiveButton("Login", clickListener);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(dialogTracker!= null) {
                    dialogTracker.setCurrentDialog(null);
                    dialogTracker.stopTracking();
                }
            }
        });
        // Forgot Password is offered only while the password fields are visible.
        if(showPasswordFields){
            builder.setNeutralButton("Forgot\nPassword", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // In registration, a reset needs a username of 3 to 9 ASCII letters or digits.
                    // Outside registration, the request carries only the player id and email.
                    if(fromRegistration) {
                        String username = usernameEdit.getText().toString();
                        if (username != null && username.length() >= 3) {
                            if(username.length()>9){
                                Toast.makeText(getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(!username.matches("[0-9a-zA-Z]+")){
                                Toast.makeText(getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                                Player player = new Player(playerId, username, null, null, email, null);
                                requestPasswordReset(player);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "You must provide a username.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Player player = new Player(playerId, null, null, null, email, null);
                        requestPasswordReset(player);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();

        LoginButton loginButton = (LoginButton) loginView.findViewById(R.id.fb_login_button);
        loginButton.setPermissions("public_profile", "email");
             loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                 @Override
                 public void onSuccess(LoginResult loginResult) {
                     AccessToken accessToken = loginResult.getAccessToken();
                     if (accessToken != null && accessToken.getApplicationId() != null && accessToken.getUserId() != null) {
                         log("FB loginButton onSuccess:" + loginResult.getAccessToken().toString());

                         String addressCountryCode = accessToken.getApplicationId();
                         String userId = accessToken.getUserId();

                         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                         SharedPreferences.Editor prefsEditor = prefs.edit();
                         prefsEditor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", addressCountryCode);
                         prefsEditor.putString("OAUTH_USER_ID_PREFERENCE", userId);
                         prefsEditor.commit();

                         // Registration syncs at once, using the Facebook user id as the name and
                         // the token as the password. Other modes press the dialog's Login button,
                         // so its listener takes the token path.
                         if (fromRegistration) {
                             Player player = new Player(playerId, loginResult.getAccessToken().getUserId(),
                                     loginResult.getAccessToken().getToken(), null, email, null);

                             player.setOauthApplicationId(loginResult.getAccessToken().getApplicationId());
                             player.setOauthUserId(loginResult.getAccessToken().getUserId());
                             player.setOauthToken(loginResult.getAccessToken().getToken());
                             player.setOauthExpires(loginResult.getAccessToken().getExpires());
                             player.setOauthLastRefresh(loginResult.getAccessToken().getLastRefresh());

                             syncPlayer(player);
                         } else {
                             // log in through the dialog's own Login button
                             Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                             // getButton can return null before the dialog has been shown, hence
                             // the check.
                             if (positiveButton != null)
                                 positiveButton.callOnClick();
                         }
                     } else {
                         Toast.makeText(getApplicationContext(), "Invalid account information. Facebook login failed.", Toast.LENGTH_SHORT).show();
                     }
                     // The dialog is closed after any success callback, even when the token was
                     // incomplete. Cancel and error leave it open.
                     dialog.dismiss();
                 }

                 @Override
                 public void onCancel() {
                    log("FBLogin canceled");
                 }

                 @Override
                 public void onError(FacebookException exception) {
                     exception.printStackTrace();
                     Toast.makeText(getApplicationContext(), "Invalid account information. Facebook login failed.", Toast.LENGTH_SHORT).show();
                 }
             });

        dialog.setOnShowListener(new LoginDialogShowListener(this, fromRegistration, linkFacebook, passwordView, passwordEdit, savePasswordCheck, usernameEdit));

        // Dismiss, cancel and the Cancel button all clear the tracker in the same way, whichever
        // closes the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dialogTracker!= null) {
                    dialogTracker.setCurrentDialog(null);
                    dialogTracker.stopTracking();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(dialogTracker!= null) {
                    dialogTracker.setCurrentDialog(null);
                    dialogTracker.stopTracking();
                }
            }
        });

        return dialog;
    }

    // Promotes the free board, background and card styles.
    private void showStylesPromotion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Board, Background & Card Styles");
        builder.setMessage("Have you seen the different game boards, backgrounds & card styles and themes? They are now all free!");
        builder.setPositiveButton("View Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                trackPageView("/settings");

                Intent settingsActivity = new Intent(HomeActivity.this, Preferences.class);
                settingsActivity.putExtra("launch_styles", true);
                startActivity(settingsActivity);
            }
        });
        builder.setNegativeButton("Maybe Later", null);
        builder.show();
    }

    // Determines the app flavour and version, binds the views and prepares the home screen.
    private void init() {
        onlineVersion = ((CribbageApp)this.getApplicationContext()).isOnlineVersion();
        packageName = onlineVersion ? "com.norrato.cribbage" : "com.norrato.cribbage.online";

        // The version comes from a fixed string that is split on a literal dot (escaped, since
        // split takes a regex), for example "2.7.18" gives 2, 7 and 18.
        String[] versionSegments = "2.7.18".split("\\.");
        majorVersion = Integer.parseInt(versionSegments[0]);
        minorVersion = Integer.parseInt(versionSegments[1]);
        patchVersion = Integer.parseInt(versionSegments[2]);
        bindViews();

        // Without the btnMulti view, the database upgrade, the connection handler and the logo
        // setup are all skipped.
        if(loginButton != null) {
            upgradeDatabases();

            connectionHandler = new ConnectionHandler(2);

            // The online flavour shows its own logo and hides the purchase text.
            if(onlineVersion && logoView != null){
                logoView.setImageResource(R.drawable.cribbage_logo_online);
                ((TextView)findViewById(R.id.homeLogoPurchaseText)).setVisibility(View.GONE);
            }

            // The other flavour shows an underlined purchase offer, and tapping the logo area
            // opens the purchase message.
            if(!onlineVersion){
                TextView purchaseText = (TextView)findViewById(R.id.homeLogoPurchaseText);
                SpannableString text = new SpannableString("Remove the Ads, Purchase Now!");
                text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                purchaseText.setText(text);
                purchaseText.setVisibility(View.VISIBLE);
                ViewGroup layout = (ViewGroup)findViewById(R.id.homeLogoLayout);
                if(layout != null){
                    layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            displayPurchaseMessage(false);
                        }
                    });
                }
            }
        }
    }

}
