/*
 * Shows a ranked list of top players fetched from a game server, with the current player's rank
 * and percentile in a heading. onStart reads the player id and game-type flags from the launching
 * intent and wires the filter controls once; onResume and the two radio groups' listeners then
 * call loadStats, which starts a StatsFetchTask. The task polls the server on a background thread,
 * parses pipe-separated rows into PlayerInfo objects and writes the activity's rank fields, and
 * onPostExecute hands the list to showResults or shows a toast. The gameType index and the
 * multiPlayer, competitive and allTime flags are state shared by all these steps, kept in step by
 * applyGameTypeFlags.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.util.ImageCacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowTopStatActivity extends BaseActivity {
	/**
	 * True from onCreate until the first onStart has run init, so views and listeners are wired
	 * once per instance even though onStart runs on every return to the foreground.
	 */
	private boolean needsInit;
	/**
	 * Backing list for the rank adapter; showResults replaces its contents and the item click
	 * handler indexes into it by list position.
	 */
	private ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
	/**
	 * Null or non-positive means no player was given; every fetch path checks for a positive value
	 * first, because loadStats unboxes it.
	 */
	private Long playerId;
	private boolean multiPlayer = false;
	/**
	 * Set from each parsed server row; values above 99999990 are shown as N/A in the heading.
	 */
	private int playerRank;
	private int percentileRank;
	private boolean allTime = false;
	private TextView headingText;
	private TextView disclaimerText;
	private RadioGroup topFilterGroup;
	private RadioGroup gameTypeGroup;
	private ImageView top50Image;
	/**
	 * Index of the checked game-type button: 0 single player, 1 multiplayer, 2 competitive
	 * multiplayer.
	 */
	private int gameType = 0;
	/**
	 * 0 for recent, 1 for all time; compared with the newly checked button so re-checks of the
	 * same choice are ignored.
	 */
	private int topFilterIndex = 0;
	private boolean competitive = false;
	private static final String logTag = "ShowTopStats";
	private static final String httpLogTag = logTag + "_Http";
	
	/**
	 * Needs setContentView to have run and onStart to have read the intent extras, since the
	 * initial button check below depends on multiPlayer and competitive.
	 */
	private void init() {
    	headingText = (TextView) findViewById(R.id.statsHeadingText);
    	disclaimerText = (TextView) findViewById(R.id.disclaimer);
    	gameTypeGroup = (RadioGroup) findViewById(R.id.gameTypeFilter);
    	topFilterGroup = (RadioGroup) findViewById(R.id.topFilter);
		top50Image = (ImageView) findViewById(R.id.top50imageView);
		headingText.setText("Loading...");

    	gameType = 0;
    	topFilterIndex = 0;
    	gameTypeGroup.check(R.id.radioButtonSingle);
    	gameTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Two-step mapping from button id to index: Multi gives 1, MultiComp overrides
					// to 2, anything else stays 0.
					int index = (checkedId == R.id.radioButtonMulti ? 1 : 0);
					index = (checkedId == R.id.radioButtonMultiComp ? 2 : index);
	            	// Re-checking the button that already matches gameType does nothing, so no
	            	// duplicate fetch starts from it.
	            	if (index != gameType) {
	            		gameType = index;
		            	applyGameTypeFlags();
		            	if (playerId != null && playerId > 0) {
		            		Log.d(logTag,"FILTER Fetching new stat data with multiPlayer:"+multiPlayer+" multiComp:"+competitive);
		            		loadStats();
		            	}
	            	}
	            }
	    	});    	

    	// The listener is already installed, so checking Multi or MultiComp here runs it: gameType
    	// moves from 0 to 1 or 2, the flags are reapplied and, with a positive playerId, loadStats
    	// starts a fetch.
    	if (multiPlayer) {
	    	if (competitive) {
	    		gameTypeGroup.check(R.id.radioButtonMultiComp);
	    	}
	    	else {
	    		gameTypeGroup.check(R.id.radioButtonMulti);
	    	}
    	}
    	else {
    		gameTypeGroup.check(R.id.radioButtonSingle);
    	}
    	
    	// topFilterIndex was just reset to 0, so Recent is the button checked here.
    	topFilterGroup.check(topFilterIndex <= 0 ? R.id.radioButtonRecent : R.id.radioButtonAllTime);
    	topFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
					int index = (checkedId == R.id.radioButtonAllTime ? 1 : 0);
	                if (index != topFilterIndex) {
						switch (index) {
		                case 1:
		                	// allTime must be set before loadStats because the task copies the
		                	// flag when it is constructed.
		                	allTime = true;
		                    break;
		                case 0:
		                default:
		                	allTime = false;
		                	break;
		                }
						if (playerId != null && playerId > 0) {
							Log.d(logTag,"FILTER Fetching new stat data...");
		            		loadStats();
		            	}
						// Updated after the fetch starts, and also when no fetch runs because
						// playerId is missing.
						topFilterIndex = index;
	                }
	            }
	        });    	
	}
	
	/**
	 * Any index other than 1 or 2 falls back to single player with both flags false.
	 */
	private void applyGameTypeFlags() {
		switch (gameType) {
		case 2:
			multiPlayer = true;
			competitive = true;
			break;
		case 1:
			multiPlayer = true;
			competitive = false;
			break;
		case 0:
		default:
			multiPlayer = false;
			competitive = false;
			break;
		}
	}
	
	/**
	 * A null or empty list leaves the previous list, heading and adapter unchanged.
	 */
	private void showResults(ArrayList<PlayerInfo> s, int totalRanked) {
		if (s != null && s.size() > 0) {
			players.clear();
			players.addAll(s);
			
			if (multiPlayer) {
				top50Image.setImageResource(R.drawable.top50multi);
			}
			else {
				top50Image.setImageResource(R.drawable.top50);
			}
			
			// Rank values come from the background task, which finished before onPostExecute
			// called this; for example a rank of 99999999 with percentile 40 reads "Your Rank: N/A
			// -- Percentile Rank: 40%".
			headingText.setText("Your Rank: "+(playerRank > 99999990 ? "N/A" : ""+playerRank)+" -- Percentile Rank: "+percentileRank+"%");
	       	// The disclaimer is shown only for single-player results.
	       	if (multiPlayer || competitive) {
	       		disclaimerText.setVisibility(View.GONE);	
	       	}
	       	else {
	       		disclaimerText.setVisibility(View.VISIBLE);
	       	}
			
	       	ListView list = (ListView) findViewById(android.R.id.list);
			// playerId is non-null here because fetches only start when it is positive.
			RankAdapter rankAdapter = new RankAdapter(this, players, playerId.longValue(), playerRank, totalRanked, competitive);
	        list.setAdapter(rankAdapter);
			
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // position indexes players, the same list instance handed to the adapter, and
	                // the chosen PlayerInfo travels as a serializable extra.
	                PlayerInfo item = (PlayerInfo) players.get(position);
	                Intent intent = new Intent(ShowTopStatActivity.this, ShowStatsActivity.class);
		        	intent.putExtra("loadPlayer", item);
					startActivity(intent);
				}
	        });
		}
	}
	
	/**
	 * Records a page view whose path encodes the filters, e.g. multiPlayer and competitive true
	 * with allTime false gives /topStatsMultiComp. Each call builds a new task; nothing here
	 * cancels one that is still running.
	 */
	private void loadStats() {
    	CribbageApp ca = (CribbageApp)getApplicationContext();
    	ca.trackPageView("/topStats"+(multiPlayer ? "Multi" : "")+""+(competitive ? "Comp" : "")+""+(allTime ? "All" : ""));
		
    	if (multiPlayer || competitive) {
			top50Image.setImageResource(R.drawable.top50multi);
		}
		else {
			top50Image.setImageResource(R.drawable.top50);
		}

    	Log.d(logTag,"Calling GrabStatsTask...");
		// The task keeps its own copies of the flags, so later filter changes do not affect a
		// fetch already started.
		StatsFetchTask gs = new StatsFetchTask(this, playerId.longValue(), multiPlayer, allTime, competitive);
		gs.execute("Load");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsInit = true;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Full screen is the default when the preference has never been set.
		boolean fullScreen = pref.getBoolean("enableFullScreen_preference",true);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			// Without full screen, the dim flag is only added on API 28 and later.
			if (Build.VERSION.SDK_INT >= 28) { 
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.showtopstats);
		
		// The image cache's disk store is cleared each time the activity is created.
		ImageCacheManager.getInstance(this).clearDiskCache();
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d(logTag,"*** onResume ***");
		super.onResume();
		// Filters are re-read from the radio buttons rather than the intent flags set in onStart,
		// so returning to the screen refetches what the user last selected; any checked id other
		// than Single or Multi maps to 2.
		if (playerId != null && playerId > 0) {
			if (topFilterGroup.getCheckedRadioButtonId() == R.id.radioButtonAllTime) {
				allTime = true;
			}
			else {
				allTime = false;
			}
			gameType = (gameTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonSingle ? 0 : (gameTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonMulti ? 1 : 2));
			applyGameTypeFlags();
			
			Log.d(logTag,"Fetching new stat data...");
    		loadStats();
		}
		
    }
    
	@Override
	public void onStart () {		
    	super.onStart();
    	Intent intent = getIntent();
    	
    	// Only a Long is accepted; a missing or differently typed extra leaves playerId null,
    	// which disables every fetch.
    	Serializable s = intent.getSerializableExtra("playerId");
    	if (s != null && (s instanceof Long)) {
    		playerId = (Long)s;
    	}
    	else {
    		playerId = null;
    	}
    	
    	s = intent.getSerializableExtra("multiPlayer");
    	if (s != null && (s instanceof Boolean)) {
    		multiPlayer = (Boolean)s;
    	}
    	else {
    		multiPlayer = false;
    	}
    	
    	s = intent.getSerializableExtra("competitive");
    	if (s != null && (s instanceof Boolean)) {
    		competitive = (Boolean)s;
    	}
    	else {
    		competitive = false;
    	}

		// init runs after the extras are read so its initial button check reflects the intent.
		if (needsInit) {
			init();
			needsInit = false;
		}
    	
    	// Ranks start at zero until a fetch fills them in.
    	playerRank = 0;
    	percentileRank = 0;
    	CribbageApp ca = (CribbageApp)getApplicationContext();
    	ca.trackPageView("/topStats");
    	
		if (multiPlayer) {
			top50Image.setImageResource(R.drawable.top50multi);
		}
		else {
			top50Image.setImageResource(R.drawable.top50);
		}

    	// OutOfMemoryError and VerifyError are not Exceptions, so they are caught separately; any
    	// failure in the app's start hook is logged and clears an availability flag on the app so
    	// the activity still starts.
    	try {
    		ca.onStart(this);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			ca.setKiipAvailable(false);
    		System.gc();
		} catch (VerifyError e) {
			e.printStackTrace();
			ca.setKiipAvailable(false);
		} catch (Exception e) {
			e.printStackTrace();
			ca.setKiipAvailable(false);
		}
	}
	
	@Override
	public void onStop () {
	   	super.onStop();
	   	
	   	try {
	   		((CribbageApp)getApplicationContext()).onStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs one fetch-and-parse cycle with retries; its done field is both the stop signal for the
	 * retry loop and the success result read in onPostExecute.
	 */
	private class StatsFetchTask extends AsyncTask<String, Integer, Long> {
	    private ProgressDialog progressDialog;
	    private Context context;
	    private boolean done;
	    private ArrayList<PlayerInfo> results;
	    private long playerId;
	    private boolean multiPlayer;
	    private boolean competitive;
	    private boolean allTime;
	    private int totalRanked = 0;

		public StatsFetchTask(Context c, long p, boolean mp, boolean allTIme, boolean comp) {
		    super();
			context = c;
			playerId = p;
			done = false;
			// A competitive request always counts as multiplayer, whatever mp says.
			if (mp|| comp)
				multiPlayer = true;
			else
				multiPlayer = false;
			competitive = comp;
			this.allTime = allTIme;
			results = new ArrayList<PlayerInfo>();
		}
		
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, null, "Loading...");
			    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				    @Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
						// Back sets done so the retry loop stops after the current attempt and
						// closes the activity; returning false leaves the key to default handling.
						if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
							done = true;
							finish();
						}
		        		return false;
			    	}
				});
			}
		}

		protected Long doInBackground(String... params) {
			// These are activity fields written from the background thread; showResults reads them
			// after onPostExecute.
			playerRank = 0;
			percentileRank = 0;
			long start = System.currentTimeMillis();
			done = false;
			long ms = 0;
			int count = 0;
			int TIMEOUT = 30000;
			HttpURLConnection urlConnection = null;
			// Attempts repeat until a row is parsed or back is pressed, sleeping 500 ms between
			// attempts; elapsed time is only checked after each attempt, so one started just under
			// 30000 ms still runs to its end.
			while (!done && ms < TIMEOUT) {
				if (count > 0) {
					try {
						Log.d(httpLogTag,"doInBackground Sleeping...");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					HttpResponseCache cache = HttpResponseCache.getInstalled();
					if (cache != null) {
						Log.d(httpLogTag,"HttpResponseCache getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount()+" size:"+cache.size());
					}
					else {
    		    		// When no cache is installed, a 10 MiB HTTP response cache is installed
    		    		// under the app cache directory; failure is only logged and the request
    		    		// goes ahead uncached.
    		    		Log.d(httpLogTag,"Default ResponseCache is currently:"+ResponseCache.getDefault()+" - Setting HttpResponseCache...");
    		    		try {
    		    			int httpCacheSize = 10 * 1024 * 1024;
    		    			File httpCacheDir = new File(getCacheDir(), "http");
    			    		HttpResponseCache.install(httpCacheDir, httpCacheSize);
    			    		Log.d(httpLogTag,"HttpResponseCache installation completed with httpCacheSize: "+httpCacheSize);
						} catch (Exception ex) {
							Log.d(httpLogTag,"HttpResponseCache installation failed:"+ex);
						}
    		    		cache = HttpResponseCache.getInstalled();
						if (cache != null) {
							Log.d(httpLogTag,"HttpResponseCache SET getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount()+" size:"+cache.size());
						}
					}
					String queryString = "https://www.gameserver.example/controller_25.php?v=2.7.18"+"&m=topStats"+"&playerId="+playerId+"&multi="+(multiPlayer ? 1 : 0)+"&comp="+(competitive ? 1 : 0)+"&all="+(allTime ? 1 : 0);
	
					URL url = new URL(queryString);
					urlConnection = (HttpURLConnection)url.openConnection();
					
					//ensure cache content isn't too stale...
					int maxAge = 30;
					// max-age=30 asks that a cached response older than 30 seconds not be used.
					urlConnection.addRequestProperty("Cache-Control", "max-age=" + maxAge);
					urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(true);
					urlConnection.getRequestProperties();
					
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					String responseSource = urlConnection.getHeaderField("X-Android-Response-Source");
					// The response-source result is only logged; it does not change how the
					// response is handled.
					boolean fromCache = CribbageApp.parseResponseSourceHeader(responseSource);
					Log.d(httpLogTag,"Response code:"+urlConnection.getResponseCode()+" fromCache:"+fromCache+" headers:"+urlConnection.getHeaderFields());

					// A response counts as usable on HTTP 200 or when a UrlCacheResponse header is
					// present.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getHeaderFields().get("UrlCacheResponse") != null) {
						Log.d(httpLogTag,"Processing http response now...");
						results = new ArrayList<PlayerInfo>();
						InputStream stream = null;
						Inflater inf = null;
		            	String encoding = urlConnection.getContentEncoding();
			            // The body is decoded per Content-Encoding; Inflater(true) expects raw
			            // deflate data without a zlib header.
			            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			            	InputStream in= urlConnection.getInputStream();
			            	stream = new GZIPInputStream(in);
			            }
		            	else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
			            	InputStream in= urlConnection.getInputStream();
			            	inf = new Inflater(true);
			            	stream = new InflaterInputStream(in, inf);
			            }
		            	else {
		            		stream = urlConnection.getInputStream();
		            	}
		            	BufferedReader reader = new BufferedReader(new InputStreamReader(stream),8192);
		            	try {
		                
                        String line = "";
						// a line that fails to parse ends processing of the whole response
						while ((line = reader.readLine()) != null){
							if (line.contains("|")) {
		                    	String parts[] = line.split("\\|");
		                    	// A row needs at least 20 fields; shorter lines and lines without
		                    	// a pipe are skipped silently.
		                    	if (parts.length > 19) {
			                        long id = Integer.parseInt(parts[0]);
		                    	    int rk = Integer.parseInt(parts[1]);
		                    		boolean computer = Integer.parseInt(parts[2]) != 0;
		                    		String name = parts[3];
		                    		int games = Integer.parseInt(parts[4]);
		                    		// Wins arrive as a decimal and are truncated, e.g. "12.7"
		                    		// becomes 12.
		                    		int wins = Float.valueOf(Float.parseFloat(parts[5])).intValue();
		                    		int sk = Integer.parseInt(parts[6]);
		                    		int ppg = Integer.parseInt(parts[7]);
		                    		int cpg = Integer.parseInt(parts[8]);
		                    		int mpg = Integer.parseInt(parts[9]);
		                    		int mec = Integer.parseInt(parts[10]);
		                    		int gp = Integer.parseInt(parts[13]);
		                    		int numParts = parts.length;
		                    		Avatar avatar = null;
		                    		// An avatar is built only when field 20 exists and is longer
		                    		// than 4 characters.
		                    		if (numParts > 20 && parts[20].length() > 4) {
		                    			byte[] ava = CryptoUtil.toByte(parts[20]);
		                    			avatar = new Avatar(ava);
		                    		}
		                            PlayerInfo pi = new PlayerInfo(id, rk, computer, name, games, wins, sk, ppg, cpg, mpg, mec, gp, avatar);
		                            // Competitive rows need at least 25 fields; field 24 is the
		                            // total ranked count, kept from the last such row.
		                            if (competitive && parts.length > 24) {
		                            	int cg = Integer.parseInt(parts[21]);
		                            	float rating = Float.parseFloat(parts[22]);
		                            	int level = Integer.parseInt(parts[23]);
		                            	pi.setCurrentSeasonGames(cg);
		                            	pi.setCompetitiveSkillRating(rating);
		                            	pi.setCompetitiveSkillLevel(level);
		                            	totalRanked = Integer.parseInt(parts[24]);
		                            	// The percentile is taken only from the row whose id
		                            	// matches the requesting player.
		                            	if (pi.getPlayerId() == playerId && parts.length > 25) {
		                            		percentileRank = Integer.parseInt(parts[25]);
		                            	}
		                            }
		                            else if (parts.length > 21) {
		                            	if (pi.getPlayerId() == playerId) {
		                            		percentileRank = Integer.parseInt(parts[21]);
		                            	}
		                            }
		                            results.add(pi);
		                            // Every row overwrites playerRank, so the last parsed row's
		                            // field 19 is the value shown.
		                            playerRank = Integer.parseInt(parts[19]);
		                            // One parsed row is enough to end the retry loop; if a later
		                            // row throws, the rows already in results are kept and shown.
		                            done = true;
		                    	}
							}
						}
						} finally {
							// Releases the inflater's native resources, which closing the reader
							// does not guarantee.
							if (inf != null) inf.end();
							reader.close();
						}
						
						Log.d(httpLogTag,"Processing http response DONE success: "+done);
					}
					else {
						Log.d(httpLogTag,"Could NOT process http response...");
						// A non-usable response leaves done false so the loop tries again.
						done = false;
					}
					urlConnection.disconnect();
				}
				catch (Exception ex) {
					// Network and parse failures are only logged; the loop retries while time
					// remains.
					ex.printStackTrace();
				}
				finally {
					if (urlConnection != null) {
						try {
							urlConnection.disconnect();
						}
						catch (Exception ex2) {
							ex2.printStackTrace();
						}
					}
				}
				ms = System.currentTimeMillis() - start;
				count++;
			}
			
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				try {
					// Flushing writes the cache's pending entries to disk once the loop is over.
					cache.flush();
					Log.d(httpLogTag,"HttpResponseCache FLUSHed getHitCount: "+cache.getHitCount()+" getNetworkCount:"+cache.getNetworkCount()+" getRequestCount:"+cache.getRequestCount()+" size:"+cache.size());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		    else {
		    	Log.d(httpLogTag,"HttpResponseCache NOT FOUND!");
		    }
			
			// The return value is not used; done carries the outcome to onPostExecute.
			return 1L;
		}
		
		protected void onPostExecute(Long success) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog = null;
			}
			// No row was parsed within the time limit, so only a toast is shown and the previous
			// list stays.
			if (!done) {
				Toast.makeText(context, "The server is temporarily unavailable.", Toast.LENGTH_SHORT).show();
			}
			else {
		    	// Pass the result data back to the main activity
				showResults(results, totalRanked);
		    }
		}
	}
    
}
