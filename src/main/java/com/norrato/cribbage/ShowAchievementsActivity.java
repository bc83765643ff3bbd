/*
 * Shows a player's achievement list, fetched from a remote server by a background task, in a list
 * view under a heading with today's date and the total count. onCreate sets the window flags and
 * the layout. onStart reads the PlayerInfo extra, runs init once, and then starts
 * AchievementSyncTask when the player id is positive. The task's doInBackground fills the shared
 * achievements field from a pipe-separated HTTP response, and onPostExecute calls
 * displayAchievements on the UI thread only if fetchOk is set. When the shown player's id matches
 * the id stored in preferences, the local achievement ids are sent with the request, and a sync
 * string from the response is written back to the local store.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementAdapter;
import com.norrato.cribbage.achievements.AchievementStore;
import com.norrato.cribbage.model.PlayerInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowAchievementsActivity extends BaseActivity {
    private TextView headingText, disclaimerText;
    /**
     * Stays null until an HTTP 200 response is read, and is reset to null on every start.
     * displayAchievements returns early while it is null.
     */
    private ArrayList<Achievement> achievements;
    private long playerId;
    private PlayerInfo playerInfo;
    /**
     * Set in onCreate and cleared after the first init, so the views are looked up once per
     * instance even though onStart runs on every restart.
     */
    private boolean pendingInit;
    /**
     * Read by the background task to decide whether local ids are sent and whether the server sync
     * is saved.
     */
    private boolean isOwnPlayer = false;
  
    /**
     * Needs init to have run and playerInfo to be non-null; it is only reached from onPostExecute
     * after a fetch for a positive player id.
     */
    private void displayAchievements() {
	if (achievements == null) {
	    return;
	}
	String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	int totAch = achievements.size();
	headingText.setText(playerInfo.getName() + " - Achievements\nas of " + dateStr + " total: " + totAch);
	disclaimerText.setVisibility(View.VISIBLE);
	ListView listView = (ListView) findViewById(android.R.id.list);
	listView.setAdapter(new AchievementAdapter(this, achievements, playerId));
	// Covers an HTTP 200 response with no valid lines: the adapter gets an empty list and the
	// disclaimer text is replaced.
	if (totAch <= 0) {
	    disclaimerText.setText("** NO ACHIEVEMENTS FOUND **");
	    Toast.makeText(this.getBaseContext(), "No achievements found.", Toast.LENGTH_LONG).show();	    
	}
    }
    
    private void loadAchievements() {
	// The task keeps this activity as its context; the list arrives later through onPostExecute.
	new AchievementSyncTask(this, playerId).execute("Load");		
    }

    private void init() {
	// set up title
	headingText = (TextView) findViewById(R.id.statsHeadingText);
	disclaimerText = (TextView) findViewById(R.id.disclaimer);
	headingText.setText("Loading...");
    }

    private void log(String msg) {
	Log.d("CribbagePro_ShowAchAct", msg);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	pendingInit=true;
	// turn off the window's title bar
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	boolean fscreen = prefs.getBoolean("enableFullScreen_preference", true);
	// Window features must be requested before setContentView, which runs last here.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	if (fscreen) {
	    // OR-ing a flag with itself gives the same flag, so this passes FLAG_FULLSCREEN as both
	    // the value and the mask.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
	} else {    
	    int apiVersion = android.os.Build.VERSION.SDK_INT;
	    // Dim-behind is applied only on API 28 and up, and only when full screen is off.
	    if (apiVersion >= 28) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    }  
	}
	setContentView(R.layout.showachievements);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
    }
  
    @Override
    public void onStart() {
	super.onStart();
	// get the logged-in player id from prefs
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
	// Defaults to 0 when no player id is stored.
	long loggedInPlayerId = prefs.getLong("playerId", 0);
	Intent intent = getIntent();
	Serializable data = intent.getSerializableExtra("playerInfo");
	// A missing or wrongly typed extra falls through to the -1 id, which skips the network load
	// below.
	if (data != null && data instanceof PlayerInfo) {
	    playerInfo = (PlayerInfo) data;
	    playerId = playerInfo.getPlayerId();
	} else {
	    playerInfo = null;
	    playerId = -1;
	}
	// The old list is dropped on each start; the new task fills it again.
	achievements = null;
	// Runs after the extras are read, but only on the first start of this instance.
	if (pendingInit) {
	    init();
	    pendingInit=false;
	}
	isOwnPlayer = (playerId == loggedInPlayerId);
	// track the page view
	CribbageApp application = (CribbageApp)getApplicationContext();
	application.trackPageView("/achievements");
	// load the data
	if (playerId > 0) {
	    loadAchievements();    
	} else {
	    disclaimerText.setText("** NO ACHIEVEMENTS FOUND **");
	    Toast.makeText(this.getBaseContext(), "No achievements found.", Toast.LENGTH_LONG).show();
	}
        // Any error from the application start hook, including OutOfMemoryError and VerifyError,
        // is logged and the flag is set false so the screen still opens.
        try {
	    application.onStart(this);
        } catch (OutOfMemoryError oome) {
	    oome.printStackTrace();
	    application.setKiipAvailable(false);
	    System.gc();
        } catch (VerifyError verr) {
	    verr.printStackTrace();
	    application.setKiipAvailable(false);
        }  catch (Exception e) {
	    e.printStackTrace();
	    application.setKiipAvailable(false);
        }
    }
  
    @Override
    public void onStop() {
        super.onStop();    
        // Errors from the application stop hook are only logged.
        try {
            CribbageApp application = (CribbageApp)getApplicationContext();
            application.onStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  
    /**
     * Runs the HTTP fetch off the UI thread and writes into the activity's achievements field.
     */
    private class AchievementSyncTask extends AsyncTask<String, Integer, Long> {
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Set true only by an HTTP 200 response or by the back key on the progress dialog.
	 */
	private boolean fetchOk;
	/**
	 * Shadows the activity's playerId with the value passed in when the task was made.
	 */
	private long playerId;
	
	public AchievementSyncTask(Context context, long playerId) {
	    this.context = context;
	    this.playerId = playerId;
	    fetchOk = false;
	}

	/** gets the local achievements from the local db */
	private String loadLocalAchievements() {
	    SQLiteDatabase db = null;
	    String retVal = "";
	    StringBuffer sb = new StringBuffer();
	    try {
		db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
		// Only rows with achievementId below 900 are read. For rows 3, 7 and 12 the result is
		// "3,7,12"; an empty table gives an empty string.
		Cursor cursor = db.query("achievements", new String[] {"achievementId"}, "achievementId" + "<900", null, null, null, null);
		if (cursor != null) {
		    cursor.moveToFirst();
		    // isFirst is false when the cursor is empty, so the loop is skipped.
		    if (cursor.isFirst()) {
			do {
			    sb.append(cursor.getString(0));
			    // The comma is added only between ids, never after the last one.
			    if (!cursor.isLast()) {
				sb.append(",");
			    }
			} while (cursor.moveToNext());	
		    }
		    try {
			cursor.close();
		    } catch (Exception e) {
			// ignore
		    }
		    cursor = null;
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		if (db != null) {
		    try {
			db.close();
			db = null;
		    } catch (Exception e) {
			// ignore
		    }
		}
	    }
	    retVal = sb.toString();
	    sb = null;
	    return retVal;
	}

	/** Saves a list of achievements from the server sync into the local db.
	 * @param serverAchString comma delim string of achievement ids and earned counts from the server, ex: 1~0,2~2
	 */
	private void saveServerAchievements(String serverAchString) {
	    log("processServerAchSync:" + serverAchString);
	    // "1~0,2~2" splits into "1~0" and "2~2"; blank tokens are skipped below.
	    String[] s = serverAchString.split("\\,");
	    for (int i = 0; i < s.length; i++) {
		String oneAch = s[i].trim();
		if (oneAch.length() > 0) {
		    log("Saving achievement from server sync:" + oneAch);
		    String[] arr = oneAch.split("\\~");
		    // save ach to local db
		    int achId = Integer.parseInt(arr[0]);
		    int achEarnedCount = Integer.parseInt(arr[1]);
		    // server counts are stored negated
		    achEarnedCount = achEarnedCount * -1;
		    Achievement ach = new Achievement(achId);
		    ach.setEarnedCount(achEarnedCount);
		    AchievementStore.saveAchievement(ach, context, false);
		}
	    }	
	}
	
	@Override
	protected void onPreExecute() {	    
	    // The dialog is created once per task and is dismissed in onPostExecute.
	    if (progressDialog == null) {
		progressDialog = ProgressDialog.show(context, null, "Loading...");
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
			    // Back sets fetchOk and finishes the activity; returning false lets the dialog's
			    // own key handling go on.
			    if (keyCode == KeyEvent.KEYCODE_BACK) {
				fetchOk = true;
				ShowAchievementsActivity.this.finish(); 
			    }
			    return false;
			}
		    });  
	    }
	}
	
	@Override
	protected Long doInBackground(String... condition) {
	    long timeSpent = 0;
	    HttpURLConnection conn = null;
	    // Used as a time budget in milliseconds: retries stop once 30000 ms have passed since
	    // startTime.
	    int retryCount = 30000;
	    String serverAchString = "";
	    int responseCode = -1;		
	    long startTime = System.currentTimeMillis();
	    int loopCount = 0;
	    // get local device achievements
	    String localAchievements = "-1";
	    if (isOwnPlayer) {
		localAchievements = loadLocalAchievements();
	    }
	    try {
		fetchOk = false;
		URL url = new URL("https://www.cardserver.example/controller_25.php?v=2.7.18&m=achList&playerId=" + playerId + "&e=" + localAchievements);
		// The loop repeats only while getResponseCode gives a negative value and time remains. Any
		// HTTP status, error codes included, ends it, and an exception from connect leaves through
		// the outer catch.
		while (responseCode < 0 && timeSpent < retryCount) {
		    Log.d("AchievementsAct_Http", "Fetching response:" + responseCode + " loopCounter:" + loopCount + " for URL:" + url);
		    // From the second pass on, the previous connection is closed and the loop pauses 500
		    // ms before reconnecting.
		    if (loopCount>0) {
			try {
			    conn.disconnect();
			} catch (Exception e) {
			    e.printStackTrace();
			}			
			System.gc();
			// sleep a bit
			try {
			    Log.d("AchievementsAct_Http", "Sleeping...");
			    Thread.sleep(500);
			} catch (InterruptedException e) {
			    // no big deal
			}
		    }
		    conn = null;
		    conn = (HttpURLConnection)url.openConnection();
		    conn.setDoInput(true);
		    conn.setUseCaches(false);
		    // Asks for a compressed body; the decoder is chosen below from the Content-Encoding
		    // header.
		    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		    conn.setRequestMethod("GET");			
		    conn.connect();
		    responseCode = conn.getResponseCode();
		    long stopTime = System.currentTimeMillis();
		    loopCount++;
		    timeSpent = (stopTime - startTime);
		}
		Log.d("AchievementsAct_Http", "Response code:" + responseCode);
		if (responseCode == HttpURLConnection.HTTP_OK) {
		    fetchOk = true;
		    // read response
		    Log.d("AchievementsAct_Http", "Processing http response now...");
		    achievements = new ArrayList<Achievement>();
		    String encoding = conn.getContentEncoding();
		    Log.d("AchievementsAct_Http", "encoding:" + encoding);
		    InputStream in;
		    // Inflater(true) reads raw deflate data without a zlib header.
		    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(conn.getInputStream());
		    } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
			in = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
		    } else {
			in = conn.getInputStream();
		    }
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
		    String line;
		    // Each line with at least six pipe fields adds one achievement, with its id from field
		    // 1 and its count from field 2. Field 5 is kept as the sync string if it is longer
		    // than one character, and later lines overwrite it. For example, "x|4|1|a|b|3~1,5~0"
		    // gives achievement 4 with count 1 and the sync string "3~1,5~0".
		    while ((line = reader.readLine()) != null) {
			if (line.contains("|")) {
			    String[] arr = line.split("\\|");
			    if (arr.length > 5) {
				Achievement ach = new Achievement(Integer.parseInt(arr[1]));
				ach.setEarnedCount(Integer.parseInt(arr[2]));
				achievements.add(ach);
				if (arr[5].length() > 1) {
				    serverAchString = arr[5];					
				}
			    } else {
				Log.d("AchievementsAct_Http", "Could NOT process http response, length invalid.");
			    }
			} else {
			    Log.d("AchievementsAct_Http", "Could NOT process http response, missing separator or invalid response.");
			}
		    }
		    reader.close();
		    reader = null;
		    in = null;
		} else {
		    Log.d("AchievementsAct_Http", "Could NOT process http response...");
		    fetchOk = false;
		}	    
	    } catch (Exception e2) {
		e2.printStackTrace();
	    } finally {
		// The connection is closed whether or not the request worked.
		try {
		    if (conn != null) {
			conn.disconnect();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		conn = null;
	    }	
	    // process server achievements sync if present
	    if (isOwnPlayer && serverAchString != null && serverAchString.length() > 1) {
		saveServerAchievements(serverAchString);
	    }
	    // The return value is fixed; the outcome is carried by fetchOk.
	    return 1L;
	}
    
	@Override
	protected void onPostExecute(Long result) {     
	    // Runs on the UI thread, so the dialog can be dismissed and the views updated here.
	    if (progressDialog != null) {
		try {
		    progressDialog.dismiss();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		progressDialog = null;
	    }
	    if (fetchOk) {
		// display the achievements
		displayAchievements();     	
	    } else {
		Toast.makeText(context, "The server is temporarily unavailable.", Toast.LENGTH_SHORT).show();
	    }
	}
    
    }

}
