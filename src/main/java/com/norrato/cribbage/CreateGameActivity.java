/*
 * Collects the settings for a new game or contest, checks them, and hands them back to the caller
 * as extras on the launching intent. onCreate sets the window and layout. onStart then loads the
 * last saved settings from default shared preferences, and the contest and invite flags from the
 * intent. onResume fills the views from those fields and attaches listeners. The create button
 * copies the views back into the fields and preferences, turns spinner positions into seconds and
 * game counts, and then shows a message, returns RESULT_CANCELED, or returns RESULT_OK with the
 * settings.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CreateGameActivity extends Activity {
	
	private Spinner timeLimitSpinner;
	private Spinner bestOfSpinner;
	private EditText gameNameText;
	private CheckBox gameCountCheck;
	private CheckBox gameMugCheck;
	private CheckBox gameChatCheck;
	private CheckBox gamePointsCheck;
	private View goldLayout;
	private View pointsLayout;
	private EditText goldValue;
	private EditText playerLevelMinValue;
	private View passwordLayout;
	private View passwordNoteView;
	private String gameName;
	/**
	 * timeLimit and bestOf hold spinner positions, not values: in the create handler, positions 0,
	 * 1 and 2 become 15, 30 and 60 seconds, or 1, 3 and 5 games, and any other position keeps 99
	 * seconds and 7 games.
	 */
	private int timeLimit;
	private int bestOf;
	private boolean gameCount;
	private boolean gameMug;
	private boolean gameChat;
	private boolean gamePoints;
	private int playerLevelMin;
	/**
	 * This field and the three below are set from the intent in onStart, which runs before
	 * onResume, so setupViews sees them.
	 */
	private boolean isContest = false;
	private long agreementTime = 0;
	private long invitedFriendPlayerId = 0;
	private String invitedFriendName = null;

	/**
	 * Runs on every onResume, so any edits that were not submitted are replaced by the stored
	 * field values when the activity comes back; the listeners are attached again each time.
	 */
	private void setupViews() {
		TextView title = (TextView) findViewById(R.id.createGameTitle);
		timeLimitSpinner = (Spinner) findViewById(R.id.timeLimitSpinner);
		bestOfSpinner = (Spinner) findViewById(R.id.bestOfSpinner);
		gameNameText = (EditText) findViewById(R.id.gameNameText);
		gameCountCheck = (CheckBox) findViewById(R.id.gameChkCount);
		gameMugCheck = (CheckBox) findViewById(R.id.gameChkMug);
		gameChatCheck = (CheckBox) findViewById(R.id.gameChkChat);
		gamePointsCheck = (CheckBox) findViewById(R.id.gameChkPoints);
		goldLayout = findViewById(R.id.goldLayout);
		pointsLayout = findViewById(R.id.pointsLayout);
		goldValue = (EditText) findViewById(R.id.goldValue);
		playerLevelMinValue = (EditText) findViewById(R.id.playerLevelMinValue);
		View playerLevelMinLayout = findViewById(R.id.playerLevelMinLayout);
		passwordLayout = findViewById(R.id.passwordLayout);
		passwordNoteView = findViewById(R.id.passwordNoteTextView);
		
		// Contests ask for a gold value and hide the points row; normal games do the reverse.
		if (isContest) {
			goldLayout.setVisibility(View.VISIBLE);
			pointsLayout.setVisibility(View.GONE);
		}
		else {
			goldLayout.setVisibility(View.GONE);
			pointsLayout.setVisibility(View.VISIBLE);
		}
		
		// A friend invite has an id above 0 or a name; it hides the password and the level
		// minimum and shows the minimum as 0.
		if (invitedFriendPlayerId > 0 || invitedFriendName != null) {
			passwordLayout.setVisibility(View.GONE);
			passwordNoteView.setVisibility(View.GONE);
			playerLevelMinValue.setText("0");
			playerLevelMinLayout.setVisibility(View.GONE);
		}
		else {
			passwordLayout.setVisibility(View.VISIBLE);
			passwordNoteView.setVisibility(View.VISIBLE);
			playerLevelMinValue.setText(Integer.toString(playerLevelMin));
			playerLevelMinLayout.setVisibility(View.VISIBLE);
		}
		
		gameNameText.setText(gameName);
		// Passing false selects without animation and restores the saved positions.
		timeLimitSpinner.setSelection(timeLimit, false);
		bestOfSpinner.setSelection(bestOf, false);
		gameCountCheck.setChecked(gameCount);
		gameChatCheck.setChecked(gameChat);
		gamePointsCheck.setChecked(gamePoints);
		// For contests the box is always shown checked, but gamePoints and its stored preference
		// are left unchanged.
		if (isContest) {
			gamePointsCheck.setChecked(true);
		}
		gameMugCheck.setChecked(gameMug);
		// Mug is only usable while count is checked; unchecking count below also unchecks mug.
		gameMugCheck.setEnabled(gameCount);
        gameCountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(
        			CompoundButton buttonView, boolean isChecked) {
        	    // Respond to the user interaction
        	    gameMugCheck.setEnabled(isChecked);
        	    if (!isChecked) {
        	    	gameMugCheck.setChecked(isChecked);
        	    }
        	}
        });
        
        title.setText("Cribbage Pro " + (isContest ? "Contest" : "Game") + " Setup");
        if (isContest) {
        	// A contest that was saved at position 3 or later is moved to position 1, which is 30
        	// seconds, and that becomes the value the listener reverts to.
        	if (timeLimit >= 3) {
				timeLimitSpinner.setSelection(1, false);
				timeLimit = 1;
        	}
        	timeLimitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        		public void onItemSelected(AdapterView<?> parent, View view,
        				int pos, long id) {
        			// A contest pick at position 3 or later is rejected and the spinner jumps back
        			// to timeLimit; valid picks do not update timeLimit, so the jump goes to the
        			// value from setup, not to the previous pick.
        			if (isContest && pos >= 3) {
        				Toast.makeText(getApplicationContext(), "Contests must have a turn limit set." , Toast.LENGTH_LONG).show();
        				timeLimitSpinner.setSelection(timeLimit, true);
        			}
        		}
        		public void onNothingSelected(AdapterView<?> parent) {
        		}
        	});
        }
        Button createButton = (Button) findViewById(R.id.createGameButton);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	CribbageApp ca = (CribbageApp)getApplicationContext();
            	
            	EditText gamePasswordText = (EditText) findViewById(R.id.gamePasswordText);
            	
    	        String name = gameNameText.getText().toString();
    	        int timeLimitIndex = timeLimitSpinner.getSelectedItemPosition();
    	        int bestOfIndex = bestOfSpinner.getSelectedItemPosition();
    	        String password = gamePasswordText.getText().toString();
    	        boolean gameCountChk = gameCountCheck.isChecked();
    	        boolean gameMugChk = gameMugCheck.isChecked();
    	        boolean gameChatChk = gameChatCheck.isChecked();
    	        boolean gamePointsChk = gamePointsCheck.isChecked();
    	        String playerLevelMinString = playerLevelMinValue.getText().toString();
    	    	int playerLevelMinVal = 0;
    	    	// Only one to three characters are parsed; empty, longer or non-numeric text
    	    	// leaves 0, so "1000" gives 0 and "12" gives 12.
    	    	if (playerLevelMinString.length() >= 1 && playerLevelMinString.length() <= 3) {
    	            try {
    	            	playerLevelMinVal = Integer.parseInt(playerLevelMinString);
    	            }
    	            catch (Exception e) {
    	            	// do nothing
    	            }
    	    	}
    	        
    	        // The choices are stored in the fields and preferences before any check below, so
    	        // they are kept even when creation is then rejected.
    	        gameName = name;
    	        timeLimit = timeLimitIndex;
    	        bestOf = bestOfIndex;
    	        gameCount = gameCountChk;
    	        gameMug = gameMugChk;
    	        gameChat = gameChatChk;
    	        // For friend invites the level box was forced to "0", so the saved minimum is not
    	        // overwritten.
    	        if (invitedFriendPlayerId <= 0 && invitedFriendName == null) {
    	        	playerLevelMin = playerLevelMinVal;
    	        }
    	        // For contests the points box was forced on, so its state is not stored.
    	        if (!isContest) {
    	        	gamePoints = gamePointsChk;
    	        }

    	        
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        		SharedPreferences.Editor editor = prefs.edit();
    	        editor.putInt("timelimit_preference", timeLimit);
    	        editor.putInt("best_of_preference", bestOf);
    	        editor.putString("gamename_preference", gameName);
    	        editor.putBoolean("gamecount_preference", gameCount);
    	        editor.putBoolean("gamemug_preference", gameMug);
    	        editor.putBoolean("gamechat_preference", gameChat);
    	        if (invitedFriendPlayerId <= 0 && invitedFriendName == null) {
    	        	editor.putInt("playerlevel_min_preference", playerLevelMin);
    	        }
    	        if (!isContest) {
    	        	editor.putBoolean("gamepoints_preference", gamePoints);
    	        }
    	        editor.commit();
    	        
    	    	
    	    	// Non-contests parse "0" and send a gold value of 0.
    	    	String goldVal = "0";
    	    	
    	    	if (isContest) {
    	    		goldVal = goldValue.getText().toString();
    	    	}
    	    	int goldValInt = 0;
    	    	// Contest gold text must have one or two characters, or the value becomes -1 and
    	    	// fails the 1 to 25 check; "100" gives -1, and "ab" stays 0, which also fails.
    	    	if (!isContest || (goldVal.length() >= 1 && goldVal.length() <= 2)) {
    	            try {
    	            	goldValInt = Integer.parseInt(goldVal);
    	            }
    	            catch (Exception e) {
    	            	// do nothing
    	            }
    	    	}
    	    	else {
    	    		goldValInt = -1;
    	    	}
            	
            	long manGamesPlayed = ca.getManGamesPlayed();
            	// These defaults apply to spinner positions past 2, or to -1 when nothing is
            	// selected.
            	int timeLimitSeconds = 99;
            	int bestOfGames = 7;
            	double gold = ca.getGold();
            	
            	if (timeLimitIndex == 0) {
            		timeLimitSeconds = 15;
            	}
            	else if (timeLimitIndex == 1) {
            		timeLimitSeconds = 30;
            	}
            	else if (timeLimitIndex == 2) {
            		timeLimitSeconds = 60;
            	}

            	if (bestOfIndex == 0) {
            		bestOfGames = 1;
            	}
            	else if (bestOfIndex == 1) {
            		bestOfGames = 3;
            	}
            	else if (bestOfIndex == 2) {
            		bestOfGames = 5;
            	}

            	// The checks run in order and only the first one that fails is reported; for a
            	// contest at 60 seconds the contest message appears, not the points message.
            	if (isContest && gameCountChk && manGamesPlayed < 3) {
            		BaseActivity.displayMinGamesContest(true, CreateGameActivity.this);
            	}
            	else if (isContest && timeLimitSeconds >= 60) {
            		Toast.makeText(getApplicationContext(), "Contests must have a turn limit of 30 sec. or less." , Toast.LENGTH_LONG).show();
            	}
            	else if (gamePointsChk && timeLimitSeconds >= 60) {
            		Toast.makeText(getApplicationContext(), "Games rated for points must have a turn limit of 30 sec. or less." , Toast.LENGTH_LONG).show();
            	}
            	else if (name.length() < 2) {
            		Toast.makeText(getApplicationContext(), (isContest ? "Contest" : "Game") + " name must be at least 2 characters." , Toast.LENGTH_LONG).show();
            	}
            	else if (isContest && (goldValInt < 1 || goldValInt > 25)) {
            		Toast.makeText(getApplicationContext(), "Cribbage Gold Value must be between 1 and 25 for a contest." , Toast.LENGTH_LONG).show();
            	}
            	else if (isContest && goldValInt > gold) {
            	    Intent intent = getIntent();
            	    intent.putExtra("displayGoldLimit", true);
            	    setResult(RESULT_CANCELED, intent);
            	    finish();
            	}
            	else {
    	    	    // The launching intent is reused as the result. playerLevelMinVal is sent as
    	    	    // parsed, which is 0 for friend invites because the box was set to "0".
    	    	    Intent intent = getIntent();
    	    	    intent.putExtra("displayGoldLimit", false);
    	    	    intent.putExtra("isContest", isContest);
    	    	    intent.putExtra("limitSeconds", timeLimitSeconds);
    	    	    intent.putExtra("name", name);
    	    	    intent.putExtra("password", password);
    	    	    intent.putExtra("gameCount", gameCountChk);
    	    	    intent.putExtra("gameMug", gameMugChk);
    	    	    intent.putExtra("bestOfGames", bestOfGames);
    	    	    intent.putExtra("goldValue", goldValInt);
    	    	    intent.putExtra("gameChat", gameChatChk);
    	    	    intent.putExtra("gamePoints", gamePointsChk);
    	    	    intent.putExtra("agreementTime", agreementTime);
    	    	    intent.putExtra("invitedFriendPlayerId", invitedFriendPlayerId);
    	    	    intent.putExtra("playerLevelMin", playerLevelMinVal);
    	    	    setResult(RESULT_OK, intent);
    	    	    finish();
            	}
            	
            }
        });
        
        Button cancelCreate = (Button) findViewById(R.id.cancelCreateGameButton);
        cancelCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	    // A cancel is marked with displayGoldLimit false, so the caller can tell it apart
        	    // from the gold-limit cancel.
        	    Intent intent = getIntent();
        	    intent.putExtra("displayGoldLimit", false);
        	    setResult(RESULT_CANCELED, intent);
        	    finish();
            }
        });
        
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	// Always call the superclass first

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean enableFullScreen = prefs.getBoolean("enableFullScreen_preference", true);
        
        // The window feature has to be requested before setContentView below, or the request
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (enableFullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT >= 28) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        			WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
  
        setContentView(R.layout.activity_create_game);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        setupViews();
    }

	@Override
	public void onStart() {
	    super.onStart();

	    
	    CribbageApp ca = (CribbageApp)getApplicationContext();
	    
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String playerName = prefs.getString("name_preference", "Anonymous");
		gameName = prefs.getString("gamename_preference", null);
		timeLimit = prefs.getInt("timelimit_preference", 1);
		bestOf = prefs.getInt("best_of_preference", 0);
		gameCount = prefs.getBoolean("gamecount_preference", false);
		gameMug = prefs.getBoolean("gamemug_preference", false);
		gameChat = prefs.getBoolean("gamechat_preference", true);
		gamePoints = prefs.getBoolean("gamepoints_preference", true);
		playerLevelMin = prefs.getInt("playerlevel_min_preference", 0);
		
		// With no saved game name, one is built from the player name: "James" gives "James' Game"
		// and "Anna" gives "Anna's Game". A name of two characters or fewer shows a message and
		// finishes with RESULT_CANCELED.
		if (gameName == null) {
			if (playerName.length() > 2) {
				gameName = playerName + (playerName.toLowerCase().charAt(playerName.length() - 1) == 's' ? "'" : "'s") + " Game";
			}
			else {
				Toast.makeText(getApplicationContext(), "Account Setup Incomplete. Exit and try again later." , Toast.LENGTH_LONG).show();
        	    Intent intent = getIntent();
        	    intent.putExtra("displayGoldLimit", false);
        	    setResult(RESULT_CANCELED, intent);
        	    finish();
			}
			
    		// The defaults are written back so that later visits read them as saved values.
    		SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("timelimit_preference", timeLimit);
	        editor.putInt("best_of_preference", bestOf);
	        editor.putString("gamename_preference", gameName);
	        editor.putBoolean("gamecount_preference", gameCount);
	        editor.putBoolean("gamemug_preference", gameMug);
	        editor.putBoolean("gamechat_preference", gameChat);
	        editor.putBoolean("gamepoints_preference", gamePoints);
	        editor.putInt("playerlevel_min_preference", playerLevelMin);
	        editor.commit();

		}
	    
		Intent i = getIntent();
		// Without an isContest extra the activity finishes, and the contest and invite fields keep
		// their defaults.
		if (i != null && i.hasExtra("isContest")) {
			isContest = i.getBooleanExtra("isContest", false);
			agreementTime = i.getLongExtra("agreementTime", 0L);
			invitedFriendPlayerId = i.getLongExtra("invitedFriendPlayerId", 0L);
			invitedFriendName = i.getStringExtra("invitedFriendName");

		}
		else {
			finish();
		}
	    
        // Tracking failures are ignored and never stop the screen.
        try {
	    	// Track the page view
        	if (isContest) ca.trackPageView("/createContest");
        	else ca.trackPageView("/createGame");
	    } catch (Exception e) {
	    }

		// OutOfMemoryError and VerifyError are Errors, not Exceptions, so they are caught on their
		// own. Any failure here calls setKiipAvailable(false), and after running out of memory a
		// garbage collection is requested.
		try {
		    ca.onStart(this);
        } catch (OutOfMemoryError e) {
			e.printStackTrace();
			ca.setKiipAvailable(false);
			System.gc();
        } catch (VerifyError ve) {
        	ve.printStackTrace();
        	ca.setKiipAvailable(false);
        } catch (Exception kiipException) {
        	kiipException.printStackTrace();
        	ca.setKiipAvailable(false);
        }
	}

	@Override
	public void onStop() {
	    super.onStop();
	    
	    // Exceptions from the app's onStop are only printed, so stopping the activity goes on.
	    try {
	    	((CribbageApp)getApplicationContext()).onStop(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
}
