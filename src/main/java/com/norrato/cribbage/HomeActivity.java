package com.norrato.cribbage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.util.AccessTokenDialogTracker;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Home screen that controls the path into multiplayer: the network checks, registration and login
 * dialogs, version checks and the server connection.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Reports the result of a password reset request, showing dialog 16 on success and a toast on
	 * failure.
	 */
	private class PasswordResetTask extends ActivityTask {

		public PasswordResetTask(Activity activity) {
			super(activity);
		}

		@Override
		public void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The dialog is shown only while the activity is still alive. A failure toast is
			// likewise skipped once the activity is finishing.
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
	protected String packageName = "com.example.cribbage";
	protected boolean onlineVersion = false;
	protected boolean advertisingNoticeShown;
	protected boolean adsRemovalOffered;
	protected boolean accountCreated;
	protected boolean registered;
	protected long defaultGamesPlayed = 0;
	protected double gold = 0;
	protected String email;
	protected boolean eulaAccepted;
	protected boolean autoLogin = true;
	CallbackManager callbackManager = null;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private Difficulty difficulty;
	private OpponentType opponentType;
	protected boolean cardSoundEnabled;
	protected boolean fastMode;
	protected boolean autoCount;
	protected boolean countPending;
	protected boolean accountDeletedShown;
	protected double rating = 0;
	protected long playerId;
	protected String playerName;
	protected int avatarType;
	protected int avatarId = -1;
	protected Avatar avatar = null;
	protected String countryCode = null;
	protected String oauthUserId = null;
	private boolean ignoreMultiPlayerWarning;
	protected boolean networkWarningSeen;
	protected boolean networkRequired;
	protected int majorVersion;
	protected int minorVersion;
	protected int patchVersion;
	private boolean accountSetupInProgress = false;
	private boolean databaseChecked = false;
	private boolean activityStarted = false;
	private ImageView logoView;
	private ImageButton newGameButton;
	private ImageButton continueButton;
	private ImageButton loginButton;
	private ImageButton settingsButton;
	private ImageButton playButton;
	private ImageButton helpButton;
	private ImageButton leaderboardButton;
	private TextView copyText;
	private boolean serverIncompatible;

	AccessTokenDialogTracker dialogTracker;

	private ConnectionHandler connectionHandler;

	private void startMultiplayer() {
		// A playerId of 0 means no server account is known. The final else is reached only while
		// account setup is still running.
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

	private void showServerMessage(String message, boolean exitOnly) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Game Server Message");
		final SpannableString text = new SpannableString(message);
		// addLinks returns true only when it found at least one link, and only then is "Visit
		// Link" offered.
		boolean showNeutral = Linkify.addLinks(text, Linkify.ALL);
		alertDialog.setMessage(text);

		if (exitOnly) {
			// With exitOnly the OK button only closes the dialog and does not open the games list.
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
					// The server connection is dropped before the user leaves for the browser.
					forceDisconnect();
					trackPageView("/visitMessageLink");
					// Only the first link found in the message is opened.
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

		// The message view exists only once show() has run. Setting the movement method after that
		// makes links inside the text tappable.
		TextView msgText = (TextView) alert.findViewById(android.R.id.message);
		msgText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void forceDisconnect() {
		log("Forcing client disconnect...");
		if (connectionHandler != null) {
			// If disconnect throws, the later steps are skipped and both this field and the app
			// still hold the handler.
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

	private Dialog createEulaDialog(Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK and cancelling both record acceptance, so any way of closing the dialog
				// counts as accepting.
				Eula.accept(getSharedPreferences("eula", MODE_PRIVATE));
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					// Errors while recording acceptance on cancel are dropped so closing the
					// dialog never fails.
					Eula.accept(getSharedPreferences("eula", MODE_PRIVATE));
				}
				catch (Exception e) {
				}
			}
		});
		builder.setMessage(Eula.readEula(activity));
		return builder.create();
	}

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
				// Ticking the box sets the field so this session skips dialog 2, and it saves the
				// preference for later launches.
				if (warnBox.isChecked()) {
					ignoreMultiPlayerWarning = true;
					final SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putBoolean("ignoreMultiPlayerWarning_preference", true);
					editor.commit();
				}
				// Multiplayer starts whether or not the box was ticked.
				startMultiplayer();
			}
		});
		return alertDialog.create();
	}

	private Dialog createNetworkUnavailableDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Network Not Available");
		alertDialog.setMessage("You must have an active network/internet connection to play Multiplayer games.");
		alertDialog.setPositiveButton(android.R.string.ok, null);
		return alertDialog.create();
	}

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

	private Dialog createStoreErrorDialog(Context activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Store Error");
		alertDialog
				.setMessage("You do not appear to have a Store on this device, please contact Example Games, Inc. directly for purchase options.");
		alertDialog.setPositiveButton("OK", null);
		return alertDialog.create();
	}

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

	private Dialog createRegistrationDialog(Context context, final boolean existing) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Any current Facebook session is ended before the form is built, so the login button
		// below starts signed out.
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
		// A usable name (3 or more characters, not "Anonymous" in any case) is filled in and
		// locked only for a new registration. With an existing registration the name is always
		// typed in.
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
				// Rules run in this order and only the first failure is toasted. The button still
				// closes the dialog, so after any failure the form is gone and must be reopened.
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
					// The local TextView named email hides the field, so HomeActivity.this.email
					// is needed to pass the stored address alongside the one typed into the form.
					Player player = new Player(playerId,playername, password, emailAddress, HomeActivity.this.email, null);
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
		alertDialog.setNeutralButton("Already Registered", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The registration dialog is cancelled first so its tracker stops before login
				// dialog 7 opens.
				dialog.cancel();
				showDialog(7);
			}
		});

		final AlertDialog loginDialog = alertDialog.create();
		LoginButton fbLoginButton = (LoginButton) registrationView
				.findViewById(R.id.fb_login_button);
		// Facebook login asks only for the public profile and the email.
		fbLoginButton.setPermissions("public_profile", "email");
		fbLoginButton.registerCallback(callbackManager,
		new FacebookCallback<LoginResult>() {
			
			@Override
		    public void onSuccess(LoginResult loginResult) {
		    	AccessToken authToken = loginResult.getAccessToken();
		        if (authToken != null && authToken.getApplicationId() != null
		        		&& authToken.getUserId() != null) {
		        	log("FB loginButton onSuccess:" + authToken.toString());
					final SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", authToken.getApplicationId());
					editor.putString("OAUTH_USER_ID_PREFERENCE", authToken.getUserId());
					editor.commit();
					// Dismissing here also runs the dismiss listener, which stops the tracker
					// before the OAuth dialog opens.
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
		// Tracking starts as soon as the dialog exists. The Cancel button and the dismiss and
		// cancel listeners each clear it again.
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

	final void registerAccount(Player player, boolean login) {
		// The name and email go to the task separately from the Player. The login flag is the
		// existing-registration flag of the dialog.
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

	final void requestPasswordReset(Player player) {
		new PasswordResetTask(this).execute(player);
	}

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
				// A device whose brand and manufacturer are both "chromium" is sent to a web store
				// page instead of a market link.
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
		// && binds tighter than ||, so this reads: a higher major passes outright; otherwise the
		// major must match, the minor must be at least minVer, and the patch matters only when the
		// minor also matches. Against 3.2.4, client 3.2.1 fails, while 3.3.0 and 4.0.0 pass.
		boolean compatible = (majorVersion > majVer || (majorVersion == majVer && minorVersion >= minVer) && (majorVersion != majVer
				|| minorVersion != minVer || patchVersion >= pVer));
		// A failing check always drops the connection before its dialog is shown: dialog 13 for a
		// client too old, dialog 17 for a server reporting less than 2.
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

	private void checkMultiplayerPrerequisites() {
		// Network availability is checked first, then the stability warning, and only then does
		// multiplayer start.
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
}
