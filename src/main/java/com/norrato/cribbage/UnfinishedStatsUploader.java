/*
 * Uploads the rows of the local "stats_unfin" table to a stats server on a background thread, then
 * deletes the rows the server acknowledged. doInBackground reads the stored player id for each
 * Stat and, for upload-only stats with a positive id, calls uploadUnfinishedStats. That method
 * posts each row as form parameters and collects the unfinId of every row whose response contains
 * "Processed". After the cursor, database and connection are closed, it passes those ids to
 * deleteUploadedStats. The context field set in doInBackground is shared by both helpers, so it
 * must be assigned before they run.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.model.Stat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UnfinishedStatsUploader extends AsyncTask<Stat, Integer, Long> {	
	
	/**
	 * Reassigned from each Stat and read by both helper methods to open the database and reach the
	 * application object.
	 */
	private Context context;
	@Override
	protected Long doInBackground(Stat... stats) {  
		Log.d("CribbagePro_USTATS", "Checking for unfinished stats...");
		for(Stat stat : stats) {
			 context = stat.getCtx();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to 0 when no id is stored, which the check below treats as no player and
			// skips.
			long playerId = sharedPreferences.getLong("playerId", 0);
			if(stat.isUploadOnly() && playerId > 0) {			
				try {
					uploadUnfinishedStats(playerId, stat.getSimSerial());				
			
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Always returns null, so no upload count reaches the caller.
		return null;
	}
	
	/**
	 * A failure on any row ends the loop through the broad catches below, but ids already
	 * acknowledged are still deleted afterwards.
	 */
	private synchronized boolean uploadUnfinishedStats(long playerId, String simSerial) throws IOException {			
		Cursor cursor = null;
		SQLiteDatabase db = null;
		HttpURLConnection urlConnection = null;
		ArrayList<Integer> goodIds = new ArrayList<Integer>();
		try {
			db = context.openOrCreateDatabase("db_stats", SQLiteDatabase.OPEN_READWRITE, null);
			cursor = db.query("stats_unfin", null, null, null, null, null, null);
			if(cursor != null) {
				cursor.moveToFirst();
				// On an empty table the cursor is not at its first row, so no request is sent.
				if(cursor.isFirst()) {
					do {									
						String[] columnNames = cursor.getColumnNames();									
						StringBuffer params = new StringBuffer();
						params.append("playerId=").append(playerId).append("&");
						// Read before the column loop so the acknowledgment below can be tied to
						// this row.
						int unfinId = cursor.getInt(cursor.getColumnIndex("unfinId"));									
						for(int i = 0; i < columnNames.length; i++) {
							params.append(columnNames[i]).append("=");											
							// Only these three columns are read as text and URL-encoded, and all
							// others go through getInt. For columns unfinId, dt and score, the
							// body looks like "playerId=7&unfinId=3&dt=<encoded>&score=12&",
							// trailing ampersand included.
							if(columnNames[i].equals("dt") || columnNames[i].equals("hg") || columnNames[i].equals("GUID")) {
								params.append(URLEncoder.encode(cursor.getString(i)));											
							}
							else {
								params.append(cursor.getInt(i));
							}
							params.append("&");
						}
						
						byte[] data = params.toString().getBytes();
						
						CribbageApp app = (CribbageApp)context.getApplicationContext();
				
						// The query string carries app details, while the row data travels in the
						// POST body.
						URL url = new URL("https://www.statsserver.example/controller_25.php?v=2.7.18&m=uStats&playerId=" + playerId + "&" +
								"onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&" +
								"useCount=" + Integer.toString(app.getUseCount()) + "&" +
								"sdkInt=" + Integer.toString(app.getSdkInt()) + "&" +
								"store=" + "G");
					
						urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setUseCaches(false);
						// Because compressed replies are requested, the reader below picks a
						// decompressor from the Content-Encoding header.
						urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
						urlConnection.connect();
						
						OutputStream outputStream = urlConnection.getOutputStream();
						outputStream.write(data);
						outputStream.flush();
						outputStream.close();
						if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							String encoding = urlConnection.getContentEncoding();
							InputStream in = null;
							if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
								in = new GZIPInputStream(urlConnection.getInputStream());
							}
							else if(encoding != null && encoding.equalsIgnoreCase("deflate")) {
								in = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
							}
							else 
							{
								in = urlConnection.getInputStream();
							}							
							BufferedReader r = new BufferedReader(new InputStreamReader(in), 8192);
							String line;
							while ((line = r.readLine()) != null) {
								// A line equal to "Processed" (ignoring case) marks the row as
								// done. A non-200 reply or no such line leaves the row for a later
								// run.
								if(line.equalsIgnoreCase("Processed")) {
									goodIds.add(unfinId);
								}
							}														
							r.close();
						}
						// The variable keeps the last connection, so the finally block may
						// disconnect it a second time.
						urlConnection.disconnect();
					} while(cursor.moveToNext());
				}
				
				try {
	    			cursor.close();
	    		} catch (Exception e) {
	    			//Don't care if we can't close cursor
	    		}
				// Nulling it stops the finally block from closing the cursor again.
				cursor = null;
	    		
			}
		} catch (StackOverflowError e) {
			e.printStackTrace();
		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();			
		} catch (Exception e) {		
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(db != null) {
				db.close();
			}
			if(urlConnection != null) {
	        	try {
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}
		//Delete the successfully processed unfinished stats
		if(goodIds.size() > 0) {
			// Runs after the database opened above has been closed, because deleteUploadedStats
			// opens its own handle.
			deleteUploadedStats(goodIds);
		}
		
		
		return true;
	}
	
	private void deleteUploadedStats(ArrayList<Integer> goodIds) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("db_stats", SQLiteDatabase.OPEN_READWRITE, null);
			//These stats have been uploaded successfully, so the local copies can be deleted
			String deleteQry = "unfinId IN (";
			int i;
			for(i = 0; i < goodIds.size(); i++) {
				// For ids 3, 5 and 9, this builds "unfinId IN (3,5,9", and the closing parenthesis
				// is added below.
				deleteQry = deleteQry + (i == 0 ? "" : ",") + Integer.toString(goodIds.get(i));
			}
			// After the loop, i equals the list size, so an empty list skips the delete.
			if(i > 0) {						
				deleteQry = deleteQry + ")";						
				db.delete("stats_unfin", deleteQry, null);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}
}
