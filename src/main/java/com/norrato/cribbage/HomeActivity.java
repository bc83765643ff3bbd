/*
 * Runs the home screen. It binds the menu buttons, brings the four local SQLite databases up to
 * date, settles on a device id, and routes the user to single-player games, stats, settings, help,
 * the leaderboard or online multiplayer. Multiplayer goes through numbered managed dialogs
 * (network check, registration, login) built in onCreateDialog, while nested AsyncTasks do the
 * network work and report back through shared fields such as playerId, playerName, registered and
 * connectionHandler. A login runs LoginTask against a ConnectionHandler whose callbacks are posted
 * to the main thread and end in launchGamesList. On start, stats, unfinished games and
 * achievements are uploaded in a chain of tasks that ends in a throttled points refresh.
 */
package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.CribbageConsentDialogController;
import com.mopub.common.privacy.PersonalInfoManager;
import com.norrato.cribbage.achievements.AchievementUploadTask;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.AccessTokenDialogTracker;
import com.norrato.cribbage.util.RemoteSeedGenerator;
import com.norrato.cribbage.util.AchievementSyncTask;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Most helpers here are reached from button listeners wired in onStart or through showDialog ids.
 * Activity's managed dialogs call onCreateDialog only the first time an id is shown and reuse that
 * dialog afterwards, so each dialog builder below runs once per activity instance. Preferences
 * hold nearly all state between launches. databaseChecked, restored from the saved bundle, makes a
 * recreated activity skip one-time work such as stats uploads, promotions and cache cleanup.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Adds the home screen's reaction to the shared password reset task, which
	 * requestPasswordReset starts. On success it shows the reset confirmation (id 16); on failure
	 * it shows a toast. Neither is shown while the activity is finishing.
	 */
	private class PasswordResetTask extends com.norrato.cribbage.PasswordResetTask {

		public PasswordResetTask(Activity activity) {
			super(activity);
		}

		@Override
		public void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// A success that arrives after the activity started finishing falls into the else
			// branch, where it is logged as a failure and nothing is shown.
			if (success && !isFinishing()) {
				Log.d("CribbagePro_PassReset", "Password Reset completed.");
				showDialog(16);
			}
			else {
				Log.d("CribbagePro_PassReset", "Password Reset failed!");
				if (!isFinishing()) {
					Toast.makeText(activity, "Password recovery failed, please try again later.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public static final String EMPTY = "";
	/**
	 * True for the paid flavour, as reported by CribbageApp. It picks the logo, the store package
	 * for updates, the EULA page that is tracked, and whether onResume runs the ad consent check
	 * and the sideload prompt.
	 */
	protected boolean onlineVersion = false;
	/**
	 * Most of the flags in this group are never read or written in the code shown here. The ones
	 * that matter are set from preferences in onStart or by the nested tasks.
	 */
	protected boolean advertisingNoticeShown;
	protected boolean adsRemovalOffered;
	protected boolean accountCreated;
	protected boolean registered;
	/**
	 * Games played today and gold, both overwritten by the server message that ends a login.
	 * launchGamesList hands them to the games list, and a negative games count passed there falls
	 * back to defaultGamesPlayed.
	 */
	protected long defaultGamesPlayed = 0;
	protected double gold = 0;
	protected String email;
	protected boolean eulaAccepted;
	/**
	 * Cleared only when the device id equals the literal checked in onStart. While it is true, a
	 * zero playerId makes onStart request an id, and pending stats are uploaded.
	 */
	protected boolean autoLogin = true;
	/**
	 * Single-thread scheduler used only to delay SoundManager set-up by 150 ms from onCreate.
	 * onDestroy shuts it down, so nothing can be scheduled on it after that.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Derived in onStart from difficulty_preference. opponentType is also the fallback answer of
	 * savedGameExists when the save's diffLevel column cannot be located.
	 */
	private Difficulty difficulty;
	private OpponentType opponentType;
	protected boolean cardSoundEnabled;
	protected boolean fastMode;
	protected boolean autoCount;
	protected boolean countPending;
	protected boolean accountDeletedShown;
	protected double rating = 0;
	protected String playerName;
	/**
	 * 0 for no custom avatar, 1 for a public custom avatar, 2 for a private one, as computed in
	 * onStart. A change after the first start triggers a server update.
	 */
	protected int avatarType;
	/**
	 * Stays -1 until the first onStart reads avatar_preference. Because -1 never matches a stored
	 * value, and the check requires avatarId >= 0, the first start does not count the stored
	 * avatar as a change that needs an update.
	 */
	protected int avatarId = -1;
	protected Avatar avatar = null;
	/**
	 * Facebook application id and user id, as stored under ADDRESS_COUNTRYCODE_PREFERENCE and
	 * OAUTH_USER_ID_PREFERENCE. onStart reloads them, and the custom avatar notice is shown only
	 * while either one is null.
	 */
	protected String countryCode = null;
	protected String oauthUserId = null;
	/**
	 * Loaded from ignoreMultiPlayerWarning_preference in onStart, and set at once by the warning
	 * dialog's checkbox, so the stability warning is not shown again.
	 */
	private boolean ignoreMultiPlayerWarning;
	protected boolean networkWarningSeen;
	protected boolean networkRequired;
	/**
	 * Client version parts, parsed in init from the fixed version string and compared by
	 * checkVersionCompatible against the server's minimum.
	 */
	protected int majorVersion;
	protected int minorVersion;
	protected int patchVersion;
	/**
	 * True when the activity is recreated from a bundle that holds FROM_GAME_ACTIVITY. It then
	 * skips layout inflation, Facebook callback and dialog tracker set-up, promotions, stats
	 * uploads, the config refresh and the sound and bitmap cleanup in onDestroy.
	 */
	private boolean databaseChecked = false;
	/**
	 * Set by the startActivity override and cleared at the start of each onResume.
	 */
	private boolean activityStarted = false;
	private ImageView logoView;
	// Menu
	private ImageButton newGameButton;
	private ImageButton continueButton;
	private ImageButton loginButton;
	private ImageButton settingsButton;
	private ImageButton playButton;
	private ImageButton helpButton;
	private ImageButton leaderboardButton;
	private TextView copyText;
	private boolean serverIncompatible;

	/**
	 * Created in onCreate only when databaseChecked is false, so every use checks it for null. The
	 * registration and login dialogs hand themselves to it while open, and their cancel, dismiss
	 * and Cancel handlers clear it again.
	 */
	AccessTokenDialogTracker dialogTracker;

	/**
	 * The multiplayer connection shared with LoginTask and its callbacks. forceDisconnect nulls it
	 * and clears CribbageApp's copy. launchGamesList passes it on through the application object
	 * instead of through the intent.
	 */
	private ConnectionHandler connectionHandler;

	/**
	 * Chooses the next multiplayer step. When no account setup is running, a zero playerId only
	 * shows a toast. An unregistered player enters the registration flow. A registered player with
	 * a usable name (not Anonymous, at least 3 characters) gets the login dialog (id 6). Anyone
	 * else is sent to settings to choose a name. While accountSetupInProgress is set, meaning a
	 * PlayerIdTask is still running, every path ends in the "in process" toast.
	 */
	private void startMultiplayer() {
		if (!accountSetupInProgress && playerId == 0) {
			Toast.makeText(getApplicationContext(),
					"Unable to contact the server, please try later.", Toast.LENGTH_SHORT).show();
		}
		else if (!accountSetupInProgress && playerId != 0) {
			if (!registered) {
				showRegistrationDialog();
			}
			else if (playerName != null && !playerName.equalsIgnoreCase("Anonymous")
					&& playerName.length() >= 3) {
				showDialog(6);
			}
			else {
				Toast.makeText(getBaseContext(), "Please enter a Username for multiplayer.",
						Toast.LENGTH_LONG).show();
				trackPageView("/settings");
				startActivity(new Intent(this, Preferences.class));
			}
		}
		else {
			Toast.makeText(getApplicationContext(),
					"Account setup in process, please try later.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a message from the game server. Linkify turns any address in the text into spans and
	 * returns true when it found one, which adds a Visit Link button. With exitOnly the OK button
	 * does nothing more. Otherwise OK continues into the games list with the gold and games count
	 * stored from the login message.
	 */
	private void showServerMessage(String message, boolean exitOnly) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Game Server Message");
		final SpannableString text = new SpannableString(message);
		boolean showNeutral = Linkify.addLinks(text, Linkify.ALL);
		alertDialog.setMessage(text);

		if (exitOnly) {
			alertDialog.setPositiveButton("OK",null);
		}
		else {
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					trackPageView("/multiPlayer");
					launchGamesList(defaultGamesPlayed, gold);
				}
			});
		}
		if (showNeutral) {
			alertDialog.setNeutralButton("Visit Link",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The connection is dropped before the browser opens, whether or not a link
					// span is found.
					forceDisconnect();
					trackPageView("/visitMessageLink");
					URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
					if (spans != null && spans.length > 0) {
						String url = spans[0].getURL();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						try {
							startActivity(i);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		AlertDialog alert = alertDialog.create();
		alert.show();

		// The message view exists only after show(), so the link movement method is attached here,
		// once the dialog is displayed, to make the spans tappable.
		TextView msgText = (TextView) alert.findViewById(android.R.id.message);
		msgText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Disconnects, detaches the lobby handler and drops both this activity's and the application's
	 * reference to the connection, so the next login has to build a new ConnectionHandler. If
	 * disconnect throws, the later steps are skipped and the reference is kept. With no connection
	 * only the log line runs.
	 */
	private void forceDisconnect() {
		log("Forcing client disconnect...");
		if (connectionHandler != null) {
			CribbageApp app = (CribbageApp) getApplicationContext();
			try {
				connectionHandler.disconnect();
                connectionHandler.setLobbyHandler(null);
				connectionHandler = null;
				app.setConnection(null);
				System.gc();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both OK and a cancel, such as the back key, record acceptance through EulaManager in the
	 * eula preferences file. The cancel path swallows any failure silently, while a failure on OK
	 * is not caught here.
	 */
	private Dialog createEulaDialog(Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EulaManager.accept(getSharedPreferences("eula", MODE_PRIVATE));
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					EulaManager.accept(getSharedPreferences("eula", MODE_PRIVATE));
				}
				catch (Exception e) {
				}
			}
		});
		builder.setMessage(EulaManager.readEula(activity));
		return builder.create();
	}

	/**
	 * Shown as id 3 when onStart finds the device id equal to the literal it checks. It only
	 * informs; onStart has already disabled the multiplayer button and auto-login.
	 */
	private Dialog createUnableToReadDeviceDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Unable To Read Device!");
		alertDialog
				.setMessage("Unable to validate this device. Application permissions may have been cleared.\n"
						+ "Multiplayer is disabled and stats will not be processed.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return alertDialog.create();
	}

	/**
	 * Warning shown before multiplayer unless the user opted out. Ticking the box stores
	 * ignoreMultiPlayerWarning_preference and sets the field at once, so
	 * checkMultiplayerPrerequisites skips this dialog from then on. OK continues into
	 * startMultiplayer whether or not the box is ticked.
	 */
	private Dialog createNetworkWarningDialog(Context activity) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View warningView = factory.inflate(R.layout.multiwarning_dialog, null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setView(warningView);
		alertDialog.setTitle("Network Stability Required");
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CheckBox warnBox = (CheckBox) ((AlertDialog) dialog)
						.findViewById(R.id.chk_doNotWarn);
				if (warnBox.isChecked()) {
					ignoreMultiPlayerWarning = true;
					final SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putBoolean("ignoreMultiPlayerWarning_preference", true);
					editor.commit();
				}
				startMultiplayer();
			}
		});
		return alertDialog.create();
	}

	/**
	 * Id 1, shown by checkMultiplayerPrerequisites when no active network exists. It has no
	 * follow-up action.
	 */
	private Dialog createNetworkUnavailableDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Network Not Available");
		alertDialog.setMessage("You must have an active network/internet connection to play Multiplayer games.");
		alertDialog.setPositiveButton(android.R.string.ok, null);
		return alertDialog.create();
	}

	/**
	 * Id 4, used when registrationExists is set for this device. OK opens the login dialog in
	 * registration mode (id 7). New goes through showMultiplayerDialog(true) to id 8, the
	 * registration form built with existing=true.
	 */
	private Dialog createRegistrationOrLoginDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Registration Required");
		alertDialog
				.setMessage("An online account is required to access this feature.\n\n"
						+ "As an existing account is associated with this device, select 'OK' to login OR select 'New' to create a new account.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showDialog(7);
			}
		});
		alertDialog.setNegativeButton("New", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showMultiplayerDialog(true);
			}
		});
		return alertDialog.create();
	}

	/**
	 * Id 5, for devices without a registration. OK goes through showMultiplayerDialog(false) to
	 * the new-account form (id 9, existing=false).
	 */
	private Dialog createRegistrationRequiredDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Registration Required");
		alertDialog
				.setMessage("An online account is required to play mulitplayer games.\n\n"
						+ "Please complete registration or Login with Facebook.");
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showMultiplayerDialog(false);
			}
		});
		return alertDialog.create();
	}

	/**
	 * Id 12, shown when no installed app handles the store intent.
	 */
	private Dialog createStoreErrorDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Store Error");
		alertDialog
				.setMessage("You do not appear to have a Store on this device, please contact Example Games, Inc. directly for purchase options.");
		alertDialog.setPositiveButton("OK", null);
		return alertDialog.create();
	}

	/**
	 * Shown as id 10 or id 11; both ids build this same dialog. Because managed dialogs are built
	 * once, the purchaseRequired page view is tracked only the first time. OK opens the paid
	 * flavour's store listing. If no app handles the store scheme, startActivity throws and the
	 * store error dialog (id 12) is shown instead.
	 */
	private Dialog createRemoveAdsDialog(Context activity, final boolean startMulti) {
		trackPageView("/purchaseRequired");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Remove the Ads?");
		alertDialog
				.setMessage("Would you like to purchase Cribbage Pro Online to remove all advertising?\n\n"
						+ "Select 'OK' to go to the store, view the price and purchase now.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				trackPageView("/purchaseAccepted");

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.example.cribbage.online"));
				try {
					startActivity(i);
				}
				catch (Exception e) {
					trackPageView("/noMarketFound");
					showDialog(12);
				}
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				trackPageView("/purchaseDeclined");
			}
		});
		return alertDialog.create();
	}

	/**
	 * Id 14, shown by RegisterTask after a successful sign-up. It explains that the account must
	 * be activated through the emailed link before login.
	 */
	private Dialog createRegistrationSentDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Registration Successful");
		alertDialog
				.setMessage("An email will be sent from support@game.example to the address provided.\n\n"
						+ "You must activate with the link sent prior to login.\n\n"
						+ "If you don't see the email, try a different email address under settings (GMail preferred).");
		alertDialog.setPositiveButton("OK", null);
		return alertDialog.create();
	}

	/**
	 * Id 15, shown by TransferRegistrationTask once an existing account is bound to this device.
	 * OK goes straight on to the multiplayer login (id 6).
	 */
	private Dialog createAccountSetupDialog(Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Registration Successful");
		alertDialog.setMessage("Your account has now been setup on this device.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showDialog(6);
			}
		});
		return alertDialog.create();
	}

	/**
	 * Builds the sign-up form for id 8 (existing=true) and id 9 (existing=false). Any current
	 * Facebook session is logged out first, so the form starts without one. Register validates the
	 * fields and starts RegisterTask. The embedded Facebook button instead stores the token ids
	 * and continues with showOauthRegistrationDialog. The dialog tracker follows the dialog from
	 * creation until it is cancelled or dismissed.
	 */
	private Dialog createRegistrationDialog(Context context, final boolean existing) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null) {
			log("Facebook profile found for getShowRegistrationDialog so needs to logout: "
					+ token.getUserId() + " token:" + token + " registrationExists:" + existing);
			LoginManager.getInstance().logOut();
		}
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View registrationView = factory.inflate(R.layout.registration_dialog,
				null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(registrationView);
		alertDialog.setTitle("Cribbage Pro Registration");
		
		final EditText usernameEdit = (EditText) registrationView.findViewById(R.id.username_edit);
		// The name is locked only when it already passes two of Register's checks (not Anonymous,
		// more than 2 characters), so a pre-filled name meets the minimum length.
		if (!existing && playerName != null && playerName.length() > 2 && !playerName.equalsIgnoreCase("Anonymous")) {
			usernameEdit.setText(playerName);
			usernameEdit.setEnabled(false);
		}
		
		alertDialog.setPositiveButton("Register", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				AlertDialog regDialog = (AlertDialog) dialog;

				String playername = usernameEdit.getText().toString();
				TextView passwordView = (TextView) regDialog.findViewById(R.id.password_edit);
				TextView passwordConfView = (TextView) regDialog
						.findViewById(R.id.passwordConf_edit);
				TextView email = (TextView) regDialog.findViewById(R.id.email_edit);

				String password = passwordView.getText().toString();
				String emailAddress = email.getText().toString();
				// The checks run in this order and stop at the first failure: at most 9
				// characters, not Anonymous, at least 3 characters, ASCII letters and digits only,
				// password at least 3 characters, password equal to its confirmation, email longer
				// than 3 characters. For example, "Joe_1" passes both length checks and is then
				// rejected for the underscore.
				if (playername.length() > 9) {
					Toast.makeText(getApplicationContext(),
							"Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
				}
				else if (playername.equalsIgnoreCase("Anonymous")) {
					Toast.makeText(getApplicationContext(), "Invalid username.", Toast.LENGTH_SHORT)
							.show();
				}
				else if (playername.length() < 3) {
					Toast.makeText(getApplicationContext(),
							"Username must be at least 3 characters.", Toast.LENGTH_SHORT).show();
				}
				else if (!playername.matches("[0-9a-zA-Z]+")) {
					Toast.makeText(getApplicationContext(),
							"Username must be alphanumeric characters only.", Toast.LENGTH_SHORT)
							.show();
				}
				else if (password == null || password.length() < 3) {
					Toast.makeText(getApplicationContext(),
							"Passwords must be at least 3 characters.", Toast.LENGTH_SHORT).show();
				}
				else if (!password.equals(passwordConfView.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"Password and Confirmation must match.", Toast.LENGTH_SHORT).show();
				}
				else if ((emailAddress == null || emailAddress.length() <= 3)) {
					Toast.makeText(getApplicationContext(),
							"Please provide a valid email address.", Toast.LENGTH_SHORT).show();
				}
				else {
					// The address typed into the form is the email. The device id goes in the simSerial
					// slot, as it does for every Player this activity sends.
					Player player = new Player(playerId,playername, password, emailAddress, HomeActivity.this.deviceUuid, null);
					// existing becomes RegisterTask's registrationExists, which decides whether a
					// positive server id replaces playerId when the registration succeeds.
					registerAccount(player, existing);
				}
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialogTracker != null) {
					dialogTracker.setCurrentDialog(null);
					dialogTracker.stopTracking();
				}
			}
		});
		// Cancels this form before opening the login dialog in registration mode (id 7). The
		// cancel listener then stops dialog tracking.
		alertDialog.setNeutralButton("Already Registered", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showDialog(7);
			}
		});

		final AlertDialog loginDialog = alertDialog.create();
		LoginButton fbLoginButton = (LoginButton) registrationView
				.findViewById(R.id.fb_login_button);
		fbLoginButton.setPermissions("public_profile", "email");
		fbLoginButton.registerCallback(callbackManager,
		new FacebookCallback<LoginResult>() {
			
			@Override
		    public void onSuccess(LoginResult loginResult) {
		    	// A login result must carry both an application id and a user id. Both are saved
		    	// under ADDRESS_COUNTRYCODE_PREFERENCE and OAUTH_USER_ID_PREFERENCE, which onStart
		    	// reads back as countryCode and oauthUserId, before the profile request starts.
		    	AccessToken authToken = loginResult.getAccessToken();
		        if (authToken != null && authToken.getApplicationId() != null
		        		&& authToken.getUserId() != null) {
		        	log("FB loginButton onSuccess:" + authToken.toString());
					final SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", authToken.getApplicationId());
					editor.putString("OAUTH_USER_ID_PREFERENCE", authToken.getUserId());
					editor.commit();
					// Dismissing the form runs its dismiss listener, which stops tracking before
					// the progress dialog for the profile request appears.
					loginDialog.dismiss();
			        showOauthRegistrationDialog(authToken, existing);
		        }
		        else {
		        	Toast.makeText(getApplicationContext(),
		        			"Facebook login error, please try again later.", Toast.LENGTH_SHORT).show();
		        	log("FB loginButton onSuccess - missing token:" + authToken);
		        	loginDialog.dismiss();
		        }
		    }
		
		    @Override
		    public void onCancel() {
		        log("FB loginButton onCancel");
		    }
		    @Override
		    public void onError(FacebookException exception) {
		    	Toast.makeText(getApplicationContext(),
	        			"Facebook login error, please try again later.", Toast.LENGTH_SHORT).show();
		    	log("FB loginButton onError:" + exception.toString());
		    }
		});
		// Tracking starts when the dialog is built, not when it is shown. The Cancel button and
		// the dismiss and cancel listeners below all stop it.
		if (dialogTracker != null) {
			dialogTracker.setCurrentDialog(loginDialog);
			dialogTracker.startTracking();
		}
		loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dialogTracker != null) {
					dialogTracker.setCurrentDialog(null);
					dialogTracker.stopTracking();
				}
			}
		});
		loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogTracker != null) {
					dialogTracker.setCurrentDialog(null);
					dialogTracker.stopTracking();
				}
			}
		});
		return loginDialog;
	}

	/**
	 * The login flag is passed on as registrationExists. The task keeps the username and email so
	 * it can write them to preferences once the server accepts the registration.
	 */
	final void registerAccount(Player player, boolean login) {
		new RegisterTask(this, player.getName(), player.getEmail(), login).execute(player);
	}

	private Dialog createPasswordResetDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Password Reset Requested");
		alertDialog
				.setMessage("Your request to reset your password was successful. An email was sent to the address provided on registration with instructions to create a new password.");
		alertDialog.setPositiveButton("OK", null);
		return alertDialog.create();
	}

	/**
	 * Starts the nested PasswordResetTask. The player may carry only playerId and deviceUuid, or a
	 * username as well when the reset is requested in registration mode.
	 */
	final void requestPasswordReset(Player player) {
		new PasswordResetTask(this).execute(player);
	}

	/**
	 * Id 13, shown when the client version is below the server's minimum. OK opens the store
	 * listing of the installed flavour. When Build reports chromium as both brand and
	 * manufacturer, a web store page is used instead. A failed launch is only printed.
	 */
	private Dialog createUpdateRequiredDialog(Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("New Update Required");
		alertDialog
				.setMessage("This version must be updated to the latest release in order to login.\n\n"
						+ "Select 'OK' to go to the store to update.");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = "market://details?id="
						+ (onlineVersion ? "com.example.cribbage.online"
								: "com.example.cribbage");
				if ("chromium".equalsIgnoreCase(Build.BRAND) && "chromium".equalsIgnoreCase(Build.MANUFACTURER)) {
					url = "https://chrome.google.com/webstore/detail/cribbage-pro-online/YOUR_EXTENSION_ID";
				}
				log("Sending to store:" + url);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return alertDialog.create();
	}

	/**
	 * Id 17, shown by checkVersionCompatible when the server value it receives is below 2.
	 */
	private Dialog createServerIncompatibleDialog(Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Unable to Connect");
		alertDialog
				.setMessage("This version of the game is not compatible with the current server your trying to connect to.\n\n"
						+ "The server will be upgraded, please try again later.");
		alertDialog.setPositiveButton("OK", null);
		return alertDialog.create();
	}

	private static void logError(final String message, final Throwable e) {
		Log.d("CribbagePro_Home", message, e);
	}

	// The client version must be at least majVer.minVer.pVer and the server's version at least 2
	private boolean checkVersionCompatible(int majVer, int minVer, int pVer, long pvn) {
		// && binds tighter than ||, so this reads: a higher major version passes; with the same
		// major, the minor must be at least minVer; and when major and minor both equal the
		// required ones, the patch must be at least pVer. For this client at 2.7.18, a requirement
		// of 2.7.20 fails on the patch, 2.6.30 passes on the minor, and 3.0.0 fails on the major.
		boolean compatible = (majorVersion > majVer || (majorVersion == majVer && minorVersion >= minVer) && (majorVersion != majVer
				|| minorVersion != minVer || patchVersion >= pVer));
		// An incompatible client disconnects and is offered the update (id 13). A compatible
		// client whose pvn is below 2 disconnects and sees the server incompatible dialog (id 17).
		// Callers go on only when true is returned.
		if (!compatible) {
			forceDisconnect();
			trackPageView("/versionCheckFailed");
			showDialog(13);
		}
		else if (pvn < 2) {
			compatible = false;
			forceDisconnect();
			trackPageView("/versionCheckFailedServer");
			showDialog(17);
		}
		return compatible;
	}

	/**
	 * Shared entry point for every multiplayer path: the menu button, invite acceptance, the
	 * auto-launch flags and the avatar notice. Without a network it shows id 1, then the stability
	 * warning (id 2) unless it was dismissed for good, otherwise it calls startMultiplayer
	 * directly.
	 */
	private void checkMultiplayerPrerequisites() {
		if (!isNetworkConnected()) {
			showDialog(1);
		}
		else if (!ignoreMultiPlayerWarning) {
			showDialog(2);
		}
		else {
			startMultiplayer();
		}
	}

    /**
     * Preference key for the invite GUIDs already acted on, kept as one string in which each GUID
     * is followed by a pipe and the whole list starts with a pipe.
     */
    private static final String HAS_NOTIFIED_APP_INVITE = "HAS_NOTIFIED_APP_INVITE";

    /**
     * Handles a friend invite link that carries referral, u and g query parameters. It reloads the
     * player from preferences and skips invites whose GUID is already in the notified list. It
     * also requires a numeric referral and a username. Players without a usable account are
     * offered registration; registered players are offered an encrypted friend request. The GUID
     * is recorded whichever button is pressed, so each invite prompts only once.
     */
    private void handleAppLinkInvite(Uri targetUri) {
        if (targetUri != null) {
            final String referral = targetUri.getQueryParameter("referral");
            final String username = targetUri.getQueryParameter("u");
            final String referralGuid = targetUri.getQueryParameter("g");

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            // Name and id are read fresh from preferences because the account check below depends
            // on them.
            playerName = preferences.getString("name_preference", "Anonymous");
            try {
                // When the key holds an int, getLong throws ClassCastException, so the int is read
                // instead and rewritten as a long for later reads.
                playerId = preferences.getLong("playerId", 0L);
            } catch (Exception ex) {
                // Migrate from int to long.
                playerId = preferences.getInt("playerId", 0);
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("playerId");
                    editor.putLong("playerId", playerId);
                    editor.commit();
                } catch (Exception ex2) {
                }
            }
            log("App Link Referral: " + referral + " username: " + username + " referralGuid:" + referralGuid);

            String hasNotifiedInvite = preferences.getString(HAS_NOTIFIED_APP_INVITE, "|");
            // Wrapping the GUID in pipes prevents partial matches. With a stored list of |ab12|,
            // the GUID ab1 is looked up as |ab1| and is not found, while ab12 is.
            if (!hasNotifiedInvite.contains("|" + referralGuid + "|") && referral != null && isInteger(referral) && username != null) {
                String friendlyStringPlayer1 = username.trim();

                // A missing id, the Anonymous name or a name shorter than 3 counts as having no
                // account. Accepting then runs the normal multiplayer checks, which lead to
                // registration.
                if (playerId <= 0 || playerName == null || playerName.equalsIgnoreCase("Anonymous") || playerName.length() < 3) {
                    // Each event carries the referral as its numeric value. It is parsed again in
                    // every handler, and was already checked to be numeric above.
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

                    alert.setCancelable(false);
                    alert.show();
                } else {
                    trackEvent("PROMOTION", "SHOW", "APP_INVITE", Integer.parseInt(referral), false);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    alert.setTitle("Friend Invite");
                    // A short or anonymous inviter name is replaced by a generic sentence that
                    // names no one.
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
                                        // The player id and referral are joined as
                                        // playerId|referral, encrypted with CryptoUtil and sent by
                                        // FriendRequestTask. A positive result means the request
                                        // went through; any other value suggests adding the friend
                                        // by hand.
                                        String values = playerId + "|" + referral;
                                        final String encValues = CryptoUtil.encrypt(encryptionKey, values);

                                        FriendRequestTask friendRequestTask = new FriendRequestTask(HomeActivity.this) {
                                            @Override
                                            protected void processResult(Integer result) {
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

                SharedPreferences.Editor editor = preferences.edit();
                // Appends the GUID and a closing pipe, so |a| becomes |a|b|. That keeps every
                // entry delimited on both sides for the lookup above.
                editor.putString(HAS_NOTIFIED_APP_INVITE, hasNotifiedInvite + referralGuid + "|");
                editor.apply();
            }
        }
    }

    /**
     * Sends a player built in the login dialog's registration or Facebook link mode to
     * TransferRegistrationTask. On success that task stores the returned account and shows id 15.
     */
    private void syncPlayer(Player player) {
        new TransferRegistrationTask(this, player.getName()).execute(player);
    }

    /**
     * Accepts anything Integer.parseInt accepts, such as "-5". Null, non-digits and values outside
     * the int range raise NumberFormatException and give false.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reached when a Facebook login fails with failureCode 10. With a current token, Validate
     * opens the login dialog in link mode (id 20) so the password can be checked. Without a token,
     * only a toast asks the user to log in with Facebook.
     */
    private void promptForFacebookAssociation() {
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

    /**
     * Zeroes only the positive winLossStreak values of the given opponent type in stats_local, so
     * a streak of 4 becomes 0 while a negative streak such as -2 is left as it is. The ordinal
     * goes straight into the SQL text. Errors are printed, and the database is closed in finally.
     */
    private void resetWinStreak(OpponentType opponentType) {
        SQLiteDatabase database = null;
        try {
            log("resetWinStreak Opening stat database...");
            database = getBaseContext().openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
            String query = "UPDATE stats_local SET winLossStreak = 0 WHERE winLossStreak > 0 AND opponentType = " + opponentType.ordinal() + ";";
            database.execSQL(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != database) {
                try {
                    database.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Records the saved game given up with Take Loss in stats_unfin, for UnfinishedStatsUploader. The save's
     * savedUnfinStat marks it as recorded, so the same save counts once.
     */
    private void saveUnfinishedStat(OpponentType opponentType) {
        SQLiteDatabase saves = null;
        SQLiteDatabase stats = null;
        try {
            saves = openOrCreateDatabase("db_saves", MODE_PRIVATE, null);
            // Only save slot 1 counts, and only while its savedUnfinStat is 0. Once the save is
            // marked, a second Take Loss on the same save inserts nothing.
            if (DatabaseUtils.queryNumEntries(saves, "saves", "saveId = ? AND savedUnfinStat = ?", new String[] {"1", "0"}) > 0) {
                // GUID, hg and dt as StatsThread.saveStat makes them for a stats row
                String guid = UUID.randomUUID().toString().replace("-", "");
                ContentValues values = new ContentValues();
                values.put("type", opponentType.ordinal());
                // The date uses the same yyyy-MM-dd HH:mm:ss form as the dt columns written in
                // upgradeDatabases.
                values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                values.put("GUID", guid);
                // hg hashes the dashless GUID together with the hex form of CribbageApp.keyBytes,
                // so each row carries a hash tied to its own GUID.
                values.put("hg", CryptoUtil.generateSHA1(guid + CryptoUtil.toHex(CribbageApp.keyBytes, true), true));
                stats = openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
                stats.insertOrThrow("stats_unfin", null, values);
                // The save is marked only after the insert succeeded. If insertOrThrow fails,
                // control jumps to the catch, the flag stays 0, and a later Take Loss can try
                // again.
                saves.execSQL("UPDATE saves SET savedUnfinStat = ? WHERE saveId = ?", new Object[] {1, 1});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stats != null) {
                stats.close();
            }
            if (saves != null) {
                saves.close();
            }
        }
    }

    /**
     * Asks the server for a player id for this device; onStart and UpdatePlayerPointsTask call it
     * when playerId is 0 and autoLogin holds. accountSetupInProgress blocks startMultiplayer until
     * PlayerIdTask finishes. A current, unexpired token with an application id adds the OAuth
     * fields to the request and updates the stored ids. Otherwise only the device id and avatar
     * are sent.
     */
    private void saveFacebookCredentials() {
        accountSetupInProgress = true;
        Player player = new Player(playerId, avatarId, deviceUuid, false, "", null);
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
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
        new PlayerIdTask(this).execute(player);
    }

	/**
	 * Brings the four local databases (saves, stats, achievements, game replay) to the schema this
	 * code expects, using each database's user version. Each block creates missing tables and then
	 * adds columns step by step from the stored version. Only an SQLiteException aborts the whole
	 * run; errors in single ALTER steps are caught inside. Every opened database is closed in
	 * finally. It runs from init, once per activity instance.
	 */
	private void upgradeDatabases() {
		SQLiteDatabase db1 = null;
		SQLiteDatabase db2 = null;
		SQLiteDatabase db3 = null;
		SQLiteDatabase db4 = null;
		try {
			db1 = this.openOrCreateDatabase("db_saves", 0, null);
			db2 = this.openOrCreateDatabase("db_stats", 0, null);
			db3 = this.openOrCreateDatabase("db_achievements", 0, null);
			db4 = this.openOrCreateDatabase("db_gamereplay", 0, null);

			int ver1 = db1.getVersion();
			int ver2 = db2.getVersion();
			int ver3 = db3.getVersion();
			int ver4 = db4.getVersion();
			log("*** Verify Local DB Versions current value of saves:" + ver1 + " stats:" + ver2 + " ach:" + ver3 + " gr:" + ver4);

			// A new database reports version 0 and gets the full saves table here. The ALTER steps
			// below are then skipped by the ver1 > 0 test.
			if (ver1 < 7) {
				db1.execSQL(
						"CREATE TABLE IF NOT EXISTS saves (" + "saveId INTEGER PRIMARY KEY, " + "name VARCHAR," + "state INTEGER, " + "diffLevel INTEGER, " + "myDeal INTEGER, " + "myTotal INTEGER, "
								+ "yourTotal INTEGER, " + "myPrevTotal INTEGER, " + "yourPrevTotal INTEGER, " + "cardsPlayed INTEGER, " + "numCardsInPlay INTEGER, " + "userCardsPlayed INTEGER, "
								+ "playTotal INTEGER, " + "peggingTotal INTEGER, " + "highPeg INTEGER, " + "handTotal INTEGER, " + "highHand INTEGER, " + "count28 INTEGER, " + "count29 INTEGER, "
								+ "deckCutPosition INTEGER, " + "actionState INTEGER, " + "p0playText VARCHAR, " + "p1playText VARCHAR, " + "buttonText VARCHAR, " + "playedCards VARCHAR, "
								+ "inPlayCards VARCHAR, " + "cutCard VARCHAR, " + "myCards VARCHAR, " + "yourCards VARCHAR, " + "myDiscards VARCHAR, " + "yourDiscards VARCHAR, " + "userAutoPeg INTEGER, "
								+ "allowMug INTEGER, " + "lastButtonText VARCHAR, " + "maxManualMove INTEGER, " + "hintEnabled INTEGER, " + "gameReplayDeckID INTEGER DEFAULT 0, "
								+ "oppPeggingTotal INTEGER DEFAULT 0, " + "savedUnfinStat INTEGER DEFAULT 0 " + " );");

				Cursor theCursor = null;
				try {
					// When this query succeeds the cursor is only closed and its rows are never
					// read. The query serves only as a probe for the column.
					theCursor = db1.query("saves", new String[]{"userAutoPeg"}, null, null, null, null, null);
				} catch (SQLiteException e) {
					// the query fails on an old saves table that lacks the auto-peg columns
					try {
						db1.execSQL("ALTER TABLE saves ADD COLUMN userAutoPeg INTEGER DEFAULT 1;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN allowMug INTEGER DEFAULT 0;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN lastButtonText VARCHAR;");
						db1.execSQL("ALTER TABLE saves ADD COLUMN maxManualMove INTEGER DEFAULT 0;");
						db1.setVersion(2);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (theCursor != null) {
					try {
						theCursor.close();
					} catch (Exception e) {
					}
				}

				// Each step adds the column introduced after that version and ignores any error,
				// such as the column already existing. For example, ver1 = 4 skips hintEnabled and
				// adds gameReplayDeckID, oppPeggingTotal and savedUnfinStat.
				if (ver1 > 0 && ver1 < 7) {
					if (ver1 < 3) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN hintEnabled INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 5) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN gameReplayDeckID INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 6) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN oppPeggingTotal INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
					if (ver1 < 7) {
						try {
							db1.execSQL("ALTER TABLE saves ADD COLUMN savedUnfinStat INTEGER DEFAULT 0;");
						} catch (Exception e) {
						}
					}
				}
				db1.setVersion(7);
			}

			// The stats and achievement schemas are upgraded together whenever either database is
			// below version 6.
			if (ver2 < 6 || ver3 < 6) {
				db2.execSQL(
						"CREATE TABLE IF NOT EXISTS stats (" + "statId INTEGER PRIMARY KEY, " + "uploaded INTEGER, " + "opponentId INTEGER, " + "opponentType INTEGER, "
								+ "opponentScore INTEGER, " + "score INTEGER, " + "twentyeight INTEGER, " + "twentynine INTEGER, " + "highPeg INTEGER, " + "highHand INTEGER, " + "won INTEGER, "
								+ "skunk INTEGER, " + "xskunk INTEGER, " + "skunked INTEGER, " + "xskunked INTEGER, " + "dt DATETIME, " + "winLossStreak INTEGER, " + "GUID VARCHAR, " + "hg VARCHAR, "
								+ "highWinLossStreak INTEGER NOT NULL DEFAULT 0 " + " );");
				db2.execSQL("CREATE TABLE IF NOT EXISTS stats_local (" + "statId INTEGER PRIMARY KEY, " + "opponentType INTEGER, " + "totalPlayed INTEGER, " + "wins INTEGER, "
						+ "losses INTEGER, " + "highHand INTEGER, " + "highPeg INTEGER, " + "twentyeight INTEGER, " + "twentynine INTEGER, " + "skunk INTEGER, " + "xskunk INTEGER, "
						+ "skunked INTEGER, " + "xskunked INTEGER, " + "dt DATETIME, " + "winLossStreak INTEGER NOT NULL DEFAULT 0, " + "highWinLossStreak INTEGER NOT NULL DEFAULT 0 " + " );");
				db2.execSQL("CREATE TABLE IF NOT EXISTS stats_unfin (" + "unfinId INTEGER PRIMARY KEY, " + "type INTEGER, " + "dt DATETIME, " + "GUID VARCHAR, " + "hg VARCHAR " + ");");

				// ver2 is advanced locally after each successful step, so the next test sees the
				// new level. With ver2 = 2, the streak columns are added (ver2 becomes 3), then
				// GUID and hg (ver2 becomes 4), then highWinLossStreak.
				if (ver2 > 0 && ver2 < 3) {
					try {
						db2.execSQL("ALTER TABLE stats_local ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
						db2.execSQL("ALTER TABLE stats ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
						ver2 = 3;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ver2 > 0 && ver2 < 4) {
					try {
						db2.execSQL("ALTER TABLE stats ADD COLUMN GUID VARCHAR");
						db2.execSQL("ALTER TABLE stats ADD COLUMN hg VARCHAR");
						db2.execSQL("ALTER TABLE stats_unfin ADD COLUMN GUID VARCHAR");
						db2.execSQL("ALTER TABLE stats_unfin ADD COLUMN hg VARCHAR");
						ver2 = 4;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ver2 > 0 && ver2 < 6) {
					try {
						db2.execSQL("ALTER TABLE stats_local ADD COLUMN highWinLossStreak INTEGER NOT NULL DEFAULT 0");
						db2.execSQL("ALTER TABLE stats ADD COLUMN highWinLossStreak INTEGER NOT NULL DEFAULT 0");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				db2.setVersion(6);
				// Seeds stats_local with one zero row for each opponent type that has none. An
				// empty table gets all five rows. A table that already has rows gets no new
				// computer rows, and only the HUMAN or HUMAN_COMPETITIVE row it lacks.
				Cursor c = null;
				try {
					c = db2.query("stats_local", new String[]{"statId"}, null, null, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				boolean addComputers = true, addHuman = true, addHumanCompetitive = true;
				if (c != null) {
					try {
						c.moveToFirst();
						if (c.isFirst()) {
							Cursor c2humans = db2.query("stats_local", new String[]{"statId"}, "opponentType=" + OpponentType.HUMAN.ordinal(), null, null, null, null);
							if (c2humans != null) {
								try {
									c2humans.moveToFirst();
									if (c2humans.isFirst()) {
										addHuman = false;
									}
								} finally {
									try {
										c2humans.close();
									} catch (Exception e) {
									}
								}
							}
							addComputers = false;

							Cursor c3humans = db2.query("stats_local", new String[]{"statId"}, "opponentType=" + OpponentType.HUMAN_COMPETITIVE.ordinal(), null, null, null, null);
							if (c3humans != null) {
								try {
									c3humans.moveToFirst();
									if (c3humans.isFirst()) {
										addHumanCompetitive = false;
									}
								} finally {
									try {
										c3humans.close();
									} catch (Exception e) {
									}
								}
							}
						}
						c.close();
					} finally {
						try {
							c.close();
						} catch (Exception e) {
						}
					}
				}
				if (addComputers || addHuman || addHumanCompetitive) {
					try {
						ContentValues theValues = new ContentValues();
						theValues.put("totalPlayed", 0);
						theValues.put("wins", 0);
						theValues.put("losses", 0);
						theValues.put("twentyeight", 0);
						theValues.put("twentynine", 0);
						theValues.put("skunk", 0);
						theValues.put("xskunk", 0);
						theValues.put("skunked", 0);
						theValues.put("xskunked", 0);
						theValues.put("highHand", 0);
						theValues.put("highPeg", 0);
						theValues.put("winLossStreak", 0);
						theValues.put("highWinLossStreak", 0);

						// Every seeded row shares the same zero counters and timestamp; only
						// opponentType changes between inserts.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						theValues.put("dt", sdf.format(new Date()));

						if (addComputers) {
							theValues.put("opponentType", OpponentType.COMPUTER_STANDARD.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
							theValues.put("opponentType", OpponentType.COMPUTER_CHALLENGING.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
							theValues.put("opponentType", OpponentType.COMPUTER_BRUTAL.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
						if (addHuman) {
							theValues.put("opponentType", OpponentType.HUMAN.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
						if (addHumanCompetitive) {
							theValues.put("opponentType", OpponentType.HUMAN_COMPETITIVE.ordinal());
							db2.insertOrThrow("stats_local", null, theValues);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The achievement tables are created only inside this combined block, after which
				// db3 is marked as version 6.
				db3.execSQL("CREATE TABLE IF NOT EXISTS achievements (" + "achievementId INTEGER PRIMARY KEY, " + "earnedCount INTEGER, " + "dtFirstEarned DATETIME, "
						+ "dtLastEarned DATETIME, " + "useCountFirstEarned INTEGER, " + "useCountLastEarned INTEGER " + " );");
				db3.execSQL("CREATE TABLE IF NOT EXISTS achievements_upload (" + "GUID VARCHAR PRIMARY KEY, " + "hg VARCHAR, " + "achievementId INTEGER, " + "dt DATETIME, "
						+ "useCount INTEGER " + " );");
				db3.setVersion(6);
			}

			// A version 1 replay table gets the five score columns added. With version 0 the table
			// is dropped before the create, so a table left without a recorded version is rebuilt
			// with the full schema.
			if (ver4 < 2) {
				log("**** Creating game replay db ****");
				if (ver4 > 0) {
					try {
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN cutPosition INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN peggingTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN handTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppPeggingTotal INTEGER");
						db4.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppHandTotal INTEGER");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					db4.execSQL("DROP TABLE IF EXISTS gamereplay_deck_saves;");
				}

				db4.execSQL("CREATE TABLE IF NOT EXISTS gamereplay_deck_saves (" + "dt DATETIME, " + "deck VARCHAR, " + "cutPosition INTEGER, " + "peggingTotal INTEGER, " + "handTotal INTEGER, "
						+ "oppPeggingTotal INTEGER, " + "oppHandTotal INTEGER " + " );");
				db4.setVersion(2);

			}

		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (db1 != null) {
				try {
					db1.close();
				} catch (Exception e) {
				}
			}
			if (db2 != null) {
				try {
					db2.close();
				} catch (Exception e) {
				}
			}
			if (db3 != null) {
				try {
					db3.close();
				} catch (Exception e) {
				}
			}
			if (db4 != null) {
				try {
					db4.close();
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * Overwritten by init according to onlineVersion.
     */
    protected String packageName = "com.norrato.cribbage";

    private boolean promptShown = false;

    /**
     * Looks up the home screen views. Any of them can be null when the layout lacks it, so later
     * code checks before use. The friend invite flag comes from the dynamic config, falls back to
     * true when the config is unavailable, and is only logged here.
     */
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
        // With the choice remembered, CribbagePro starts without a diff extra. Each pick in the
        // list below passes one, along with the stored preference.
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

            float scale = getResources().getDisplayMetrics().density;

            SpannableString[] items = new SpannableString[]{one, two, three, four};
            // Three icons for the three difficulty rows; the fourth row, Remember My Choice, has
            // none in this array.
            int[] icons = new int[]{R.drawable.coin_eagle, R.drawable.coin_doubleeagle, R.drawable.coin_dragon};
           final CheckBoxArrayAdapter adapter = new DifficultyAdapter(HomeActivity.this, HomeActivity.this, R.layout.difficulty_listitem, R.id.difficulty_text1, items, scale, icons);

           AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("Select Difficulty");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
                    // The checkbox state is read at the moment a difficulty is picked. Toggling
                    // row 3 and then picking a difficulty therefore stores
                    // difficulty_prompt_remembered as true.
                    boolean checked = adapter.getCheckBoxSelected();
                    log("showDiffPrompt remember selected:" + checked);
                    // Rows 0 to 2 store the pick as difficulty_preference "0", "1" or "2", the
                    // same strings onStart maps to Standard, Challenging and Brutal.
                    switch (item) {
                        case 0:
                            trackPageView("/diffSelection/Standard");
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
        // In registration mode any Facebook session is logged out first, so a password login
        // starts without a token.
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
        // Id and name are reloaded from preferences so the dialog shows the account as currently
        // stored.
        playerId = prefs.getLong("playerId", 0);
        playerName = prefs.getString("name_preference", "Anonymous");

        // Saved password: newest encrypted format first, then the older encrypted and plain forms
        String decPassword = "";
        String savePassword = prefs.getString("savedPasswordENC_v2", "");
        if((savePassword != null) && (!savePassword.equals(""))) {
            // Only values longer than 3 characters are decrypted. A failed decryption leaves
            // decPassword empty, so the password field stays blank below.
            if(savePassword.length()>3) {
                try {
                    decPassword = CryptoUtil.decrypt("PLACEHOLDER_KEY1", savePassword);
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
                        decPassword = CryptoUtil.decryptNoPadding("PLACEHOLDER_KEY1", savePassword);
                        decPassword = decPassword.trim();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            else{
                // The plain value is used as it is, and it must still be longer than 3 characters
                // to fill the field below.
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
        // Registration mode lets the user type any username and hides the save box. The other
        // modes lock the username to the stored name.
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
            // A valid, unexpired Facebook token outside link mode replaces the password, so the
            // password widgets and the save box are hidden and Forgot Password is not added.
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

        // The saved password is never filled in for link mode, where it must be typed to prove
        // ownership of the account.
        if((!linkFacebook) && (decPassword != null) && (decPassword.length()>3)){
            passwordEdit.setText(decPassword);
            savePasswordCheck.setChecked(true);
        }
        else {
            passwordEdit.setText("");
            savePasswordCheck.setChecked(false);
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Player player = null;
                String pid = Long.toString(playerId);
                String password = passwordEdit.getText().toString();
                boolean isToken = false;
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                log("showLoginDialog Login Clicked - Facebook profile token:" + accessToken);

                // Plain login mode. A valid token is sent instead of the typed password and turns
                // the request into an FBLogin.
                if((!fromRegistration) && (!linkFacebook)){
                    if((accessToken) != null && (accessToken.getUserId() != null)) {
                        log("Facebook profile found for login button click: " + accessToken.getUserId() + " token:" + accessToken);
                        if(!accessToken.isExpired()) {
                            isToken = true;
                            password = accessToken.getToken();
                        }
                    }

                    // An already connected handler skips the login and opens the games list.
                    // Passing -1 makes launchGamesList use defaultGamesPlayed.
                    if(connectionHandler != null && connectionHandler.isConnected()) {
                        launchGamesList(-1, gold);
                    }
                    else {
                        log("*** New Connection Required to Login ***");
                        connectionHandler = new ConnectionHandler(2);
                        // Passwords and tokens shorter than 3 characters are refused before any
                        // network call is made.
                        if(password != null && password.length() >= 3) {
                            if(!isToken) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // When checked, the password is stored encrypted under the v2 key
                                // and the plain copy is removed. When unchecked, all three stored
                                // forms are removed and the field is cleared. Tokens are never
                                // stored.
                                if(savePasswordCheck.isChecked()) {
                                    prefsEditor.remove("savedPassword");
                                    try {
                                        String encPassword = CryptoUtil.encrypt("PLACEHOLDER_KEY1", password);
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
                                // The player id string serves as LoginTask's user name. The
                                // argument picks between password and token handling in
                                // doInBackground.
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
                    // Link mode. A valid token's OAuth fields are attached to the player so
                    // TransferRegistrationTask binds the Facebook account to it, and the ids are
                    // stored right away. Without a valid token, player stays null and nothing is
                    // sent.
                    if(linkFacebook){
                        if(password != null && password.length() >= 3) {
                            if((accessToken != null) && (accessToken.getUserId() != null) && (!accessToken.isExpired())){
                                player = new Player(playerId, pid, password, null, deviceUuid, null);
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
                        // Registration mode sends the typed username and password for the server
                        // to bind to this device.
                        String username = usernameEdit.getText().toString();
                        player = new Player(playerId, username, password, null, deviceUuid, null);
                    }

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
        if(showPasswordFields){
            builder.setNeutralButton("Forgot\nPassword", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // In registration, a reset needs a username of 3 to 9 ASCII letters or digits.
                    // Outside registration, the request carries only the player id and device id.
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
                                Player player = new Player(playerId, username, null, null, deviceUuid, null);
                                requestPasswordReset(player);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "You must provide a username.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Player player = new Player(playerId, null, null, null, deviceUuid, null);
                        requestPasswordReset(player);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();

        // This button shares callbackManager with the registration form. Its results reach the
        // callback through onActivityResult.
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

                         // In registration mode the Facebook user id and token take the places of
                         // username and password, and the OAuth fields are attached as well.
                         if (fromRegistration) {
                             Player player = new Player(playerId, loginResult.getAccessToken().getUserId(),
                                     loginResult.getAccessToken().getToken(), null, deviceUuid, null);

                             player.setOauthApplicationId(loginResult.getAccessToken().getApplicationId());
                             player.setOauthUserId(loginResult.getAccessToken().getUserId());
                             player.setOauthToken(loginResult.getAccessToken().getToken());
                             player.setOauthExpires(loginResult.getAccessToken().getExpires());
                             player.setOauthLastRefresh(loginResult.getAccessToken().getLastRefresh());

                             syncPlayer(player);
                         } else {
                             // log in through the dialog's own Login button
                             Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                             // Login then runs its click handler, which reads the current token
                             // and starts a token login.
                             if (positiveButton != null)
                                 positiveButton.callOnClick();
                         }
                     } else {
                         Toast.makeText(getApplicationContext(), "Invalid account information. Facebook login failed.", Toast.LENGTH_SHORT).show();
                     }
                     // The dialog is dismissed after either branch, including after the
                     // programmatic Login click has started its task.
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

        // The version string is split into the three numbers used by checkVersionCompatible;
        // 2.7.18 gives major 2, minor 7 and patch 18.
        String[] versionSegments = "2.7.18".split("\\.");
        majorVersion = Integer.parseInt(versionSegments[0]);
        minorVersion = Integer.parseInt(versionSegments[1]);
        patchVersion = Integer.parseInt(versionSegments[2]);
        bindViews();

        // loginButton is used as the sign that the home layout was inflated. Without it, neither
        // the databases nor the connection are set up.
        if(loginButton != null) {
            upgradeDatabases();

            connectionHandler = new ConnectionHandler(2);

            if(onlineVersion && logoView != null){
                logoView.setImageResource(R.drawable.cribbage_logo_online);
                ((TextView)findViewById(R.id.homeLogoPurchaseText)).setVisibility(View.GONE);
            }

            // The free flavour makes the whole logo area open the remove-ads offer (id 11).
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

	/**
	 * Ids passed to showDialog and handled in onCreateDialog; several callers pass the bare
	 * numbers. Id 11 reuses the remove-ads builder, 17 builds the server incompatible dialog, and
	 * the Facebook link login uses 20, which has no constant.
	 */
	protected static final int EULA_DIALOG = 0;
	protected static final int ONLINE_ACCOUNT_REQUIRED_DIALOG = 1;
	protected static final int NETWORK_WARNING_DIALOG = 2;
	protected static final int UNABLE_TO_DETERMINE_DEVICE_DIALOG = 3;
	protected static final int REGISTRATION_OR_LOGIN_DIALOG = 4;
	protected static final int REGISTRATION_REQUIRED_DIALOG = 5;
	protected static final int LOGIN_DIALOG = 6;
	protected static final int LOGIN_OR_CREATE_DIALOG = 7;
	protected static final int CREATE_ACCOUNT_DIALOG = 8;
	protected static final int ONLINE_CREATE_ACCOUNT_DIALOG = 9;
	protected static final int REMOVE_ADS_DIALOG = 10;
	protected static final int REMOVE_ADS_FAILED_DIALOG = 11;
	protected static final int STORE_ERROR_DIALOG = 12;
	protected static final int UPDATE_REQUIRED_DIALOG = 13;
	protected static final int REGISTRATION_SENT_DIALOG = 14;
	protected static final int ACCOUNT_SETUP_DIALOG = 15;
	protected static final int CHANGE_PASSWORD_DIALOG = 16;
	protected static final int CANCEL_OAUTH_DIALOG = 17;

	//FaceBook Login Callback
	CallbackManager callbackManager = null;
	
	private boolean startupComplete;

	/**
	 * True only when an active network exists and reports itself connected. With no active
	 * network, getActiveNetworkInfo returns null and the result is false.
	 */
	protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

	public boolean isOnlineVersion() {
		return onlineVersion;
	}

	/*
	 * Launch the games list with the connection, given the games played today
	 */
	public void launchGamesList (long gamesPlayedToday, double gold) {
		// All values go through CribbageApp rather than intent extras; the intent itself carries
		// nothing.
		CribbageApp app = (CribbageApp) getApplicationContext();

		// We need this for grabbing the connection and passing along to the Games List activity 
		app.setConnection(this.connectionHandler);
		/* A negative count is replaced by the base games played */
		if (gamesPlayedToday < 0) {
			gamesPlayedToday = defaultGamesPlayed;
		}
		app.setGamesPlayedToday(gamesPlayedToday);
		app.setGold(gold);
		app.setOnlineVersion(onlineVersion);
		
		Intent intent = new Intent(HomeActivity.this, ShowGamesListTabHostActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Facebook login results from both dialogs' LoginButtons arrive here. Without a
		// callbackManager, as on a recreation with databaseChecked, they are not forwarded.
		log("**** onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

		// Make sure to have facebook and any other callbacks get a chance to process the login results
		if (this.callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		CribbageApp app = ((CribbageApp) getApplicationContext());
	}

	/**
	 * Sets the task description, window flags and content. Unless databaseChecked is set, it also
	 * creates the Facebook callback manager and the dialog tracker, shows the one-time styles
	 * promotion and handles app links. SoundManager loading is deferred 150 ms to the scheduler
	 * thread, and it is skipped if the activity is finishing by then.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle in) {
		super.onCreate(in);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription("Cribbage Pro", R.mipmap.ic_launcher);
			setTaskDescription(tDesc);
        }

		databaseChecked = false;

		// The use_small flag is logged as a tablet flag and also forces full screen.
		boolean isTablet = this.getResources().getBoolean(R.bool.use_small);

		log("HomeActivity onCreate ********* Loading Bundle is:"+(in == null ? 0 : in.size()));
		log("**** display_settings_name:"+this.getResources().getString(R.string.display_settings_name));
		log("**** USE_SMALL:"+isTablet);
		log("**** USE_XL:"+this.getResources().getBoolean(R.bool.use_xlarge));
		log("**** USE_LG:"+this.getResources().getBoolean(R.bool.use_large));

		if (in != null) {
			// Only the presence of the FROM_GAME_ACTIVITY key matters, not its value.
			databaseChecked = in.containsKey("FROM_GAME_ACTIVITY");
		}

		CribbageApp app = ((CribbageApp) getApplicationContext());

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Full screen is the default. When it is turned off, API 28 and above dim the content
		// behind the window.
		if(preferences.getBoolean("enableFullScreen_preference", true) || isTablet) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		    }
		}

		if(!databaseChecked) {
			// Offload these methods to try-catch so OOM errors are hopefully trapped safely
			try {
				// If the layout does not fit in memory, a toast is shown and the activity
				// finishes. The rest of onCreate still runs.
				setContentView (R.layout.home);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				Toast.makeText(getApplicationContext(), "System Error - Memory Full Loading Images. Exit & try again.", Toast.LENGTH_LONG).show();
				finish ();
			}

			//FB Login Initialization Below
			callbackManager = CallbackManager.Factory.create();

			dialogTracker = new AccessTokenDialogTracker ();
		}

		boolean notifiedPromotion = preferences.getBoolean("HAS_NOTIFIED_STYLES_PREFERENCE", false);
		onlineVersion = app.isOnlineVersion();

		if (!SoundManager.isInitialized ()) {
			log("**** HomeActivity - SoundManager Not Initialized!");
			// Init the Sound Manager to have the sounds ready when needed
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					if (!HomeActivity.this.isFinishing()) {
						Log.d("CribbagePro_LOG", "**** HomeActivity - Initializing SoundManager!");
						try {
							// Init the sound manager 
							SoundManager.init(getApplicationContext());
							SoundManager.getInstance().loadSounds (getApplicationContext());					
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}; // End of runnable block
			scheduler.schedule(r, 150 , TimeUnit.MILLISECONDS);
		}

		if(!databaseChecked) {
			// Shown once, to free-flavour users with more than 9 uses. The flag is committed
			// before showing, so the promotion does not return.
			if(!notifiedPromotion && !onlineVersion && !onlineVersion && app.getUseCount() > 9) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("HAS_NOTIFIED_STYLES_PREFERENCE", true);
				editor.commit();
				
				showStylesPromotion();
			}

			app.appLaunched(HomeActivity.this, true);
		}

		startupComplete = true;

		// Evaluate whether we were launched from a special deeplink
		if (!databaseChecked) {
			try {
				FacebookSdk.sdkInitialize(getApplicationContext());

				// Check for intents launched via FB App Links URLs
				Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
				// A direct app link is handled after 250 ms. Otherwise a deferred link is fetched,
				// and its callback posts the same delayed handling. The uriString extra, when
				// present, replaces the target URL.
				if (targetUrl != null) {
					log("App Link Target URL: " + targetUrl.toString());
					// Save uri String before launching more asynchronous stuff
					final Uri target = Uri.parse(AppLinks.getAppLinkExtras(getIntent()).getString("uriString", targetUrl.toString()));

					// Launch the invite action with a delay
					final View view = this.findViewById(android.R.id.content);
					if (view != null ) {
						final int delay = 250;
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								handleAppLinkInvite(target);
							}
						}, delay);
					}
				} else {
					// Check for a deferred deeplink
					AppLinkData.fetchDeferredAppLinkData(this,
							new AppLinkData.CompletionHandler() {
						@Override
						public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
							if (appLinkData != null) {
								log("App Link onDeferredAppLinkDataFetched data: " + appLinkData.toString());
								Uri targetUrl = appLinkData.getTargetUri();
								if (targetUrl != null) {
									log("App Link Target URL: " + targetUrl.toString());

									// Save uri String before launching more asynchronous stuff
									final Uri uri = Uri.parse(appLinkData.getArgumentBundle().getString("uriString", targetUrl.toString()));

									// Launch the invite action with a delay
									final View view = HomeActivity.this.findViewById(android.R.id.content);
									if (view != null ) {
										final int delay = 250;
										view.postDelayed(new Runnable() {
											@Override
											public void run() {
												handleAppLinkInvite(uri);
											}
										}, delay);
									}
								}
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		log("HomeActivity onCreate DONE *********");
	}

	/**
	 * Maps each id to its builder; unknown ids return null. The three login variants pass
	 * (fromRegistration, linkFacebook): id 6 passes (false, false), id 7 (true, false) and id 20
	 * (false, true).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case EULA_DIALOG:
			String eulaUrl = "/EULA" + (onlineVersion ? "/Online" : "");
			trackPageView(eulaUrl);
			dialog = createEulaDialog(this);
			break;
		case ONLINE_ACCOUNT_REQUIRED_DIALOG:
			dialog = createNetworkUnavailableDialog(this);
			break;
		case NETWORK_WARNING_DIALOG:
			dialog = createNetworkWarningDialog(this);
			break;
		case UNABLE_TO_DETERMINE_DEVICE_DIALOG:
			dialog = createUnableToReadDeviceDialog(this);
			break;
		case REGISTRATION_OR_LOGIN_DIALOG:
			dialog = createRegistrationOrLoginDialog(this);
			break;
		case REGISTRATION_REQUIRED_DIALOG:
			dialog = createRegistrationRequiredDialog(this);
			break;
		case LOGIN_DIALOG:
			dialog = createLoginDialog(false, false);
			break;
		case LOGIN_OR_CREATE_DIALOG:
			dialog = createLoginDialog(true, false);
			break;
		case 20:
			dialog = createLoginDialog(false, true);
			break;
		case CANCEL_OAUTH_DIALOG:
			dialog = createServerIncompatibleDialog(this);
			break;
		case UPDATE_REQUIRED_DIALOG:
			dialog = createUpdateRequiredDialog(this);
			break;
		case STORE_ERROR_DIALOG:
			dialog = createStoreErrorDialog(this);
			break;
		case ONLINE_CREATE_ACCOUNT_DIALOG:
			dialog = createRegistrationDialog(this, false);
			break;
		case CREATE_ACCOUNT_DIALOG:
			dialog = createRegistrationDialog(this, true);
			break;
		case REMOVE_ADS_DIALOG:
			dialog = createRemoveAdsDialog(this, true);
			break;
		case REMOVE_ADS_FAILED_DIALOG:
			dialog = createRemoveAdsDialog(this, false);
			break;
		case REGISTRATION_SENT_DIALOG:
			dialog = createRegistrationSentDialog(this);
			break;
		case ACCOUNT_SETUP_DIALOG:
			dialog = createAccountSetupDialog(this);
			break;
		case CHANGE_PASSWORD_DIALOG:
			dialog = createPasswordResetDialog(this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		// Always stops the scheduler and the dialog tracker. The sound manager and bitmap cache
		// are released only when databaseChecked is false.
		log("**** HomeActivity - onDestroy");

		super.onDestroy();

		scheduler.shutdown();

		try {
			if (this.dialogTracker != null) {
				this.dialogTracker.setCurrentDialog(null);
				this.dialogTracker.stopTracking();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!databaseChecked) {
			CribbageApp app = (CribbageApp) getApplicationContext();

			try {
				log("**** HomeActivity - Cleanup SoundManager");
				SoundManager.cleanup();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				BitmapCache.cleanup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPause() {
		log ("**** onPause");

		super.onPause();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onResume() {
		// Runs the account-deleted check first and stops when the flag is set. Otherwise it
		// refreshes the seed and deck caches. When databaseChecked is false it handles ad consent
		// for the free flavour and enables Continue from savedGameExists. It then shows either the
		// one-time welcome or the auto-launch and sideload checks.
		activityStarted = false;
		super.onResume();

		log("**** onResume");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// First safety check after launching due to flag on device - terminate app
		boolean accountDeleted = preferences.getBoolean("ACCOUNT_DELETED", false);
		if(accountDeleted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Account Deleted");
			builder.setMessage("Account information associated with this game has been removed, and the game must be uninstalled to complete the process.\n\nIf you wish to start over and play again, you can install it fresh from the app store at any time.");
			// The dialog cannot be cancelled, so the only way out is OK, which finishes the
			// activity.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setCancelable(false);
			builder.show();
			return;
		}
		
		// Check the disk cache
		RemoteSeedGenerator.checkDiskCache(getBaseContext());
		Deck.refreshCacheInBackground(false, getBaseContext());
		
		if(!databaseChecked) {
			CribbageApp app = (CribbageApp) getApplicationContext();
			
			boolean alreadyShownIntro = preferences.getBoolean("GAME_OVERVIEW_SHOWN", false);

			// Only the free flavour asks MoPub whether GDPR consent is needed. Showing the consent
			// dialog counts as the intro for this pass, so the welcome dialog is not stacked on
			// top of it.
			if(!onlineVersion) {
				try {
					if(MoPub.isSdkInitialized()) {
						// GDPR Compliance
						PersonalInfoManager gdprManager = MoPub.getPersonalInformationManager();

						if (gdprManager != null && gdprManager.shouldShowConsentDialog()) {
							log("MoPub indicates Consent Required");

							// consent.html is read from assets and handed to the consent
							// controller as the dialog content.
							String consentHtml = CribbageApp.loadAssetTextAsString(this, "consent.html");
							CribbageConsentDialogController dialogController = new CribbageConsentDialogController(this);
							dialogController.showConsentDialog(consentHtml);

							alreadyShownIntro = true;
						} else {
							log("MoPub unable to get PersonalInfoManager or no need to show consent dialog");
						}
					} else {
						log("MoPub not initialized yet");
					}
				} catch(Exception e) {
					e.printStackTrace();
					log ("MoPub failed to initialize or check PersonalInfoManager for GDPR");
				}
			}

			// ImageView's int alpha runs from 0 to 255, so 128 dims a disabled Continue button to
			// about half.
			if (savedGameExists() != null) {
				continueButton.setEnabled(true);
				continueButton.setAlpha(255);
			} else {
				continueButton.setEnabled(false);
				continueButton.setAlpha(128);
			}

			// The flag is stored before anything is decided, so the welcome appears at most once.
			// It appears only for a user who has played neither mode and has at most 2 uses.
			if(!alreadyShownIntro) {
				// Mark Overview as shown
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("GAME_OVERVIEW_SHOWN", true);
				editor.apply();

				if(app.hasNotPlayedSinglePlayer(getApplicationContext()) && app.hasNotPlayedMultiplayer()) {
					if(app.getUseCount() <= 2) {
						showWelcomeDialog();
					}
				}
			} else {
				// Auto-launch is checked first, and the sideload prompt is skipped while
				// multiplayer is being launched.
				boolean launchingMultiplayer = checkIfAutoLaunchMultiplayer();
				boolean alreadyShownPurchaseReinstall = preferences.getBoolean("GAME_PURCHASE_REINSTALL_SHOWN", false);
				boolean sideLoaded = app.isSideLoaded();

				log("alreadyShownPurchaseReinstall:"+alreadyShownPurchaseReinstall+
						" onlineVersion:"+onlineVersion+" sideLoaded:"+sideLoaded);
				
				// Prompts once for a paid install that CribbageApp reports as sideloaded. When a
				// later start finds the install no longer sideloaded, the flag is reset, so a
				// relapse prompts again.
				if(!launchingMultiplayer && !alreadyShownPurchaseReinstall && onlineVersion && sideLoaded) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("GAME_PURCHASE_REINSTALL_SHOWN", true);
					editor.apply();

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle("Purchase Missing");
					builder.setMessage("You are using the paid version of the game, but your purchase information is missing/invalid. You will need to uninstall and then reinstall the game fresh from the store to restore it.");
					builder.setPositiveButton("View Store", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackEvent("GAME", "ACCEPT", "SIDELOADED_PROMPT", 0, false);
							Intent goToMarket = new Intent(Intent.ACTION_VIEW);
							goToMarket.setData(Uri.parse("market://details?id=com.example.cribbage.online"));
							try {
								startActivity(goToMarket);
							} catch (Exception e) {
								trackPageView("/noMarketFound");
								showDialog(STORE_ERROR_DIALOG);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackEvent("GAME", "DECLINE", "SIDELOADED_PROMPT", 0, false);
							
							AlertDialog.Builder builder2 = new AlertDialog.Builder(HomeActivity.this);
							
							builder2.setTitle("Advertising");
							builder2.setMessage("The game will run as the free version and include advertising until the purchase information is restored.");
							builder2.setPositiveButton("OK", null);
							builder2.show();
						}			
					});
					builder.show();
					trackEvent("GAME", "SHOW", "SIDELOADED_PROMPT", 0, false);
				} else if(alreadyShownPurchaseReinstall && onlineVersion && !sideLoaded ) {
					// Reset it for later on after they fix the sideloaded issue
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("GAME_PURCHASE_REINSTALL_SHOWN", false);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Requests the email field of the Facebook profile behind a progress dialog.
	 * FacebookProfileCallback receives the result together with the token and registrationExists.
	 * The back key cancels the request. A null token clears the stored ids, shows a toast and logs
	 * out.
	 */
	private void showOauthRegistrationDialog(final AccessToken accessToken, final boolean registrationExists) {
		log("showOauthRegistrationDialog token:" + accessToken + " registrationExists:"+registrationExists);
		
		if(accessToken != null) {
			Bundle parameters = new Bundle();
			parameters.putString("fields", "email");
			final ProgressDialog dialog = ProgressDialog.show(HomeActivity.this, null, "Please wait...");
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET, 
					new FacebookProfileCallback(this, dialog, accessToken, registrationExists));
			final GraphRequestAsyncTask task = request.executeAsync();

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						task.cancel(true);
					}
					return false;
				}
			});
		} else {
			// clear the country code as something went wrong
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
			editor.putString("OAUTH_USER_ID_PREFERENCE", null);
			editor.apply();
			Toast.makeText(getApplicationContext(), "Unable to load your Facebook profile. Try again later.", Toast.LENGTH_SHORT).show();
			LoginManager.getInstance().logOut();
		}
	}

	/**
	 * registrationExists, written by PlayerIdTask and RegisterTask, picks between login-or-new (id
	 * 4) and registration required (id 5).
	 */
	private void showRegistrationDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean registrationExists = preferences.getBoolean("registrationExists", false);

		if(registrationExists) {
			showDialog(REGISTRATION_OR_LOGIN_DIALOG);
		} else {
			showDialog(REGISTRATION_REQUIRED_DIALOG);
		}
	}

	/**
	 * Shown by the leaderboard button when the account is not registered or has no usable name.
	 */
	private void showOnlineAccountRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Online Account Required");
		builder.setMessage("You must have a Cribbage Pro account to access this function.\n\nSelect 'Multiplayer' on the main screen to register.");
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	static void log(String s) {
		Log.d("CribbagePro_Home", s);
	}

	/**
	 * Tutorial forces Standard difficulty both in the preference and in the diff extra, and asks
	 * CribbagePro for the help overlay.
	 */
	private void showWelcomeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Welcome to Cribbage Pro");
		builder.setMessage("Would you like to view a Tutorial while you play your first game or read an Overview on how to play cribbage?");
		builder.setNeutralButton("Overview", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent("GAME", "ACCEPT", "OVERVIEW_READ", 0, false);
				trackPageView("/helpAbout/Overview");
				Intent intent = new Intent(HomeActivity.this, HelpAboutActivity.class);
				intent.putExtra("launch_overview", true);
				HomeActivity.this.startActivity(intent);	
			}
		});
		builder.setPositiveButton("Tutorial", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent("GAME", "ACCEPT", "OVERVIEW_TUTORIAL", 0, false);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("difficulty_preference", "0");
				editor.apply();
				
				Intent newIntent  = new Intent(HomeActivity.this, CribbagePro.class);
				newIntent.putExtra("show_game_help_overlay", true);
				newIntent.putExtra("diff", "0");
				HomeActivity.this.startActivity(newIntent);
			}
		});
		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent("GAME", "DECLINE", "OVERVIEW_PROMPT", 0, false);
			}
		});
		builder.show();
		trackEvent("GAME", "SHOW", "OVERVIEW_PROMPT", 0, false);
	}

	/**
	 * Get the top stats
	 */
	private void showTopStats(boolean multiPlayerTapeNotSelected) {
		Intent intent = new Intent(this, ShowTopStatActivity.class);
		intent.putExtra("playerId", playerId);
		// The flag is sent as a Boolean extra; the leaderboard button passes false.
		intent.putExtra("multiPlayer", Boolean.valueOf(multiPlayerTapeNotSelected));
		startActivity(intent);
	}

	/**
	 * true opens the form for a device that already has an account (id 8); false opens the
	 * new-account form (id 9).
	 */
	private void showMultiplayerDialog(boolean tapeGameSelected) {
		if(tapeGameSelected) {
			showDialog(CREATE_ACCOUNT_DIALOG);
		} else {
			showDialog(ONLINE_CREATE_ACCOUNT_DIALOG);
		}
	}

	/**
	 * Consumes one of two one-shot preference flags and reports whether multiplayer was started.
	 * _AutoLaunchMultiplayer goes straight to the prerequisites. The notification flag first
	 * shows, once ever, a note on notification settings whose OK continues to multiplayer; after
	 * that it continues directly. Each flag is cleared before acting. A finishing or destroyed
	 * activity clears the notification flag and returns false.
	 */
	public boolean checkIfAutoLaunchMultiplayer() {
		SharedPreferences p  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean launchMP = p.getBoolean("_AutoLaunchMultiplayer", false);
		boolean fromNotification = p.getBoolean("_Notification_AutoLaunchMultiplayer", false);

		log("checkIfAutoLaunchMultiplayer autoLaunchMultiplayer:"+launchMP+" notificationAutoLaunchMultiplayer:"+fromNotification);
		if (launchMP) {
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("_AutoLaunchMultiplayer", false);
			editor.commit();

			// Check the multiplayer prerequisites
			checkMultiplayerPrerequisites();

			return true;
		} else if (fromNotification) {
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("_Notification_AutoLaunchMultiplayer", false);
			editor.commit();

			// Check if from notification and they haven't been alerted the first time they see the preference to turn off specific notifications
			if (!isDestroyed() && !isFinishing()) {
				boolean alertedFirstTime = p.getBoolean("_Notification_FirstTimeAlerted", false);
				if(!alertedFirstTime) {
					// The same editor is reused. Its earlier commit already saved the cleared
					// flag, and this commit adds the first-time marker.
					editor.putBoolean("_Notification_FirstTimeAlerted", true);
					editor.commit();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle("Game Notifications");
					builder.setMessage("There are different types of notifications in Cribbage Pro. You can disable specific types of notifications in the \"Options / Settings\" under the Account section at any time.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Check the multiplayer prerequisites
							checkMultiplayerPrerequisites();
						}
					});
					builder.setNeutralButton("Account Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openAccountSettings();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
				} else {
					// Check the multiplayer prerequisites
					checkMultiplayerPrerequisites();
				}
				return true;
			} else {
				log("checkIfAutoLaunchMultiplayer - Finishing/Destroyed");
			}
		}

		return false;
	}

	/**
	 * true shows id 10 and false shows id 11; both ids build the same remove-ads offer.
	 */
	protected void displayPurchaseMessage(final boolean purchased) {
		if (purchased) {
			showDialog(REMOVE_ADS_DIALOG);
		} else {
			showDialog(REMOVE_ADS_FAILED_DIALOG);
		}
	}

    // Objects/State Members
    protected String deviceUuid;

    // Preferences
    protected boolean soundEnabled;
    protected boolean playEnabled;
    protected boolean playLimited;
    protected boolean cutEnabled;
    protected boolean mugEnabled;
    protected boolean ignoreManualCountWarning;
    protected boolean blockAvatars;

    /**
     * True until the first onStart runs init. Later starts only notify the app that it entered the
     * foreground, and avatar type changes are compared only from then on.
     */
    private boolean initRequired = true;

    /**
     * Reloads account and settings state from preferences on every start, runs init on the first
     * start, and wires the menu buttons. For the device id, a stored uuid_preference longer than
     * 12 characters wins; otherwise the public storage copy, then ANDROID_ID, then a random UUID.
     * When databaseChecked is false it also uploads stats and drops any leftover connection. It
     * then shows a one-time avatar notice and refreshes the dynamic config at most every 22 hours.
     */
    @SuppressLint({"HardwareIds"})
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        CribbageApp app = (CribbageApp) getApplicationContext();

        // A deleted account stops here; onResume shows the deletion notice.
        if(preferences.getBoolean("ACCOUNT_DELETED", false)) {
            return;
        }

        String newUUid = preferences.getString("uuid_preference", "");
        // A stored id is also copied to public storage on each start, so the public copy follows
        // the preference. The public copy is read back only when the preference is missing or too
        // short.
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
                    deviceUuid = UUID.randomUUID().toString().replace("-", "");
                    log("Using UUID:" + deviceUuid);
                }
            }

            // A failed save leaves deviceUuid null, which also skips the public copy below.
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("uuid_preference", deviceUuid);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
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

        // Sends an AccountUpdateTask when the player exists and one of these holds: doPlayerUpdate
        // is set, the stored avatar differs from the one seen at the last start, or (after the
        // first start) the custom avatar type changed. avatarId starting at -1 and initRequired
        // keep the first start from counting as a change.
        if (playerId > 0 && (preferences.getBoolean("doPlayerUpdate", false)
                || (avatarId >= 0 && avatarId != preferences.getInt("avatar_preference", 0))
                || (!initRequired && newAvatarType != avatarType))) {

            AsyncTask<Player, Integer, Integer> doPlayerSaveTask = new AccountUpdateTask(HomeActivity.this, true, false, false);
            Player[] players = new Player[1];
            // A public custom avatar with an image id longer than 2 characters sends that id,
            // converted by AesCrypto.toByte, as the avatar. The other avatar types send none.
            Player player = new Player(playerId, preferences.getInt("avatar_preference", 0), deviceUuid,
                    newAvatarType == 1, "", ((newAvatarType == 1 && customAvatarImageId != null && customAvatarImageId.length() > 2) ? new Avatar(AesCrypto.toByte(customAvatarImageId)) : null));
            players[0] = player;
            doPlayerSaveTask.execute(players);
        }
        avatarType = newAvatarType;
        avatarId = preferences.getInt("avatar_preference", 0);

        playerName = preferences.getString("name_preference", "Anonymous");

        ignoreMultiPlayerWarning = preferences.getBoolean("ignoreMultiPlayerWarning_preference", false);

        // A missing preference defaults to "1" (Challenging); any value other than "0" or "1"
        // means Brutal.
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
            // Any failure in the app's start hook, including OutOfMemoryError and VerifyError,
            // calls setKiipAvailable(false) instead of ending the start.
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

        if (newGameButton != null) {
            newGameButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A saved game prompts before being replaced. Take Loss resets the positive
                    // streak, records the unfinished game once and then asks for the new
                    // difficulty. Resume Game loads the save.
                    final OpponentType existingGameOpponentType = savedGameExists();

                    if (existingGameOpponentType == null) {
                        showDifficultyPrompt();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
                        alert.setTitle("Existing Game Found!");
                        alert.setMessage("Starting a new game will overwrite your existing game.\n\n" +
                                "Unfinished games deduct points towards your level & rank on the \"Top 50\".\n\nThis will reset any winning streak and can not be undone.");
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
                                saveUnfinishedStat(existingGameOpponentType);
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
                        // Fresh values are read from preferences rather than from the fields. A
                        // zero id is reported as the server being unavailable.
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
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            copyText.setText("©" + year + " Example Games, Inc. - v2.7.18");
            copyText.setTextColor(Color.WHITE);
        }

        // Runs only on the start that performed init. A device id equal to this literal disables
        // login and auto-login and shows id 3.
        if (initPerformed && loginButton!=null && ("0101010101010101".equals(deviceUuid))) {
            autoLogin = false;
            loginButton.setEnabled(false);
            showDialog(3);
        }

        // While no id exists and auto-login is allowed, a new id is requested from the server on
        // every start.
        if(playerId == 0 && autoLogin) {
            saveFacebookCredentials();
        }

        fastMode = preferences.getBoolean("fast_preference", false);
        soundEnabled = preferences.getBoolean("sound_preference", true);
        cardSoundEnabled = preferences.getBoolean("cardsound_preference", true);
        playEnabled = preferences.getBoolean("play_preference", false);
        // Limited play applies only when full play is off. autoCount is the inverse of
        // count_preference.
        playLimited = preferences.getBoolean("play_preference_limited", false) && !playEnabled;
        autoCount = !preferences.getBoolean("count_preference", false);
        mugEnabled = preferences.getBoolean("mug_preference", false);
        countPending = false;
        cutEnabled = preferences.getBoolean("cut_preference",false);
        ignoreManualCountWarning = preferences.getBoolean("ignoreManualCountWarning_preference", false);
        blockAvatars = preferences.getBoolean("block_avatars_preference", false);

        if (!databaseChecked) {
            // Uploads pending stats and unfinished games. The stats task goes on to achievements
            // and, when due, a points refresh.
            if(autoLogin && playerId != 0) {
                try {
                    Stat stat = new Stat(this, true, deviceUuid, autoLogin);
                    new StatUploadResultTask(this, stat).execute(stat);
                    new UnfinishedStatsUploader().execute(stat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A connection left in CribbageApp is adopted and then dropped, so coming back here
            // with a stored connection ends that session.
            if (app.getConnection() != null) {
                connectionHandler = app.getConnection();
                forceDisconnect();
            }

            // A public avatar type with no image id and no stored Facebook ids leads, after 1250
            // ms, to a one-time notice that a Facebook login is needed.
            if(avatarType == 1 && (customAvatarImageId == null || customAvatarImageId.length() <= 2) &&
                    (countryCode == null || oauthUserId == null)
                    && !preferences.getBoolean("fbLoginForAvatarRequiredShown",false) && newGameButton != null) {
                log("**** HomeActivity - Customer Avatar Set, but no FB Login found.");

                Runnable fbRun = new Runnable() {
                    public void run() {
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
                // 79,200,000 ms is 22 × 3,600,000. The timestamp is saved before the task runs, so
                // a failed update still waits 22 hours before the next try.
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
        try {
            CribbageApp app = (CribbageApp) getApplicationContext();
            app.onStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the opponent type of an unfinished game in save slot 1, or null. The filter treats a
     * game as unfinished when it has progressed (state above 2, state 2 at Deal or Ready, any
     * score, or the CLEAR_DEAL_CUT marker) and neither total has reached 121. For example, totals
     * of 90 and 121 mean a finished game and give null. diffLevel maps to a computer opponent;
     * otherwise the current opponentType is used.
     */
    protected OpponentType savedGameExists() {
        OpponentType existingGameOpponentType=null;
        SQLiteDatabase db = null;
        try {
            log("savedGameExists check...");
            db = openOrCreateDatabase("db_saves", MODE_PRIVATE, null);

            String filter = "saveId=1 AND (state > 2 OR (state = 2 AND (buttonText=\"Deal\" OR buttonText=\"Ready\")) OR (yourTotal > 0 OR myTotal > 0) OR buttonText=\"CLEAR_DEAL_CUT\") AND yourTotal<121 AND myTotal<121";
            Cursor c = db.query("saves", null, filter, null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex("diffLevel");
                    if (index > 0) {
                        int i = c.getInt(index);
                        // diffLevel is read as a Difficulty ordinal. An out-of-range value throws,
                        // is caught by the outer handler, and the result stays null.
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

    /**
     * Online, ShowStatsActivity is started with myStats set to TRUE and no data. Offline, each
     * stats_local row becomes a map with dt as text and every other column as an int, plus a
     * percent and a label, and the list is passed as the myStats extra. An empty table gives a
     * toast instead.
     */
    protected void showStatsData() {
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
                if(c == null) {
                    Toast.makeText(getApplicationContext(), "You currently have no stats.", Toast.LENGTH_SHORT).show();
                } else {
                    c.moveToFirst();

                    if (c.isFirst()) {
                        do {
                            HashMap<String, Object> row = new HashMap<String, Object>();
                            String[] columnNames = c.getColumnNames();
                            for (int i = 0; i < columnNames.length; i++) {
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
                            // The win percentage is truncated: 2 wins and 1 loss give 66, not 67.
                            // With no games it stays 0, so there is no division by zero.
                            if (wins > 0 || losses > 0) {
                                percent = Float.valueOf((wins / (wins + losses)) * 100).intValue();
                            }
                            row.put("percent", percent);
                            // Types 0, 1 and 2 are labelled Standard, Challenging and Brutal;
                            // every other type is labelled Multiplayer.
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

	// Holds the nested login, registration, password-reset and account-transfer tasks,
	// plus the handling of server messages during login.

	@Override
	public void startActivity(Intent intent) {
		// Every startActivity from this activity, including those in dialogs and listeners, sets
		// activityStarted first.
		activityStarted = true;
		super.startActivity(intent);
	}

	/**
	 * Completes a login-to-register or a Facebook link. A returned player with a positive id
	 * becomes this device's account: its id, name, email and avatar are stored and registration is
	 * marked complete. A changed id syncs achievements and then refreshes points at most every 22
	 * hours. Success shows id 15; failure shows a toast unless the activity is finishing.
	 */
	private class TransferRegistrationTask extends RegistrationTask2 {
		String username;
		boolean succeeded = false;
		public TransferRegistrationTask(Activity activity, String username) {
			super(activity);
			this.username = username;
		}
		@Override
		public void onPostExecute(Player result) {
			super.onPostExecute(result);
			succeeded = false;
			log("MainTransferRegistrationTask onPostExecute player:" + result);
			// A finishing activity skips the update even for a good result, and then reaches the
			// failure branch.
			if (result != null && result.getPlayerId() > 0 && !isFinishing()) {
				registered = true;
				succeeded = true;
				long oldPlayerId = playerId;
				playerId = result.getPlayerId();
				playerName = result.getName();
				try {
					// Save User Login data
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean regCompleted = preferences.getBoolean("registrationCompleted", false);
					SharedPreferences.Editor editor = preferences.edit();

					editor.putLong("playerId", playerId);
					editor.putString("name_preference", playerName);
					editor.putBoolean("registrationCompleted", registered);
					editor.putString("email_preference", result.getEmail());
					editor.putInt("avatar_preference", result.getAvatarId());
					// Commit update to the saved preferences file
					editor.commit();
					// Kick off the achievements earned count task to auto sync higher achievements
					if (oldPlayerId != playerId) {
						log("New PlayerID; fetching achievements earned counts...");
						new AchievementSyncTask(activity.getApplicationContext(), playerId) {
							@Override
							protected void onPostExecute(Long result) {
								super.onPostExecute(result);
								TransferRegistrationTask.this.log("**** UpdateAchievementsEarnedTask completed; Get latest points from server?");
								SharedPreferences pointPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
								long lastPointPrefsTime = pointPrefs.getLong("last_points_update", 0);
								long diff = (System.currentTimeMillis() - lastPointPrefsTime);
								// Refresh the points at most every 22 hours
								if (diff >= 79200000L) {
									TransferRegistrationTask.this.log("**** UpdatePlayerPointsTask needed with last:" + lastPointPrefsTime + " diff:" + diff);
									long now = System.currentTimeMillis();
									SharedPreferences.Editor editor = pointPrefs.edit();
									editor.putLong("last_points_update", now);
									editor.apply();
									PlayerPointsTask pointsTask = new PlayerPointsTask((CribbageApp)context);
									pointsTask.execute();
								}
							}
						}.execute();
					}
				} catch (Exception e) {
					// A failure while saving undoes both success flags, so the failure toast is
					// shown.
					registered = false;
					succeeded = false;
					e.printStackTrace();
				}
			}
			if (registered && succeeded) {
				Log.d("CribbagePro_TransferReg", "Registration completed.");
				showDialog(15);
			} else {
				Log.d("CribbagePro_TransferReg", "Registration failed!:" + "player:" + result);
				if (!isFinishing()) {
					Toast t = Toast.makeText(activity, "Registration failed, check username/password and try again.",
							Toast.LENGTH_LONG);
					t.show();

				}
			}
		}
	}

	/**
	 * Handles the server's answer to a new registration. Result 0 is success: the name, email and
	 * both registration flags are stored, and for an existing device account a positive serverId
	 * replaces playerId. Code 2 gives the username message and code 3 the email message; 1 and
	 * every other code give the connection message. Any failure also ends the Facebook session.
	 */
	private class RegisterTask extends RegistrationTask {
		String userName;
		String email;
		boolean registrationExists;

		public RegisterTask(Activity activity, String username, String email, boolean registrationExists) {
			super(activity);
			this.userName = username;
			this.email = email;
			this.registrationExists = registrationExists;
		}
		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			registered = false;
			if (result == 0 && !isFinishing()) {
				registered = true;
				playerName = userName;
				try {
					// Save User Login data
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean regCompleted = preferences.getBoolean("registrationCompleted", false);
					SharedPreferences.Editor editor = preferences.edit();
					if (registrationExists && serverId > 0) {
						playerId = serverId;
						editor.putLong("playerId", playerId);
					}
					editor.putString("name_preference", playerName);
					editor.putString("email_preference", email);
					editor.putBoolean("registrationCompleted", registered);
					editor.putBoolean("registrationExists", registered);
					// Commit update to the saved preferences file
					editor.commit();
					// Kick off the achievements earned count task to auto sync higher achievements
					if (serverId != playerId) {
						HomeActivity.log("New PlayerID; fetching achievements earned counts...");
						new AchievementSyncTask(activity.getApplicationContext(), serverId) {
							@Override
							protected void onPostExecute(Long result) {
								super.onPostExecute(result);
								HomeActivity.log("**** UpdateAchievementsEarnedTask completed; Get latest points from server?");
								SharedPreferences pointPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
								long lastPointPrefsTime = pointPrefs.getLong("last_points_update", 0);
								long diff = (System.currentTimeMillis() - lastPointPrefsTime);
								// Refresh the points at most every 22 hours
								if (diff >= 79200000L) {
									HomeActivity.log("**** UpdatePlayerPointsTask needed with last:" + lastPointPrefsTime + " diff:" + diff);
									long now = System.currentTimeMillis();
									SharedPreferences.Editor editor = pointPrefs.edit();
									editor.putLong("last_points_update", now);
									editor.apply();
									PlayerPointsTask pointsTask = new PlayerPointsTask((CribbageApp)context);
									pointsTask.execute();
								}
							}
						}.execute();
					}
				} catch (Exception e) {
					registered = false;
					e.printStackTrace();
				}
			}
			if (registered) {
				Log.d("CribbagePro_Register", "Registration completed.");
				showDialog(14);
			} else {
				Log.d("CribbagePro_Register", "Registration failed! code:" + result);

				AccessToken fbData = AccessToken.getCurrentAccessToken();
				if (fbData != null) {
					// Clear the Facebook session after a failed registration
					HomeActivity.log("Facebook profile found for registration error so needs to logout: " + fbData.getUserId()
							+ " token:" + fbData + " registrationExists:" + registrationExists);
					LoginManager.getInstance().logOut();
				}

				if (!isFinishing()) {
					String msg = "Registration failed due to a connection problem. Please try again later.";
					AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);

					alert.setTitle("Registration Failed");
					if (result != 1) {
						if (result == 2) {
							msg = "Invalid username or the username is already in use. Please try a different username.";
						} else if (result == 3) {
							msg = "Invalid email address provided. Check for any extra characters or typos, or try a different email address.";
						}
					}

					alert.setMessage(msg);

					alert.setPositiveButton("OK", null);

					alert.show();
				}
			}
			activity = null;
		}
	}

	/**
	 * Performs a multiplayer login. doInBackground fetches an auth token with the password or
	 * Facebook token and derives the login hash. It then retries connectionHandler.login() for up
	 * to 30 seconds until a callback sets loginDone. LoginHandler callbacks are posted to the main
	 * thread through handler; the server message then checks the version and opens the games list.
	 * failureCode records why the token fetch failed and picks the message in onPostExecute.
	 */
	private class LoginTask extends AsyncTask<String, Integer, Long> implements LoginHandler {
		private Activity activity;
		private ProgressDialog progressDialog;
		private String userName;
		private String password;
		private boolean loginDone;
		/**
		 * The handler is bound to the thread that builds the task, the main thread here. Message
		 * codes: 2 logged in, 3 login failed, 4 disconnected, 5 server message, with its six
		 * values in an Object array.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 2:
						setLogin();
						break;
					case 3:
						setLoginFailed((String)msg.obj);
						break;
					case 4:
						Object[] params = (Object[])msg.obj;
						setDisconnected((Boolean)params[0], (String)params[1]);
						break;
					case 5:
						Object[] s = (Object[])msg.obj;
						handleServerMessage((String)s[0], (String)s[1], (Long)s[2], (Date)s[3], (Long)s[4], (Double)s[5]);
						break;
				}

				super.handleMessage(msg);
			}
		};
		protected boolean loginInProgress;
		private int failureCode;
		private boolean firstAttempt = true;

		public LoginTask(Activity activity, String username, String password) {
			this.activity = activity;
			this.userName = username;
			this.password = password;
			loginDone = false;
			firstAttempt = true;
			loginInProgress = false;
			failureCode = 0;
		}
		private void dismissProgress() {
			try {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception ie) {
						ie.printStackTrace();
					}
					progressDialog = null;
				}
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		/**
		 * Final step of a successful login. It records games played and gold, acknowledges the
		 * login and checks the version. A message starting with !! is shown without that prefix,
		 * with OK only, and the connection is dropped. Any other message is shown with an OK that
		 * leads on to the games list. With no message, a compatible client goes straight to the
		 * games list. diamonds is passed to checkVersionCompatible as the server value.
		 */
		private void handleServerMessage(String version, String newMessage, long defaultGamesPlayed, Date lastFiveGames,
										 long diamonds, double gold) {
			loginInProgress = false;
			loginDone = true;
			log("Login processing setServerMessage...");
			// version must hold three dot-separated numbers; "2.7.20" gives 2, 7 and 20.
			String[] versionVals = version.split("\\.");
			int major = Integer.parseInt(versionVals[0]);
			int minor = Integer.parseInt(versionVals[1]);
			int dot = Integer.parseInt(versionVals[2]);
			// Keep the latest values on the activity
			HomeActivity.this.defaultGamesPlayed = defaultGamesPlayed;
			HomeActivity.this.gold = gold;
			dismissProgress();
			if (connectionHandler != null) {
				// The login is acknowledged before the version check, even when that check then
				// disconnects.
				connectionHandler.sendLoginAck();
				boolean compatible = checkVersionCompatible(major, minor, dot, diamonds);
				if (compatible && newMessage != null && newMessage.length() > 0) {
					if (newMessage.startsWith("!!")) {
						// Forced exit: show the message and drop the connection
						showServerMessage(newMessage.substring(2), true);
						forceDisconnect();
					} else {
						showServerMessage(newMessage, false);
						// Returns with the connection still open, so the message's OK button can
						// enter the games list.
						return;
					}
				} else {
					if (compatible) {
						trackPageView("/multiPlayer");
						launchGamesList(defaultGamesPlayed, gold);
						return;
					}
					if (!compatible)
						forceDisconnect();
				}
			} else {
				// No connection is available
				forceDisconnect();
			}
			return;
		}
		@Override
		public void disconnected(boolean forced, String msg) {
			// Disconnects before the first attempt, or while no attempt is running, are ignored.
			if (!this.firstAttempt && this.loginInProgress) {
				Message message = new Message();
				message.what = 4;
				message.obj = new Object[]{forced, msg};
				handler.sendMessage(message);
			}
		}
		@Override
		public void goldUpdate(double newValue, double delta) {
			// Persist the new gold amount in member variable
			HomeActivity.this.gold = newValue;
		}
		@Override
		public void incomingChat(String msg) {
		}
		@Override
		public void log(String msg) {
			HomeActivity.log("CribbagePro_Login:" + msg);
		}
		@Override
		public void loggedIn() {
			// This only updates flags; the games list is opened from handleServerMessage, not
			// here.
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}
		@Override
		public void loginFailed(String msg) {
			// Reported only while an attempt is running.
			if (this.loginInProgress) {
				Message message = new Message();
				message.what = 3;
				message.obj = msg;
				handler.sendMessage(message);
			}
		}
		@Override
		public void notifyInvite(long gameId, int opponentId, String opponent, int pottedGames, String opponentEmail) {
		}
		/**
		 * The back key on the progress dialog marks the login done and cancels the task. If an
		 * attempt is running, loginFailed("USER") also leads to a disconnect without any message.
		 */
		@Override
		protected void onPreExecute() {
			firstAttempt = true;
			loginInProgress = false;
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this.activity, null, "Authorizing...");

				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// Cancel the inflight network operations
							loginDone = true;
							loginFailed("USER");
							dismissProgress();
							cancel(true);
							return false;
						} else {
							return false;
						}
					}
				});
			}
		}

		@Override
		public void notifyPM(long senderId, int wins, String senderName, String email, String aboutMe, long invitedDate) {

		}
		@Override
		public void reconnected() {
			// A reconnect ends the retry loop without reporting an error.
			this.loginDone = true;
			this.loginInProgress = false;
		}
		@Override
		public void serverMessage(String version, String newMessage, long defaultGamesPlayed, Date lastFiveGames, long diamonds, double gold) {
			log("Login got serverMessage...");
			Message message = new Message();
			message.what = 5;
			message.obj = new Object[] { version, newMessage, defaultGamesPlayed, lastFiveGames, diamonds, gold };
			handler.sendMessage(message);
		}
		/**
		 * A disconnect during an attempt clears it without setting loginDone, so the retry loop
		 * starts another attempt.
		 */
		public void setDisconnected(boolean forced, String msg) {
			if (this.loginInProgress) {
				this.loginDone = false;
				this.loginInProgress = false;
			}
		}
		public void setLogin() {
			this.loginDone = true;
			this.loginInProgress = false;
		}
		/**
		 * Acts only during an attempt: it ends the loop and disconnects. It shows a toast for a
		 * null reason, nothing for USER, and an alert for any other reason, with Login Refused
		 * expanded into a fuller explanation.
		 */
		public void setLoginFailed(String msg) {
			if (this.loginInProgress) {
				this.loginDone = true;
				this.loginInProgress = false;
				dismissProgress();

				try {
					connectionHandler.disconnect();
				} catch (Exception e) {
				}

				if (msg == null || msg.equals("USER")) {
					if (msg == null) {
						Toast toast = Toast.makeText(this.activity.getApplicationContext(),
								"Failed to login, try again later.", Toast.LENGTH_SHORT);
						toast.show();
					}
					return;
				} else {
					if (msg.equalsIgnoreCase("Login Refused")) {
						msg = "Your login was refused. Verify your username, password " +
								"and that your account has been activated with the email sent on" +
								" registration or try again later.";
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);

					alert.setTitle("Login Failed");
					alert.setMessage(msg);
					alert.setPositiveButton("OK", null);

					alert.show();
				}
			}
		}
		/**
		 * Reuses or creates the connection, registers this task as its login handler and
		 * disconnects any live session first. Without a network no token is fetched, and 1 is
		 * returned with loginDone false, which onPostExecute reports as unavailable.
		 */
		@Override
		protected Long doInBackground(String... params) {
			boolean isFBLogin = "FBLogin".equals(params[0]);
			long startTime = System.currentTimeMillis();
			long elapsedTime = 0L;
			if (connectionHandler == null) {
				// Create the connection on first use
				log("LoginTask - Creating New Connection...");
				connectionHandler = new ConnectionHandler(2);
			}
			// loginDone is reset here, so only a failed token fetch or a later callback can end
			// the loop.
			loginDone = false;
			connectionHandler.setLoginHandler(this);
			if (connectionHandler.isConnected()) {
				try {
					connectionHandler.disconnect();
				} catch (Exception e) {
				}
			}
			String token = null;
			failureCode = 0;

			// The failure codes select the message shown in onPostExecute
			if (isNetworkConnected()) {
				try {
					com.norrato.cribbage.CribbageApp app =
							((com.norrato.cribbage.CribbageApp)activity.getApplicationContext());
					token = com.norrato.cribbage.AuthTokenFetcher.getToken(playerId, password,
							app.isOnlineVersion(), app.getUseCount(), app.getSdkInt(), isFBLogin, app.getUUID());
				} catch (com.norrato.cribbage.AppException e) {
					// Exceptions map to codes: AppException 3 (too many attempts),
					// CribbageException 1 (bad password), ErrorCodeException 2 (account not
					// activated), or 10 for a Facebook login with a positive error code. A timeout
					// maps to 4.
					loginDone = true;
					failureCode = 3;
				} catch (com.norrato.cribbage.CribbageException e) {
					loginDone = true;
					failureCode = 1;
				} catch (com.norrato.cribbage.ErrorCodeException e) {
					loginDone = true;
					failureCode = 2;
					// Facebook login errors are handled separately
					if (isFBLogin && e.getErrorCode() > 0) {
						failureCode = 10;
					}
				} catch (SocketTimeoutException ste) {
					// The server could not be reached in time
					loginDone = true;
					failureCode = 4;
				}
			}
			log("LoginTask - login failureCode:" + failureCode);
			// Any failure code, or a missing token, returns before the hash is built.
			if (token == null || failureCode != 0)
				return 1L;
			publishProgress(new Integer[] { 1 });
			String hash;
			System.gc(); // Request a Garbage Collect
			try {
				// Sleep for 250ms to allow time for GC
				Thread.sleep(250);
			} catch (InterruptedException ig) {}
			try {
				// The hash is SHA-1 of (SHA-1 of the password bytes, followed by the token). For a
				// Facebook login the password is the access token.
				String rawHash = AesCrypto.generateSHA1(password.getBytes("UTF-8"), true) + token;
				hash = AesCrypto.generateSHA1(rawHash, true);
				// Set the PlayerID, Password, and the Token to be used for login now
				connectionHandler.setUserName(userName);
				connectionHandler.setBasePassword(password, isFBLogin);
				connectionHandler.setPassword(hash);
				connectionHandler.setEncToken(token);
			} catch (Exception e) {
				e.printStackTrace();
				return -1L;
			}
			// firstAttempt turns false only here, so disconnect callbacks that arrive during the
			// token fetch are ignored.
			this.loginInProgress = false;
			this.firstAttempt = false;
			int count = 0;
			// The loop ends on loginDone, after 30 s, or when connectionHandler is nulled. Each
			// pass after the first pauses 2.5 s. On the tenth pass the connection is reset with
			// the same credentials and the count restarts at 1. Nine pauses already take 22.5 s,
			// so the reset happens at most once.
			while (!this.loginDone && elapsedTime < 30000 && connectionHandler != null) {
				if (count > 0) {
					if (count >= 10) {
						// After repeated attempts, disconnect and reset the credentials for the next login
						try {
							connectionHandler.disconnect();
						} catch (Exception ignore) {}
						connectionHandler.setUserName(userName);
						connectionHandler.setBasePassword(password, isFBLogin);
						connectionHandler.setPassword(hash);
						connectionHandler.setEncToken(token);
						loginInProgress = false;
						count = 1;
					}
					System.gc(); // Request a Garbage Collect
					try {
						// Wait 2.5 seconds before the next attempt
						Thread.sleep(2500);
					} catch (InterruptedException ig) {}
				}
				try {
					// A new attempt starts only when none is running and the login is not done, so
					// callbacks decide between attempts.
					if (isNetworkConnected() && !this.loginInProgress && !this.loginDone &&
							!activity.isFinishing()) {
						this.loginInProgress = true;
						try {
							log("LoginTask - Attempting a login...");
							connectionHandler.login();
						} catch (Exception pe) {
							log("LoginTask - Login Failed!", pe);
							this.loginInProgress = false;
							// On IllegalStateException the connection is disconnected and 250 ms
							// pass before the next pass; other exceptions are printed.
							if (!(pe instanceof IllegalStateException)) {
								pe.printStackTrace();
							} else {
								try {
									log("LoginTask - Attempting to disconnect before next login...");
									connectionHandler.disconnect();
									try {
										Thread.sleep(250L);
									} catch (InterruptedException ie) {}
								} catch (Exception e) {}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				elapsedTime = System.currentTimeMillis() - startTime;
				count++;
			}
			return 1L;
		}
		public void log(String msg, Throwable e) {
			HomeActivity.logError("CribbagePro_Login:" + msg, e);
		}
		/**
		 * With loginDone and a failure code, an alert explains the code and offers Forgot Password
		 * for codes 1 and 3. Code 10 asks to link Facebook instead, and code 1 also ends a
		 * Facebook session. With loginDone and no code, the server message handles the rest.
		 * Without loginDone, or once finishing, the connection is dropped; the network-unavailable
		 * toast appears only when the login was not done.
		 */
		@Override
		protected void onPostExecute(Long result) {
			if (loginDone && !HomeActivity.this.isFinishing()) {
				try {
					if (failureCode != 0) {
						dismissProgress();
						if (failureCode == 10) {
							HomeActivity.this.promptForFacebookAssociation();
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
							String msg = "Failed to login. Ensure Internet connection is active and try again later.";

							alert.setTitle("Login Failed");

							String optionName = "Forgot Password";
							if (failureCode == 1) {
								msg = "Your login failed due to an invalid password.\n\n"
										+ "Passwords are case sensitive.\n\n"
										+ "To reset your password, select '"+optionName+"'."
										+ "\n\n" +
										"If using Facebook to login, make sure you have Cribbage Pro " +
										"authorized in your Facebook apps list.";
								AccessToken fbData = AccessToken.getCurrentAccessToken();
								if (fbData != null && fbData.getUserId() != null && !fbData.isExpired()) {
									log("Logging out of FB due to failed login.");
									LoginManager.getInstance().logOut();
								}
							} else if (failureCode == 2) {
								msg = "Your login failed. Make sure that your account has been activated with the email sent"
										+ " on registration and try again later.";
							} else if (failureCode == 3) {
								msg = "Your login failed because of too many failed login attempts. Please wait a few minutes and try again.\n\n"
										+ "To reset your password, select '"+optionName+"'.";
							} else if (failureCode == 4) {
								msg = "Your login failed because the game was unable to contact the server. Please check your connection stability and performance, and try again later.";
							}

							alert.setMessage(msg);

							alert.setPositiveButton("OK", null);

							// Offer a password reset
							if (failureCode == 1 || failureCode == 3) {
								alert.setNeutralButton(optionName, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the player id and device id are filled in for the reset
										// request.
										Player player = new Player(playerId, null, null, null,
												deviceUuid, null);
										requestPasswordReset(player);
									}
								});
							}
							alert.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					connectionHandler.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				connectionHandler = null;
				dismissProgress();
				if (!this.loginDone) {
					Toast toast = Toast.makeText(this.activity.getApplicationContext(), "The server or your network is currently unavailable.", Toast.LENGTH_SHORT);
					toast.show();
				}
				this.activity = null;
			}
		}
		/**
		 * Called once the token has been fetched, to change the progress text.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null)
				progressDialog.setMessage("Processing Login...");
		}
	}

    /**
     * 0 means no server id yet, and many paths check for it. It is written by several tasks,
     * including PlayerIdTask from its background thread.
     */
    protected long playerId;

    /**
     * Set by saveFacebookCredentials and cleared by PlayerIdTask when it finishes;
     * startMultiplayer refuses while it is set.
     */
    private boolean accountSetupInProgress = false;

    /**
     * Gets a player id for this device from the server. Each player is posted again, with a 500 ms
     * pause between tries, until a reply is processed or 30 seconds pass. The id and name are then
     * reloaded from the preferences that the reply wrote.
     */
    private class PlayerIdTask extends AsyncTask<Player, Integer, Long> {

        private Activity activity;

        public PlayerIdTask(Activity act) {
            this.activity = act;
        }

        @Override
        protected Long doInBackground(Player... players) {
            for (Player player: players) {
                try {
                    long start = System.currentTimeMillis();
                    long elapsed = 0;
                    boolean success = false;
                    int retryCount = 0;
                    // retry for up to 30 seconds until the server has processed the player
                    while (!success && elapsed < 30000L) {
                        if (retryCount > 0) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        success = registerPlayer(player);
                        elapsed = System.currentTimeMillis() - start; // keep timer going
                        ++retryCount;
                    }
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // When every try failed, the preferences were not touched, so the previously
                    // stored id and name are reloaded.
                    playerId = sharedPref.getLong("playerId", 0);
                    playerName = sharedPref.getString("name_preference", "Anonymous");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared after all players are processed, success or not. With a zero id,
            // startMultiplayer then reports the server as unreachable.
            accountSetupInProgress = false;
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Only the reference is dropped here. A follow-up AchievementSyncTask may
            // already hold the application context.
            activity = null; // release the activity reference
        }

        /** Posts the player to the server and stores the returned player details in the preferences.
         *
         * @param playerArg player to post to the server
         * @return true if the server's reply was processed, else false
         * @throws java.io.UnsupportedEncodingException
         * @throws MalformedURLException
         */
        private boolean registerPlayer(Player playerArg) throws
                UnsupportedEncodingException, MalformedURLException {

            HttpURLConnection connection = null;
            boolean success = false;

            try {
                int score = playerArg.getAvatarId();
                String simSerial = playerArg.getSimSerial();
                String data;
                URL url = new URL("https://www.game-server.example/controller_25.php?v=2.7.18&m=newPlayer");

                // The form body always has simSerial and avatarId. The OAuth fields are added only
                // when an application id is set, each followed by &, so in that case the body ends
                // with a trailing &.
                StringBuilder sb = new StringBuilder();
                sb.append("simSerial=");
                sb.append(URLEncoder.encode(simSerial));
                sb.append("&");
                sb.append("avatarId=");
                sb.append(score);
                if (playerArg.getOauthApplicationId() != null) { // populated field indicates OAuth data included
                    sb.append("&");
                    sb.append("oauth_applicationid=");
                    sb.append(URLEncoder.encode(playerArg.getOauthApplicationId()));
                    sb.append("&");
                    sb.append("oauth_userid=");
                    sb.append(URLEncoder.encode(playerArg.getOauthUserId()));
                    sb.append("&");
                    sb.append("oauth_token=");
                    sb.append(URLEncoder.encode(playerArg.getOauthToken()));
                    sb.append("&");

                    // datetime format for oauth_expires, oauth_lastrefresh
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Expiry and last refresh use the same yyyy-MM-dd HH:mm:ss form as the local
                    // stats tables.
                    sb.append("oauth_expires=");
                    sb.append(URLEncoder.encode(sdf.format(playerArg.getOauthExpires())));
                    sb.append("&");
                    sb.append("oauth_lastrefresh=");
                    sb.append(URLEncoder.encode(sdf.format(playerArg.getOauthLastRefresh())));
                    sb.append("&");
                }
                data = sb.toString();
                byte[] resultBytes = data.getBytes("UTF8");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // support compression if available
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.connect();

                //Send request
                OutputStream wr = connection.getOutputStream();
                wr.write(resultBytes);
                wr.flush();
                wr.close();

                //Get Response
              InputStream is;
                String contentEncoding;
                // Only a 200 response is read. Any other code returns false, and the caller
                // retries.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    contentEncoding = connection.getContentEncoding();
                    // gzip is unwrapped with GZIPInputStream. deflate uses an Inflater with nowrap
                    // set to true, which expects raw deflate data without a zlib header.
                    if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(connection.getInputStream());
                    } else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
                    is = new InflaterInputStream( connection.getInputStream(), new Inflater(true));
                    } else {
                        is = connection.getInputStream();
                    }

                    BufferedReader rd = new BufferedReader(new
                            InputStreamReader(is), 8192);
                    String line;
                    boolean done = false;
                    long playerId = 0;
                    String firstName = "", emailAddress = "";
                    int avatarId = 0;
                    boolean registered = false;
                    while (!done) {
                        if ((line = rd.readLine()) != null) {
                            // The first line containing Processed is parsed and ends the reading.
                            // Reaching the end without one leaves success false. For
                            // Processed|1234|P1|5|<email>|2, the id is 1234, the name P1 and the
                            // avatar 5, and registrationExists becomes true because regFlow is 2
                            // and the email is longer than 3 characters. With four parts or fewer,
                            // only the id is taken, and empty name and email, avatar 0 and false
                            // are stored.
                            if (line.contains("Processed")) {
                                HomeActivity.log("PlayerIdTask Processed:" + line);
                                // Unpack the key data fields
                                String[] parts = line.split("\\|"); // | must be escaped in a regex
                                playerId = Long.parseLong(parts[1]);
                                if (parts.length > 4) {
                                    firstName = parts[2];
                                    avatarId = Integer.parseInt(parts[3]);
                                    emailAddress = parts[4];
                                    // A missing or non-numeric sixth field leaves regFlow at 0, so
                                    // registrationExists is false.
                                    int regFlow = 0;
                                    try {
                                        regFlow = Integer.parseInt(parts[5]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    registered = (regFlow == 2 && emailAddress != null && emailAddress.length() > 3);
                                }

                                // store PlayerID in Shared Preferences
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("playerId", playerId);
                                editor.putString("name_preference", firstName);
                                editor.putInt("avatar_preference", avatarId);
                                editor.putString("email_preference", emailAddress);
                                editor.putBoolean("registrationExists", registered);
                                editor.commit();

                                rd.close();

                                success = true; // mark success to break out of loop
                                done = true;

                                HomeActivity.log("PlayerIdTask - New PlayerID; fetching achievements earned counts...");
                                // Achievement counts are synced for the new id. Points are then
                                // refreshed when the last refresh is at least 22 hours old, and
                                // the new time is stamped before the task starts.
                                new AchievementSyncTask(activity.getApplicationContext(), playerId) {
                                    @Override
                                    protected void onPostExecute(Long result) {
                                        super.onPostExecute(result);
                                        // test that last points refresh was at least 22 hours ago
                                        HomeActivity.log("**** UpdateAchievementsEarnedTask completed; Get latest points from server?");
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this.getBaseContext());
                                        long mostRecentRefresh = sp.getLong("last_points_update", 0);
                                        long diff = System.currentTimeMillis() - mostRecentRefresh;
                                        long twentyTwoHours = 1000L * 60 * 60 * 22; // hours * mins * secs * msecs
                                        if (diff >= twentyTwoHours) {
                                            HomeActivity.log("**** UpdatePlayerPointsTask needed with last:" + mostRecentRefresh + " diff:" + diff);
                                            final long runtime = System.currentTimeMillis();
                                            SharedPreferences sharedPref = sp;
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putLong("last_points_update", runtime);
                                            editor.apply();
                                            (new PlayerPointsTask((CribbageApp) context)).execute();
                                        }
                                    }
                                }.execute();

                            }
                        }
                        else { // done reading
                            done = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } // end connection null = OK
            }

            return success;
        }
    }

    /** Refreshes the player's points and resyncs the player id held by the activity. */
    private static class UpdatePlayerPointsTask extends PlayerPointsTask {

        /**
         * The weak reference lets the activity be collected while the task runs; every use checks
         * get() for null.
         */
        private WeakReference<HomeActivity> activityRef;

        public UpdatePlayerPointsTask(HomeActivity activity) {
            super((CribbageApp) activity.getApplicationContext());
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(float[] currentPoints) {
            super.onPostExecute(currentPoints);
            // If the app's id differs from the activity's after the refresh, the activity adopts
            // it and reloads registered. If that leaves id 0 with auto-login allowed, a new id is
            // requested.
            if (activityRef != null && activityRef.get() != null) {
                HomeActivity activity = activityRef.get();
                CribbageApp app = (CribbageApp) activity.getApplicationContext();
                if (activity.playerId != app.getMyPlayerID()) {
                    HomeActivity.log("UpdatePlayerPointsTask - Updating PlayerId due to mismatch");
                    activity.playerId = app.getMyPlayerID();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
                    activity.registered = sharedPref.getBoolean("registrationCompleted", false);
                    if (activity.playerId == 0 && activity.autoLogin) {
                        (activity).saveFacebookCredentials();
                    }
                }
            }
        }
    }

    /**
     * Runs after the stat upload. It starts a points refresh when the last one is at least 22
     * hours old, stamping the time first. Achievements that could not be removed after upload are
     * handed back to CribbageApp for another try.
     */
    private static class AchievementCheckTask extends AchievementUploadTask {

        private WeakReference<HomeActivity> activityRef;

        public AchievementCheckTask(HomeActivity activity) {
            super(activity);
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            HomeActivity.log("**** AchievementUploadTask completed; Get latest points from server?");
            try {
                // contextRef comes from AchievementUploadTask. If it was cleared, both the points
                // refresh and the retry are skipped.
                if (contextRef.get() != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                    long mostRecentRefresh = sp.getLong("last_points_update", 0);
                    long diff = System.currentTimeMillis() - mostRecentRefresh;
                    // 1000 × 60 × 60 × 22 = 79,200,000 ms, the same limit written as a literal
                    // elsewhere in this class.
                    long twentyTwoHours = 1000L * 60 * 60 * 22; // hours * mins * secs * msecs
                    if (diff >= twentyTwoHours) {
                        HomeActivity.log("**** UpdatePlayerPointsTask needed with last:" + mostRecentRefresh + " diff:" + diff);
                        final long runtime = System.currentTimeMillis();
                        SharedPreferences sharedPref = sp;
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong("last_points_update", runtime);
                        editor.apply();
                        if (activityRef != null && activityRef.get() != null) {
                            (new UpdatePlayerPointsTask(activityRef.get())).execute();
                        }
                    }
                }
                // A non-empty result lists achievements still present after the upload.
                if (result != null && result.size() > 0) {
                    HomeActivity.log("Failed to remove all uploaded achievements; will flag to try and remove them again.");
                    if (contextRef.get() != null) {
                        ((CribbageApp) contextRef.get().getApplicationContext()).retryRemoveAchievements(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First link of the upload chain started in onStart. When the stat upload finishes,
     * AchievementCheckTask runs, and that task may in turn start UpdatePlayerPointsTask.
     */
    private static class StatUploadResultTask extends StatUploadTask {

        private Stat stat = null;
        private WeakReference<HomeActivity> activityRef;

        StatUploadResultTask(HomeActivity activity, Stat s) {
            stat = s;
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            HomeActivity.log("** Stat upload task completed; checking achievements next...");
            try {
                if (activityRef.get() != null) {
                    (new AchievementCheckTask(activityRef.get())).execute();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
