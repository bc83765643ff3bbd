/*
 * Runs on an AsyncTask background thread to reconcile earned achievements with a server.
 * doInBackground first reads the local achievement ids below 900 from the db_achievements database
 * into a comma list. It sends that list with the player id in a GET request, retrying while no
 * valid status code arrives. It then takes a sync field out of the pipe-separated reply and hands
 * it to applyServerSync, which saves each entry through AchievementStore. The succeeded flag is
 * set by the background work and only read for logging in onPostExecute.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AchievementSyncTask extends AsyncTask<String, Integer, Long> {
	private long playerId;
	/**
	 * Set true only on a 200 reply; read only by onPostExecute for its log line.
	 */
	private boolean succeeded;
	protected Context context;
	
	public AchievementSyncTask (Context context, long playerId) {	
		super();
		this.context = context;
		this.playerId = playerId;
		succeeded = false;
	}	

	private void log(String value)
	{
		Log.d("CribbagePro_UpdAchEarn",value);
	}
	
	@Override
	protected void onPostExecute(Long result)
	{
		log("onPostExecute success:" + succeeded);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns the ids joined by commas with no trailing comma, so rows 3, 7 and 12 give "3,7,12".
	 * No rows, or any failure, give an empty string, and errors are only printed.
	 */
	private String readAchievementIds () {
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase dbAchievements = null;
		Cursor cursor = null;
		try {
			dbAchievements = context.openOrCreateDatabase("db_achievements", 0, null);
			cursor = dbAchievements.query("achievements", new String[]{"achievementId"}, "achievementId<900", null, null, null, null);
			if (cursor != null) {
				// moveToFirst on an empty cursor leaves it off the first row, so isFirst is false
				// and nothing is appended.
				cursor.moveToFirst();
				if (cursor.isFirst()) {
					do {
						sb.append(cursor.getString(0));
						if (!cursor.isLast()) {
							sb.append(",");
						}
					} while (cursor.moveToNext());
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close sits in its own try so that a failed or null cursor close still lets the
			// database close.
			try {
				cursor.close();
			} catch (Exception e) {}
			try {
				dbAchievements.close();
			} catch (Exception e) {}				
		}
		return sb.toString();
	}
	
	/**
	 * Expects comma-separated entries of the form id~count, so " 12~3 " is trimmed and saved as
	 * achievement 12 with earned count -3. Blank entries are skipped, while an entry without a ~
	 * or with a non-numeric part throws out of this method.
	 */
	private void applyServerSync(String achSyncData) {
		log("processServerAchSync:" + achSyncData);
		String[] achList = achSyncData.split("\\,");
		for (String achDatum : achList) {
			achDatum = achDatum.trim();
			if (achDatum.length() > 0) {
				log("Saving achievement from server sync:" + achDatum);
				String[] parts = achDatum.split("\\~");
				int achievementId = Integer.parseInt(parts[0]);
				int count = Integer.parseInt(parts[1]);
				count *= -1; // stored as a negative count
				Achievement achievement = new Achievement(achievementId);
				achievement.setEarnedCount(count);
				AchievementStore.saveAchievement(achievement, context, false);
			}
		}
	}
	
	@Override
	protected Long doInBackground(String... params) {

		HttpURLConnection connection = null;
		long startTime = System.currentTimeMillis();
		String achSyncData = "";
		// The id list is read before any network work and is sent as the e parameter of the
		// request.
		String achEarnedIds = readAchievementIds();
		succeeded = false;

    	try {
    		URL url = new URL("https://www.cardserver.example/controller_23.php?v=" + "2.6.15"
    				+ "&m=" + "achList"
    				+ "&" + "x" + "=" + "1"
    				+ "&playerId=" + playerId
    				+ "&e=" + achEarnedIds);
    		// retry holds the HTTP status, and getResponseCode gives -1 when the reply is not
    		// valid HTTP. The loop therefore repeats only on that and stops at the first real code
    		// or after 30 seconds. An exception from openConnection or connect leaves the loop for
    		// the outer catch without a retry.
    		int retry = -1;
    		int loopCounter = 0;
    		long loopPeriod = 0;
    		while (retry < 0 && loopPeriod < 30000) {
    			log("Fetching response:" + retry + " loopCounter:" + loopCounter + " for URL:" + url);
    			// From the second pass on, the previous connection is dropped and the thread waits
    			// 500 ms before reconnecting.
    			if (loopCounter > 0) {
		    		try {connection.disconnect();} catch (Exception e2) {e2.printStackTrace();}
		    		connection = null;
		    		System.gc();
		    		try {
		    			log("Sleeping...");
		    			Thread.sleep(500);
		    		} catch (InterruptedException e) {/* do nothing*/}
		    	}
	    		connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.setUseCaches(false);
		        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
		        connection.setRequestMethod("GET");
	    		connection.connect();
	    		retry = connection.getResponseCode();
		    	loopCounter++;
	            loopPeriod = System.currentTimeMillis() - startTime;
    		}
	    	log("Response code:" + retry);
			if (retry == 200) {
				succeeded = true;
				log("Processing http response now...");
				try {
	                String encoding = connection.getContentEncoding();  
	                InputStream in;
	                // The body is unwrapped to match the Content-Encoding the server chose;
	                // Inflater(true) reads raw deflate data with no zlib header.
	                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {  
	                    in = new GZIPInputStream(connection.getInputStream());  
	                } else if(encoding != null && encoding.equalsIgnoreCase("deflate")) {  
	                    in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));  
	                } else {  
	                    in = connection.getInputStream();  
	                }
	                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
	                try {
	                	String line;
	                    while ((line = reader.readLine()) != null) {
	                    	// Every line is examined, so for a line like a|b|c|d|e|3~2,7~1 the
	                    	// sixth field is kept. A later qualifying line overwrites an earlier
	                    	// one, and fields of one character or less are ignored.
	                    	if (line.contains("|")) {
	                    		String[] temp = line.split("\\|");
	                    		if (temp.length > 5) {
		                    		// The sync data is the sixth field of the response.
		                    		if (temp[5].length() > 1) {
		                    			achSyncData = temp[5];
		                    		}
	                    		} else {
	                    			log("Could NOT process http response, length invalid.");
	                    		}
	                    	} else {
	                    		log("Could NOT process http response, missing separator or invalid response:" + line);
	                    	}
		            	}
	                } finally {reader.close();}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				log("Could NOT process http response...");
				succeeded = false;
			}
		} catch (Exception f) {
			f.printStackTrace();
		} finally {
            if (connection != null) {
	            try {
	                connection.disconnect();
	            } catch (Exception e2) {e2.printStackTrace();}
	        }
		}
    	// Server entries are applied after the connection is closed, and only when a field of more
    	// than one character was received.
    	if (achSyncData != null && achSyncData.length() > 1) {
    		applyServerSync(achSyncData);
    	}
		// The return value is fixed and carries no status; the outcome shows only in the log.
		return 1L;
	}
}
