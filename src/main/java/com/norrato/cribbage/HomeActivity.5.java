package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.util.AccessTokenDialogTracker;
import com.norrato.cribbage.util.RemoteSeedGenerator;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.CribbageConsentDialogController;
import com.mopub.common.privacy.PersonalInfoManager;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends BaseActivity {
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

	protected boolean onlineVersion = false;
	protected boolean eulaAccepted;
	protected boolean autoCount;
	protected boolean cardSoundEnabled;
	protected boolean adsRemovalOffered;
	protected boolean advertisingNoticeShown;
	protected boolean networkRequired;
	protected boolean networkWarningSeen;
	protected boolean accountCreated;
	protected boolean accountDeletedShown;
	protected boolean countPending;
	protected long defaultGamesPlayed = 0;
	protected long playerId;

	//FaceBook Login Callback
	CallbackManager callbackManager = null;
	AccessTokenDialogTracker dialogTracker;
	
	private ImageButton playButton;

	private ImageButton continueButton;

	private boolean ignoreMultiPlayerWarning;

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	private boolean startupComplete;

	private boolean databaseChecked = false;
	
	private ConnectionHandler connectionHandler;

	private OpponentType opponentType;

	private Difficulty difficulty;

	private boolean activityStarted = false;

	/**
	 * Returns false when there is no active network, as well as when one exists but is not
	 * connected.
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
		CribbageApp app = (CribbageApp) getApplicationContext();

		// We need this for grabbing the connection and passing along to the Games List activity 
		app.setConnection(this.connectionHandler);
		/* A non-negative count is replaced by the base games played */
		if (gamesPlayedToday >= 0) {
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

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle in) {
		super.onCreate(in);

		// The TaskDescription constructor taking a resource id needs API 28, hence the version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription("Cribbage Pro", R.mipmap.ic_launcher);
			setTaskDescription(tDesc);
        }

		databaseChecked = false;

		boolean isTablet = this.getResources().getBoolean(R.bool.use_small);

		log("HomeActivity onCreate ********* Loading Bundle is:"+(in == null ? 0 : in.size()));
		log("**** display_settings_name:"+this.getResources().getString(R.string.display_settings_name));
		log("**** USE_SMALL:"+isTablet);
		log("**** USE_XL:"+this.getResources().getBoolean(R.bool.use_xlarge));
		log("**** USE_LG:"+this.getResources().getBoolean(R.bool.use_large));

		// When the restored state carries FROM_GAME_ACTIVITY, databaseChecked becomes true. The
		// layout, Facebook callback, dialog tracker, launch bookkeeping, deep-link handling, the
		// resume checks and the destroy cleanup are then all skipped, so callbackManager and
		// dialogTracker stay null.
		if (in != null) {
			databaseChecked = in.containsKey("FROM_GAME_ACTIVITY");
		}

		CribbageApp app = ((CribbageApp) getApplicationContext());

		// Window features must be requested before setContentView, so this has to stay ahead of
		// the layout inflation below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Full screen is on by default. When R.bool.use_small is true it is forced regardless of
		// the preference.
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
				// On OutOfMemoryError the activity is finished after a toast asking the user to
				// restart.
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
			// The styles promotion is shown at most once, from the tenth use onward (use count
			// above 9). The flag is committed before the promotion is shown.
			if(!notifiedPromotion && !onlineVersion && !onlineVersion && app.getUseCount() > 9) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("HAS_NOTIFIED_STYLES_PREFERENCE", true);
				editor.commit();
				
				showStylesPromotion();
			}

			// Runs only on a fresh start, not when coming back from a game.
			app.appLaunched(HomeActivity.this, true);
		}

		startupComplete = true;

		// Evaluate whether we were launched from a special deeplink
		if (!databaseChecked) {
			try {
				FacebookSdk.sdkInitialize(getApplicationContext());

				// Check for intents launched via FB App Links URLs
				Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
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
										// Posting through the view moves handling onto the UI
										// thread whatever thread delivered this callback.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case EULA_DIALOG:
			// The EULA page view gets an "/Online" suffix for the online version.
			String eulaUrl = "/EULA" + (onlineVersion ? "/Online" : "");
			trackPageView(eulaUrl);
			dialog = createEulaDialog(this);
			break;
		case ONLINE_ACCOUNT_REQUIRED_DIALOG:
			dialog = createOnlineAccountRequiredDialog(this);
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
			dialog = createCancelOauthDialog(this);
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
		// Unknown ids yield null, which the framework treats as no dialog.
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		log("**** HomeActivity - onDestroy");

		super.onDestroy();

		// The tracker's current dialog is cleared before tracking stops. Failures here must not
		// stop the cleanup below.
		try {
			if (this.dialogTracker != null) {
				this.dialogTracker.setCurrentDialog(null);
				this.dialogTracker.stopTracking();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shared sound and bitmap resources are released only when this instance did the full
		// initialisation. Each cleanup has its own try so one failure does not skip the other.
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
		// Reset before super.onResume so every resume starts with activityStarted false.
		activityStarted = false;
		super.onResume();

		log("**** onResume");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// First safety check after launching due to flag on device - terminate app
		boolean accountDeleted = preferences.getBoolean("ACCOUNT_DELETED", false);
		// A deleted account blocks everything else in onResume. The dialog cannot be cancelled,
		// and its only button finishes the activity.
		if(accountDeleted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Account Deleted");
			builder.setMessage("Account information associated with this game has been removed, and the game must be uninstalled to complete the process.\n\nIf you wish to start over and play again, you can install it fresh from the app store at any time.");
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

			// The consent check applies only to the non-online version. Any SDK failure is logged
			// and the rest of onResume continues.
			if(!onlineVersion) {
				try {
					if(MoPub.isSdkInitialized()) {
						// GDPR Compliance
						PersonalInfoManager gdprManager = MoPub.getPersonalInformationManager();

						if (gdprManager != null && gdprManager.shouldShowConsentDialog()) {
							log("MoPub indicates Consent Required");

							String consentHtml = CribbageApp.loadAssetTextAsString(this, "consent.html");
							CribbageConsentDialogController dialogController = new CribbageConsentDialogController(this);
							dialogController.showConsentDialog(consentHtml);

							// Marking the intro as shown here skips the welcome branch on this
							// resume without writing GAME_OVERVIEW_SHOWN, so the welcome prompt
							// can still appear on a later resume once consent is handled.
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

			if (savedGameExists() != null) {
				continueButton.setEnabled(true);
				continueButton.setAlpha(255);
			} else {
				continueButton.setEnabled(false);
				continueButton.setAlpha(128);
			}

			if(!alreadyShownIntro) {
				// Mark Overview as shown
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("GAME_OVERVIEW_SHOWN", true);
				editor.apply();

				// The welcome prompt needs both modes unplayed and a use count of at most 2.
				// Because GAME_OVERVIEW_SHOWN is written first, a user who misses these conditions
				// on the first chance never sees it.
				if(app.hasNotPlayedSinglePlayer(getApplicationContext()) && app.hasNotPlayedMultiplayer()) {
					if(app.getUseCount() <= 2) {
						showWelcomeDialog();
					}
				}
			} else {
				// This call has side effects: it clears the one-shot launch flags and may start
				// the multiplayer checks. A true result suppresses the purchase-missing prompt so
				// two flows do not compete.
				boolean launchingMultiplayer = checkIfAutoLaunchMultiplayer();
				boolean alreadyShownPurchaseReinstall = preferences.getBoolean("GAME_PURCHASE_REINSTALL_SHOWN", false);
				boolean sideLoaded = app.isSideLoaded();

				log("alreadyShownPurchaseReinstall:"+alreadyShownPurchaseReinstall+
						" onlineVersion:"+onlineVersion+" sideLoaded:"+sideLoaded);
				
				// The purchase-missing prompt is shown once per sideloaded episode, and only to
				// the online version when no multiplayer launch is pending.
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
	
	private void showOauthRegistrationDialog(final AccessToken accessToken, final boolean registrationExists) {
		log("showOauthRegistrationDialog token:" + accessToken + " registrationExists:"+registrationExists);
		
		if(accessToken != null) {
			Bundle parameters = new Bundle();
			parameters.putString("fields", "email");
			final ProgressDialog dialog = ProgressDialog.show(HomeActivity.this, null, "Please wait...");
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET, 
					new FacebookProfileCallback(this, dialog, accessToken, registrationExists));
			final GraphRequestAsyncTask task = request.executeAsync();

			// Back cancels the pending Graph request. Returning false lets the dialog still handle
			// the key itself.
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


	private void showRegistrationDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean registrationExists = preferences.getBoolean("registrationExists", false);

		// The saved registrationExists preference decides between offering login or requiring
		// registration; it defaults to requiring registration.
		if(registrationExists) {
			showDialog(REGISTRATION_OR_LOGIN_DIALOG);
		} else {
			showDialog(REGISTRATION_REQUIRED_DIALOG);
		}
	}

	private void showOnlineAccountRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Online Account Required");
		builder.setMessage("You must have a Cribbage Pro account to access this function.\n\nSelect 'Multiplayer' on the main screen to register.");
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	private static void log(String s) {
		Log.d("CribbagePro_Home", s);
	}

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
		intent.putExtra("multiPlayer", Boolean.valueOf(multiPlayerTapeNotSelected));
		startActivity(intent);
	}

	/**
	 * A tape game leads to the local account dialog; otherwise the online account creation dialog
	 * is shown.
	 */
	private void showMultiplayerDialog(boolean tapeGameSelected) {
		if(tapeGameSelected) {
			showDialog(CREATE_ACCOUNT_DIALOG);
		} else {
			showDialog(ONLINE_CREATE_ACCOUNT_DIALOG);
		}
	}

	public boolean checkIfAutoLaunchMultiplayer() {
		SharedPreferences p  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean launchMP = p.getBoolean("_AutoLaunchMultiplayer", false);
		boolean fromNotification = p.getBoolean("_Notification_AutoLaunchMultiplayer", false);

		log("checkIfAutoLaunchMultiplayer autoLaunchMultiplayer:"+launchMP+" notificationAutoLaunchMultiplayer:"+fromNotification);
		// The explicit launch flag wins over the notification flag. Each flag is cleared with
		// commit before acting, so it fires only once even if this activity resumes again.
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
					// Cancel only dismisses; unlike OK it does not continue to the multiplayer
					// checks.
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
	 * Shows the success or failure dialog for ad removal.
	 */
	protected void displayPurchaseMessage(final boolean purchased) {
		if (purchased) {
			showDialog(REMOVE_ADS_DIALOG);
		} else {
			showDialog(REMOVE_ADS_FAILED_DIALOG);
		}
	}
}
