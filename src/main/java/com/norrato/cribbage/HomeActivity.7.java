package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.util.UpdateAchievementsEarnedTask;
import java.net.SocketTimeoutException;
import java.util.Date;

// Holds the nested login, registration, password-reset and account-transfer tasks,
// plus the handling of server messages during login.
public class HomeActivity extends BaseActivity {
	public final static String EMPTY = "";

	protected boolean registered;
	protected long playerId;
	protected String email;
	protected String playerName;
	protected boolean fastMode;
	protected long defaultGamesPlayed = 0;
	protected double gold = 0;
	protected int avatarId = -1;
	protected Avatar avatar = null;

	private ImageView logoView;
	private ImageButton newGameButton;
	private ImageButton settingsButton;
	private ImageButton leaderboardButton;
	private ConnectionHandler connectionHandler;
	private boolean activityStarted = false;

	@Override
	public void startActivity(Intent intent) {
		// Set before launching, so the flag is already true when super runs.
		activityStarted = true;
		super.startActivity(intent);
	}

	private class PasswordResetTask extends ActivityTask {
		public PasswordResetTask(Activity activity) {
			super(activity);
		}
		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && !isFinishing()) {
				Log.d("CribbagePro_PassReset", "Password Reset completed.");
				showDialog(16);
			} else {
				Log.d("CribbagePro_PassReset", "Password Reset failed!");
				if (!isFinishing()) {
					Toast t = Toast.makeText(activity, "Password recovery failed, please try again later.",
							Toast.LENGTH_SHORT);
					t.show();

				}
			}
		}
	}

	private class TransferRegistrationTask extends PlayerTask {
		String username;
		boolean succeeded = false;
		public TransferRegistrationTask(Activity activity, String username) {
			super(activity);
			this.username = username;
		}
		@Override
		public void onPostExecute(Player result) {
			super.onPostExecute(result);
			// Reset so a null result, a non-positive id or a finishing activity always ends as a
			// failure.
			succeeded = false;
			log("MainTransferRegistrationTask onPostExecute player:" + result);
			if (result != null && result.getPlayerId() > 0 && !isFinishing()) {
				registered = true;
				succeeded = true;
				// Captured before overwriting, so the achievements sync runs only when the account
				// changed.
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
						new UpdateAchievementsEarnedTask(activity.getApplicationContext(), playerId) {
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
					// A failure while saving undoes the success flags, so the failure toast is
					// shown.
					registered = false;
					succeeded = false;
					e.printStackTrace();
				}
			}
			// Both must hold; registered alone may be left true from earlier.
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
			// Reset so an earlier success never hides this result.
			registered = false;
			if (result == 0 && !isFinishing()) {
				registered = true;
				playerName = userName;
				try {
					// Save User Login data
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean regCompleted = preferences.getBoolean("registrationCompleted", false);
					SharedPreferences.Editor editor = preferences.edit();
					// The stored id is replaced only for an existing registration with a positive
					// server id.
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
						new UpdateAchievementsEarnedTask(activity.getApplicationContext(), serverId) {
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

				// A failed registration logs out any Facebook session.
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
					// Code 1 and unknown codes keep the connection message; 2 is the username and
					// 3 the email.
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
			// Dropped so the finished task no longer holds the activity.
			activity = null;
		}
	}

	private class LoginTask extends AsyncTask<String, Integer, Long> implements LoginHandler {
		private Activity activity;
		private ProgressDialog progressDialog;
		private String userName;
		private String password;
		private boolean loginDone;
		/**
		 * Callbacks arrive off the UI thread. This Handler runs them on the looper of the thread
		 * that built the task. The what codes 2 to 5 must match the senders below.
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
						// Casts must follow the array order built in serverMessage; the longs
						// arrive boxed as Long and the double as Double.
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
		/**
		 * The inner catch lets the field still be cleared when dismiss throws.
		 */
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
		private void handleServerMessage(String version, String newMessage, long defaultGamesPlayed, Date lastFiveGames,
										 long diamonds, double gold) {
			loginInProgress = false;
			loginDone = true;
			log("Login processing setServerMessage...");
			// The version must have at least three dot-separated integer parts, e.g. "3.2.1" gives
			// 3, 2, 1. Anything shorter or non-numeric throws here. The dot is escaped because
			// split takes a regex.
			String[] versionVals = version.split("\\.");
			int major = Integer.parseInt(versionVals[0]);
			int minor = Integer.parseInt(versionVals[1]);
			int dot = Integer.parseInt(versionVals[2]);
			// Keep the latest values on the activity
			HomeActivity.this.defaultGamesPlayed = defaultGamesPlayed;
			HomeActivity.this.gold = gold;
			dismissProgress();
			// Login is acknowledged before the version check, whatever its outcome.
			if (connectionHandler != null) {
				connectionHandler.sendLoginAck();
				boolean compatible = checkVersionCompatible(major, minor, dot, diamonds);
				if (compatible && newMessage != null && newMessage.length() > 0) {
					// A "!!" prefix marks a forced exit: "!!Down for maintenance" shows "Down for
					// maintenance" and then disconnects.
					if (newMessage.startsWith("!!")) {
						// Forced exit: show the message and drop the connection
						showServerMessage(newMessage.substring(2), true);
						forceDisconnect();
					} else {
						// A normal message is shown instead of opening the games list.
						showServerMessage(newMessage, false);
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
			// Drops are forwarded only while a login call is pending after the first attempt.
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
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}
		@Override
		public void loginFailed(String msg) {
			// Ignored unless a login call is pending, so late failures after success or cancel do
			// nothing.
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
		@Override
		protected void onPreExecute() {
			firstAttempt = true;
			loginInProgress = false;
			// The dialog is created at most once per task.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this.activity, null, "Authorizing...");

				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back sets loginDone to end the retry loop. loginFailed("USER") is a
						// silent failure, and returning false keeps the default key handling.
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
			// Ends the retry loop as though login succeeded.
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
		public void setLoginFailed(String msg) {
			if (this.loginInProgress) {
				this.loginDone = true;
				this.loginInProgress = false;
				dismissProgress();

				try {
					connectionHandler.disconnect();
				} catch (Exception e) {
				}

				// null shows a short toast; "USER" marks a user cancel and shows nothing.
				if (msg == null || msg.equals("USER")) {
					if (msg == null) {
						Toast toast = Toast.makeText(this.activity.getApplicationContext(),
								"Failed to login, try again later.", Toast.LENGTH_SHORT);
						toast.show();
					}
					return;
				} else {
					// The server's "Login Refused" is replaced with a fuller explanation; other
					// texts are shown as received.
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
		@Override
		protected Long doInBackground(String... params) {
			boolean isFBLogin = "FBLogin".equals(params[0]);
			long startTime = System.currentTimeMillis();
			long elapsedTime = 0L;
			if (connectionHandler == null) {
				// Create the connection on first use
				log("LoginTask - Creating New Connection...");
				// Created on the background thread on first use, or after onPostExecute discarded
				// the old one.
				connectionHandler = new ConnectionHandler(2);
			}
			// Reset before registering this task as the handler, so a stale true cannot end the
			// loop before it starts.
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
				} catch (com.norrato.cribbage.AuthRejectedException e) {
					loginDone = true;
					failureCode = 3;
				} catch (com.norrato.cribbage.AuthDeniedException e) {
					loginDone = true;
					failureCode = 1;
				} catch (com.norrato.cribbage.AuthTokenException e) {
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
			// With no network, failureCode stays 0 and loginDone stays false. onPostExecute then
			// takes the "unavailable" path, not the alert.
			if (token == null || failureCode != 0)
				return 1L;
			// Only reached with a token in hand; switches the dialog text to "Processing
			// Login...".
			publishProgress(new Integer[] { 1 });
			String hash;
			System.gc(); // Request a Garbage Collect
			try {
				// Sleep for 250ms to allow time for GC
				Thread.sleep(250);
			} catch (InterruptedException ig) {}
			try {
				// Two-stage digest: SHA-1 of the UTF-8 password, joined with the server token,
				// then hashed again. The result therefore changes with every token.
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
			// From here on firstAttempt is false, so disconnected() forwards drops. The disconnect
			// at the start of this method happens while it is true and is ignored.
			this.loginInProgress = false;
			this.firstAttempt = false;
			int count = 0;
			// Each pass after the first sleeps 2.5s, so the 30000ms budget allows about a dozen
			// passes. The loop ends early once a callback or the back key sets loginDone, and the
			// credential reset at count 10 can fire only once before time runs out.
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
						// Cleared so the very next pass may call login() again with the reset
						// credentials.
						loginInProgress = false;
						// Set to 1 rather than 0 so the 2.5s sleep still happens between attempts.
						count = 1;
					}
					System.gc(); // Request a Garbage Collect
					try {
						// Wait 2.5 seconds before the next attempt
						Thread.sleep(2500);
					} catch (InterruptedException ig) {}
				}
				try {
					if (isNetworkConnected() && !this.loginInProgress && !this.loginDone &&
							!activity.isFinishing()) {
						// Set before calling login() so later passes skip it until a callback or
						// the catch below clears the flag. Only one login is ever in flight.
						this.loginInProgress = true;
						try {
							log("LoginTask - Attempting a login...");
							connectionHandler.login();
						} catch (Exception pe) {
							log("LoginTask - Login Failed!", pe);
							this.loginInProgress = false;
							// After an IllegalStateException the connection is dropped and given
							// 250ms before the next pass retries.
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
		@Override
		protected void onPostExecute(Long result) {
			// With failureCode 0 nothing is shown here, because the games list is opened from
			// handleServerMessage.
			if (loginDone && !HomeActivity.this.isFinishing()) {
				try {
					if (failureCode != 0) {
						dismissProgress();
						// Code 10 only comes from a Facebook login with a positive error code; it
						// asks to link the account instead of alerting.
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
								// Facebook is logged out only when a live token with a user id
								// exists.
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
										// Only the player id and email are filled in for the reset
										// request.
										Player player = new Player(playerId, null, null, null,
												email, null);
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
				// The connection is discarded so the next login builds a fresh one.
				try {
					connectionHandler.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				connectionHandler = null;
				dismissProgress();
				// No toast when the activity is finishing after a completed login.
				if (!this.loginDone) {
					Toast toast = Toast.makeText(this.activity.getApplicationContext(), "The server or your network is currently unavailable.", Toast.LENGTH_SHORT);
					toast.show();
				}
				this.activity = null;
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null)
				progressDialog.setMessage("Processing Login...");
		}
	}
}
