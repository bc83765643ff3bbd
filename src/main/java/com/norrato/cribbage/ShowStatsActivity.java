/*
 * Shows a player's cribbage statistics as a list: one row per opponent type, plus a combined row
 * at the top. The activity's behaviour depends on what the launching intent carries. Local stats
 * passed in the intent are shown directly. Otherwise LoadStatsTask downloads pipe-delimited stat
 * lines on a background thread and hands the parsed maps to populateStats. populateStats adds the
 * combined row and binds everything with a SimpleAdapter. onStart also picks the avatar source
 * from shared preferences, and loadAvatar can fetch a server image and write it to the same file
 * that a later onStart reads back.
 */
package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.ImageCacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowStatsActivity extends BaseActivity {
	private RelativeLayout statsLayout;
	private TextView statsHeading;
	private Button achievementsButton;
	/**
	 * One map per list row, keyed by the stat names in populateStats; it is replaced by
	 * LoadStatsTask results and gains a combined row at index 0 each time populateStats runs.
	 */
	private ArrayList<Map<String,Object>> statsList;
	private Long playerId;
	/**
	 * True when stats come from the network (own or another player's), false when a local list
	 * came in the intent; this chooses the heading and whether the last two rows are dropped.
	 */
	private boolean fromServer = false;
	private PlayerInfo playerInfo;
	private AvatarImage avatarView;
	protected Avatar customAvatar = null;
	/**
	 * Set in onCreate so that init runs only on the first onStart, not on every restart of the
	 * activity.
	 */
	private boolean needsInit;
	private ImageLoader imageLoader;
	
	// Loads the player's statistics from the server
	private class LoadStatsTask extends AsyncTask<String, Integer, Long> {
		private ProgressDialog dialog;
		private Context context;
		/**
		 * Written on the background thread and read in onPostExecute to choose between showing the
		 * list and showing the error toast.
		 */
		private boolean succeeded;
		private long playerId;
		/**
		 * Stays null until an HTTP 200 response is being parsed, and is reset to null whenever no
		 * valid row was parsed.
		 */
		private ArrayList<Map<String,Object>> loadedList;
		
		public LoadStatsTask(Context ctx, long playerId) {
			this.context = ctx;
			this.playerId = playerId;
			succeeded = false;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created only once per task. Returning false from the key listener
			// leaves the back key unconsumed, while finish() closes the whole activity.
			if (dialog == null) {
				dialog = ProgressDialog.show(context, null, "Loading...");
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							succeeded = true;
							ShowStatsActivity.this.finish();
						}
						return false;
					}
				});
			}
		}

		@Override
		protected Long doInBackground(String... vals) {
			long startTime = System.currentTimeMillis();
			boolean fromCache = false;
			HttpURLConnection conn = null;
			InputStream in = null;
			BufferedReader reader = null;
			int rc = -1;
			long loadTime = 0;
			int loopCounter = 0;
			// Attempts keep repeating until a response code is read or 30000 ms have passed since
			// startTime.
			long timeoutMS = 30000;
			
			succeeded = false;
			try {
				// Try to install cache
				HttpResponseCache cache = HttpResponseCache.getInstalled();
				// If no response cache exists yet, a 10 MiB HttpResponseCache is installed under
				// the app cache directory's "http" folder; a failed install is only logged and the
				// request still proceeds without a cache.
				if(cache != null) {
					Log.d("ShowStats_HttpConn","HttpResponseCache getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount());
				} else {
				    Log.d("ShowStats_HttpConn","Default ResponseCache is currently:"+ResponseCache.getDefault()+" - Setting HttpResponseCache...");
				    File httpCacheDir = new File(ShowStatsActivity.this.getCacheDir(), "http");
				    long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
				    try {
				    	HttpResponseCache.install(httpCacheDir, httpCacheSize);
				    	Log.d("ShowStats_HttpConn","HttpResponseCache installation completed with httpCacheSize: "+httpCacheSize);
				    } catch (Exception installException) {
				    	Log.d("ShowStats_HttpConn","HttpResponseCache installation failed:"+installException);
				    }
				    
				    cache = HttpResponseCache.getInstalled();
				    if(cache != null){
				    	Log.d("ShowStats_HttpConn","HttpResponseCache SET getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount());
				    }
				}
				
			    URL url = new URL("https://www.cardgame.example/controller_25.php?v=2.7.18&m=playerStats&playerId="+playerId);
				// rc starts at -1, and getResponseCode also returns -1 when the reply is not valid
				// HTTP, so only such replies or the first pass loop again.
				while(rc < 0 && loadTime < timeoutMS) {
					Log.d("ShowStats_HttpConn","Fetching response:"+rc+" loopCounter:"+loopCounter);
					// From the second attempt on, the previous connection is dropped and the
					// thread waits 500 ms before reconnecting.
					if(loopCounter > 0) {
						try {
							if(conn != null) conn.disconnect();
							conn = null;
						} catch (Exception releaseException) {
							releaseException.printStackTrace();
						}
						System.gc();
						try {
							Log.d("ShowStats_HttpConn","Sleeping...");
						    Thread.sleep(500);
						} catch(InterruptedException ie) {
						    //ignore
						}
					}
					
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(true);
					// Asks caches to accept responses up to 10 seconds old, so a quick reopen can
					// be served without a network round trip.
					conn.addRequestProperty("Cache-Control", "max-age=" + 10);
					conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
					conn.setRequestMethod("GET");
					conn.connect();
					rc = conn.getResponseCode();
					// a response served from cache counts as OK
					if(rc != 200) {
						// A non-200 status is accepted as 200 when the response carries a
						// UrlCacheResponse header.
						if(conn.getHeaderFields().get("UrlCacheResponse") != null) {
							rc = 200;
						}
					}
					
					// Only used for the log line below; fromCache does not affect parsing.
					fromCache = CribbageApp.parseResponseSourceHeader(conn.getHeaderField("X-Android-Response-Source"));
					Log.d("ShowStats_HttpConn","Response code:"+conn.getResponseCode()+" fromCache:"+fromCache+" headers:"+conn.getHeaderFields());
					
					loopCounter++;
					loadTime = System.currentTimeMillis() - startTime;
				}
					
				Log.d("ShowStats_HttpConn","Response code:"+rc);
				if (rc == HttpURLConnection.HTTP_OK) {
					
					loadedList = new ArrayList<Map<String,Object>>();
					
					Log.d("ShowStats_HttpConn","Processing response...");
					
					// The body is wrapped to match the Content-Encoding: gzip gets a
					// GZIPInputStream, and deflate gets a raw (nowrap) Inflater stream.
					String contentEncoding = conn.getContentEncoding();
					if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(conn.getInputStream());
					} else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
						in = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
					} else {
						in = conn.getInputStream();
					}
					// Each line of the body is one record of key:value pairs separated by "|".
					reader = new BufferedReader(new InputStreamReader(in), 8*1024 /* 8K buffer */);

					String rawData;
					for (; (rawData = reader.readLine()) != null;) {
						HashMap<String,Object> statsMap = new HashMap<String,Object>();
						// Lines without a pipe, or with 12 or fewer fields, are skipped without
						// error; at least 13 fields are needed for a row to count.
						if(rawData.contains("|")) {
							String keyValArray[] = rawData.split("\\|");
							if(keyValArray.length > 12) {
								for (int i = 0; i < keyValArray.length; i++) {
									String keyValPair[] = keyValArray[i].split("\\:");
									// Every value except "dt" is parsed as an int, so a
									// non-numeric value or a field missing its colon throws, which
									// discards the whole load through the catch below.
									if(keyValPair[0].equals("dt")) // NOTE: VALUE is String
										statsMap.put(keyValPair[0], keyValPair[1]);
									else 
										statsMap.put(keyValPair[0], Integer.parseInt(keyValPair[1]));
								}
								// The record must contain opponentType, wins and losses, or the
								// unboxing here throws. For example, wins 7 and losses 3 give
								// round(7/10*100) = 70.
								int oppType = (Integer)statsMap.get("opponentType");
								float wins = ((Integer)statsMap.get("wins")).intValue();
								float losses = ((Integer)statsMap.get("losses")).intValue();
								Integer percent = 0;
								if(wins > 0 || losses > 0) {
									percent = Math.round(wins/(wins+losses) * 100);
								}
								statsMap.put("percent", percent);
								// Opponent type 0, 1 and 2 map to the difficulty names, 3 to
								// classic multiplayer, and every other value to competitive
								// multiplayer.
								statsMap.put("diffText","Total for "+(oppType==0?"Standard":oppType==1?"Challenging":oppType==2?"Brutal":oppType==3?"Multiplayer - Classic":"Multiplayer - Competitive"));
								loadedList.add(statsMap);
								// One valid row is enough to mark the whole load as successful.
								succeeded = true;
							}
						}
					}
					reader.close();
				} else {
					succeeded = false;
				}
				
				// The finally block disconnects again; a second disconnect on the same connection
				// is wrapped in try/catch.
				conn.disconnect();
			} catch(Exception e) {
				e.printStackTrace();
				succeeded = false;
			} finally {
				if(conn != null) {
					try {
						conn.disconnect();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Dropping a partial list means onPostExecute hands populateStats either a full list
			// or null.
			if(!succeeded) {
				loadedList = null;
			}
			
			// Flushing writes the cache index to disk so that cached responses survive for later
			// requests.
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if(cache != null) {
				try {
					cache.flush();
					Log.d("ShowStats_HttpConn","HttpResponseCache FLUSHed getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount());
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("ShowStats_HttpConn","HttpResponseCache NOT FOUND!");
			}
			
			// Result value is not used
			return 1L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Dismiss can throw if the activity's window is already gone, such as after the back
			// key finished it, so the error is caught and logged.
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch(Exception de) {
					de.printStackTrace();
				}
				dialog = null;
			}
			// Assigned even on failure, so statsList becomes null and any earlier rows are
			// cleared.
			statsList = loadedList;
			if(succeeded) {
				populateStats();
			} else {
				Toast.makeText(context, "The server is temporarily unavailable.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void populateStats() {
		boolean isOnline = false;
		// The heading has three cases: another player's server stats (the ids differ), local stats
		// when offline, or the user's own server stats.
		if(fromServer && playerInfo.getPlayerId() != playerId) {
			statsHeading.setText("Player Statistics for: "+playerInfo.getName());
			isOnline = true;
		} else if (!fromServer) {
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	        statsHeading.setText("Local Statistics as of "+todayStr+" (Internet Unreachable)");
		} else {
			// show online statistics for this player
			isOnline = true;
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	        statsHeading.setText("Your Statistics as of "+todayStr+" (Not Real-Time)");
		}
		
		// With no data, the whole stats layout is hidden. This is also the path init takes on a
		// server load, before the task finishes.
		if(statsList == null) {
			statsLayout.setVisibility(View.GONE);
			return;
		} else {
			statsLayout.setVisibility(View.VISIBLE);
		}
		
		String[] keys = { 
    			"wins","losses","totalPlayed","percent",
    			"highHand","highPeg","skunk","xskunk",
    			"twentyeight","twentynine","skunked","xskunked",
    			"winLossStreak","highWinLossStreak","diffText"
    			};
        int[] resIds = {
                R.id.winsText,
                R.id.lossText,
                R.id.totalText,
                R.id.percentText,
                R.id.handText,
                R.id.pegText,
                R.id.skunkText,
                R.id.xskunkText,
                R.id.twentyeightText,
                R.id.twentynineText,
                R.id.skunkedText,
                R.id.xskunkedText,
                R.id.winLossStreakText,
                R.id.highWinLossStreakText,
                R.id.diffLevelText
            };
		
		// One slot per key. The last slot, diffText, is never filled because the loops stop at
		// keys.length-1.
		int[] totals = new int[15];
		// When offline, drop the last two entries of the list
		if(!isOnline && statsList.size() > 3) {
			// Offline lists with more than three rows lose their last two. For example, 5 rows
			// remove index 4 and then index 3, leaving 3.
			int posn = statsList.size() - 1;
			statsList.remove(posn);
			posn--;
			statsList.remove(posn);
		}
		for (int i = 0; i < statsList.size(); i++) {
			Map<String,Object> item = statsList.get(i);
			
			if(item != null) {
				// For each row, the four max-type stats keep the largest value seen, and the
				// others are summed; a missing summed key adds 0, but a missing max key throws on
				// unboxing.
				for (int j = 0; j < keys.length-1; j++) {
					if(keys[j].equals("highHand") || keys[j].equals("highPeg") || keys[j].equals("winLossStreak") || keys[j].equals("highWinLossStreak")) {
						// set max
						if(((Integer)item.get(keys[j])).intValue() > totals[j]) {
							totals[j] = (Integer)item.get(keys[j]);
						}
					} else {
						// add totals
						if(item.get(keys[j]) != null) {
							totals[j] += ((Integer)item.get(keys[j])).intValue();
						} else {
							totals[j] += 0;
						}
					}
				}
			}
		}
		// The summed percents in slot 3 are replaced by one computed from total wins and losses.
		// For example, 12 wins and 4 losses give 75.
		float wins = totals[0];
		float losses = totals[1];
		Integer percent = 0;
		if(wins > 0 || losses > 0) {
			percent = Math.round(wins/(wins+losses) * 100);
		}
		totals[3] = percent;
		HashMap<String,Object> item = new HashMap<String,Object>();
		for (int i = 0; i < keys.length-1; i++) {
			item.put(keys[i], totals[i]);
		}

		item.put("diffText","Total for All Opponents");
		// The combined row goes at index 0, so it appears first, and it modifies the shared
		// statsList in place.
		statsList.add(0, item);
		
		// keys and resIds are paired by position, so each stat key fills the TextView at the same
		// index in R.layout.statsitem.
		SimpleAdapter adapter = new SimpleAdapter(this, statsList,
				R.layout.statsitem, keys, resIds);
		
		ListView list = (ListView)this.findViewById(android.R.id.list);
		list.setAdapter(adapter);
	}
	
	private void loadStats() {
		try {
			// Always fetches stats for playerInfo's id, which is either the user's own id or the
			// id of the player passed in "loadPlayer".
			new LoadStatsTask(this, playerInfo.getPlayerId()).execute("Load");
		} catch(RejectedExecutionException ree) {
			ree.printStackTrace();
			Toast.makeText(ShowStatsActivity.this,"Device busy, please retry later.", Toast.LENGTH_SHORT).show();
		} catch(Exception ree) {
			ree.printStackTrace();
			Toast.makeText(ShowStatsActivity.this,"System Error, please retry later.", Toast.LENGTH_SHORT).show();
		}
	}

	
	private void init() {
		statsHeading = (TextView)this.findViewById(R.id.statsHeadingText);
		achievementsButton = (Button)this.findViewById(R.id.btnAchievements);
		statsLayout = (RelativeLayout)this.findViewById(R.id.showStatsLayout);
        avatarView = (AvatarImage)this.findViewById(R.id.avatar);
		
        // Runs before any download, so a server load starts with the layout hidden, while a local
        // list is shown immediately.
        populateStats();
	}
	
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Connected only when an active network exists and reports that it is connected; otherwise
		// this returns false.
		if (ni != null && ni.isConnected()) {
			// network connection
			return true;
		} 
		return false;
	}
	

    private void openAchievements() {
		Intent intent = new Intent(this,ShowAchievementsActivity.class);
		// playerInfo is passed as an extra, so the achievements screen receives the same player as
		// this screen.
		intent.putExtra("playerInfo", playerInfo);
		startActivity(intent);
    }
	
	private void loadAvatar(AvatarImage avatarImage, long playerId, int opponentType) {
		// Requests the player's avatar URL through the shared Volley image loader; errors are only
		// logged, and the placeholder set by onStart stays.
		ImageCacheManager.getInstance(getApplicationContext()).getImageLoader().get(
    			AvatarLoader.getAvatarURL(playerId,true,true), 
    			new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
			             Log.d("ShowStats","Image Load Error: " + err.getMessage());
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
						// On success, any Avatar object is cleared and the downloaded bitmap is
						// shown. The bitmap is then saved as the private file avatarImage.png,
						// which onStart reads back when it has no custom avatar object.
						if(response.getBitmap() != null) {
							Bitmap bitmap = response.getBitmap();
			                if (bitmap != null) {
			                	avatarImage.setAvatar(null);	
			                	avatarImage.setLocalImageBitmap(bitmap);
			                	
					            FileOutputStream fos = null;
						        try { 
						        	fos = openFileOutput("avatarImage.png",MODE_PRIVATE);
						        	// PNG is lossless, so the quality value of 90 has no effect;
						        	// the boolean result only decides which message is logged.
						        	boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
						        	fos.flush();
						        	fos.close();
						        	if(result) {
						        		Log.d("ShowStats","DONE Saving custom avatar image.");
						        	} else {
						        		Log.d("ShowStats","ERROR Saving custom avatar image.");
						        	}
					        	} catch (OutOfMemoryError ome) {
					        	    ome.printStackTrace();
					        	} catch (Exception e) {
					        	    e.printStackTrace();
					        	} finally {
					        		if(fos != null) {
					        			try { 
					        				fos.close();
					        			} catch(Exception ig) {}
					        		}
					        	}            	
			                }
						}
					}
            
        });

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
	    super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CribbageApp app = ((CribbageApp)getApplicationContext());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Full screen is on unless the preference was turned off.
		boolean enableFullScreen = settings.getBoolean("enableFullScreen_preference", true);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(enableFullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
	        // Without full screen, dimming behind the window is applied only on API level 28 and
	        // higher.
	        if(Build.VERSION.SDK_INT >= 28) {
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        }
        }
        
        // Blur behind is applied in both cases.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
		setContentView(R.layout.showstats);
		// imageLoader is used by the avatar view's setImageUrl calls in onStart.
		needsInit = true;
		imageLoader = ImageCacheManager.getInstance(this).getImageLoader();
	}
	
	@Override
	public void onStart() {
        super.onStart();
        CribbageApp app = ((CribbageApp)getApplicationContext());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // A missing stored id reads as 0.
        playerId = settings.getLong("playerId", 0);
        
        boolean registrationCompleted = (boolean)(settings.getBoolean("registrationCompleted", false));
		
		int avatarId = settings.getInt("avatar_preference", 0);
		String name = (String)(settings.getString("name_preference","Anonymous"));
		String customAvatarId = (String)(settings.getString("customavatar_preference",""));
		// A custom avatar counts only when the stored id has more than one character.
		boolean customAvatar = (customAvatarId != null && customAvatarId.length() > 1);
		
        Intent intent = getIntent();
        Serializable stats = intent.getSerializableExtra("myStats");
        boolean init = false;
        // A Boolean "myStats" extra means: load the user's own stats from the server. An ArrayList
        // means local stats are shown as given. With neither, a PlayerInfo in "loadPlayer" selects
        // another player's server stats.
        if(stats instanceof Boolean){
        	statsList = null;
            fromServer = true;
        	init = true;
        	playerInfo = new PlayerInfo(playerId, avatarId, customAvatar, name, 0, 0, 0, 0, 0, 0, 0, 0, null);
        } else if(stats instanceof ArrayList<?>){
        	statsList = (ArrayList<Map<String,Object>>)stats;
            fromServer = false;
        	init = true;
        	playerInfo = new PlayerInfo(playerId, avatarId, customAvatar, name, 0, 0, 0, 0, 0, 0, 0, 0, null);
        } else {
        	// If "loadPlayer" is missing or has the wrong type, playerInfo and fromServer keep
        	// their previous values.
        	statsList = null;
	        Serializable loadPlayer = intent.getSerializableExtra("loadPlayer");
	        if(loadPlayer != null && loadPlayer instanceof PlayerInfo) {
	            fromServer = true;
	        	playerInfo = (PlayerInfo)loadPlayer;
	        }
        }
        // init must run before the avatar code below, because it looks up avatarView and
        // achievementsButton.
        if(needsInit) {
        	init();
        	needsInit = false;
        }
        if(fromServer) {
        	// Only another player's profile reaches this avatar setup; for the user's own stats,
        	// the init branch below sets the avatar.
        	if(!init) {
		        if(playerInfo.isCustomAvatar()) {
		        	// For a custom avatar, every placeholder uses the alternate image at index 0,
		        	// and the real image is loaded from the player's avatar URL.
		        	avatarView.setImageResource(CribbagePro.AVATAR_IDS_ALT[(0)]);
		        	avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS_ALT[(0)]);
		        	avatarView.setErrorImageResId(CribbagePro.AVATAR_IDS_ALT[(0)]);
		        	avatarView.setImageUrl(AvatarLoader.getAvatarURL(playerInfo.getPlayerId()), imageLoader);
		        } else {
		        	avatarView.setImageResource(CribbagePro.AVATAR_IDS[playerInfo.getAvatarId()]);
		        	avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[playerInfo.getAvatarId()]);
		        	avatarView.setErrorImageResId(CribbagePro.AVATAR_IDS[playerInfo.getAvatarId()]);
		        	avatarView.setImageUrl(null, imageLoader);
		        	avatarView.setLocalImageBitmap(null);
		        }
        	}

	        // Runs for both the user's own server stats and another player's; the task result
	        // replaces statsList when it finishes.
	        loadStats();
        }
        
        if(init) {
	        String imageId = (String)(settings.getString("customavatar_image_id",null));
	        int currentCustomAvatar = 0;
	        // The level is 1 for a public custom avatar (preference id or stored image id), 2 for
	        // a private one, and 0 for a stock avatar.
	        if(customAvatarId != null && customAvatarId.length() > 1 || imageId != null && imageId.length() > 2) {
	        	currentCustomAvatar = 1;
	        } else {
	        	String privateCustomAvatarId = (String)(settings.getString("private_customavatar_preference",""));
	        	if(privateCustomAvatarId != null && privateCustomAvatarId.length() > 1) {
	        		currentCustomAvatar = 2;
	    		}
	        }
	        
            this.customAvatar = null;
    		// An Avatar object is built only from a stored image id longer than two characters;
    		// otherwise the saved bitmap file is used.
    		if(currentCustomAvatar > 0) {
	        	if(imageId != null && imageId.length() > 2) {
	        		this.customAvatar = new Avatar(AesCrypto.toByte(imageId));
	        	}
	        }
	        if(currentCustomAvatar > 0) {
	        	// USE CUSTOM AVATAR
				avatarView.setImageResource(CribbagePro.AVATAR_IDS[0]);
				avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[0]);
				
	        	// An enabled Avatar object draws the image itself, so all resource placeholders
	        	// become transparent.
	        	if(this.customAvatar != null && this.customAvatar.isEnabled()) {
					avatarView.setImageResource(android.R.color.transparent);
					avatarView.setDefaultImageResId(android.R.color.transparent);
					avatarView.setErrorImageResId(android.R.color.transparent);
		            avatarView.setAvatar(this.customAvatar);
				} else {
					try {
						// Reads the file that loadAvatar writes. If the file is missing or
						// unreadable, or memory runs out, the view falls back to stock avatar 0.
						Bitmap avatarPhoto = CustomAvatarPreference.getImageUsingFileStream(getApplicationContext(), "avatarImage.png");
	                	if(avatarPhoto != null) {
	                		avatarView.setAvatar(null);	
	                		avatarView.setLocalImageBitmap(avatarPhoto);
	                	} else {
	                		avatarView.setAvatar(null);
	                		avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[0]);
	                		avatarView.setImageResource(CribbagePro.AVATAR_IDS[0]);
	                	}
					} catch (Exception e) {
						e.printStackTrace();
						avatarView.setAvatar(null);
						avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[0]);
						avatarView.setImageResource(CribbagePro.AVATAR_IDS[0]);
					} catch (OutOfMemoryError oome) {
						oome.printStackTrace();
						System.gc();
						avatarView.setAvatar(null);
						avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[0]);
						avatarView.setImageResource(CribbagePro.AVATAR_IDS[0]);
					}
					
					// Only a public custom avatar is refreshed from the server, and only while a
					// network is connected, so the file read above is shown until then.
					if(currentCustomAvatar == 1) {
						// Public custom avatar, try to get the server version
						if(isNetworkConnected()) {
							try {
				            	loadAvatar(avatarView,playerId,0);
				            } catch (Exception e) {
				            	e.printStackTrace();
				            } catch (OutOfMemoryError oome) {
				            	oome.printStackTrace();
				                System.gc();
				            }
						}
					} 
				}
				
			} else {
				// USE AVATAR IMAGE
	            avatarView.setLocalImageBitmap(null);
	            
				// avatarId indexes AVATAR_IDS directly, so the stored value must be within that
				// array's bounds.
				avatarView.setImageResource(CribbagePro.AVATAR_IDS[avatarId]);
				avatarView.setDefaultImageResId(CribbagePro.AVATAR_IDS[avatarId]);
			}
        }
        
		// Initialize achievements button
		achievementsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAchievements();
			}
		});

        // Any failure in the app's start hook, including a VerifyError or running out of memory,
        // is logged and the app is told to disable that feature, so the screen still opens.
        try {
        	// Initialize for Kiip
        	app.onStart(this);
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		} catch (VerifyError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		} catch (Exception kiipex) {
			kiipex.printStackTrace();
			app.setKiipAvailable(false);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
        // Pairs with the app.onStart call in onStart; an exception is only logged.
        try {
        	((CribbageApp)getApplicationContext()).onStop(this);
        } catch(Exception e) {
        	e.printStackTrace();
        }
	}

}
