/*
 * Runs on a background thread to send locally saved, unfinished game stats to a stats server and
 * then delete the rows the server acknowledged. doInBackground takes the context from each Stat,
 * reads the stored player id and, for upload-only stats with a positive id, calls
 * uploadUnfinishedStats. That method posts each row of stats_unfin as a form body and collects the
 * unfinId of every row whose response has a Processed line. After closing the cursor and database
 * it hands those ids to removeUploadedStats, which deletes them in one statement.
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

public class StatsUploader extends AsyncTask<Stat, Integer, Long> {

	/**
	 * Set from each Stat in doInBackground before the upload methods use it to open the database
	 * and reach the application object.
	 */
	private Context context;

	@Override
	protected Long doInBackground(Stat... params) {

		Log.d("CribbagePro_USTATS", "Checking for unfinished stats...");
		for (Stat s : params) {
			context = s.getCtx();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			long playerId;
			try {
				// The id may be stored as an int, in which case reading it as a long throws
				// ClassCastException and it is read again as an int; a missing id reads as 0 and
				// skips the upload.
				playerId = prefs.getLong("playerId", 0);
			} catch (ClassCastException e) {
				playerId = prefs.getInt("playerId", 0);
			}
			if (s.isUploadOnly() && playerId > 0) {
				try {
					uploadUnfinishedStats(playerId, s.getSimSerial());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// No result is produced; the task returns null.
		return null;
	}

	/**
	 * Returns true on every path that completes; failures are only printed.
	 */
	private synchronized boolean uploadUnfinishedStats(long playerId,
			String simSerial) throws IOException {

		SQLiteDatabase db = null;
		Cursor c = null;
		HttpURLConnection urlc = null;

		ArrayList<Integer> unfinIds = new ArrayList<Integer>();

		try {

			db = this.context.openOrCreateDatabase("db_stats", 0, null);

			c = db.query("stats_unfin", null, null, null, null, null, null);

			// A null cursor means there is nothing to upload.
			if (c == null)
				return true;

			// On an empty table moveToFirst leaves the cursor unpositioned, so isFirst is false
			// and the loop is skipped.
			c.moveToFirst();
			if (c.isFirst()) {
				do {

					int id;

					String url = "";

					String[] colNames = c.getColumnNames();

					StringBuffer postBody = new StringBuffer();
					// The body is the player id followed by every column of the row as name=value
					// pairs, each ending in &, for example playerId=7&unfinId=3&; dt, hg and GUID
					// are read as strings and URL-encoded, all other columns are read as integers.
					postBody.append("playerId=").append(playerId).append("&");

					id = c.getInt(c.getColumnIndex("unfinId"));

					for (int i = 0; i < colNames.length; i++) {
						postBody.append(colNames[i]).append("=");

						if (colNames[i].equals("dt") || colNames[i].equals("hg")
								|| colNames[i].equals("GUID")) {
							postBody.append(URLEncoder.encode(c.getString(i)));
						} else {
							postBody.append(c.getInt(i));
						}
						postBody.append("&");
					}

					// getBytes uses the platform default charset.
					byte[] outputInBytes = postBody.toString().getBytes();

					CribbageApp app = ((CribbageApp) context
							.getApplicationContext());

					// The query string carries the version, method and app details; the row data
					// travels in the POST body.
					url = "https://www.stats-server.example/controller_23.php?v="
							+ "2.6.15" + "&m=uStats" + "&"
							+ "playerId=" + playerId + "&" + "onlineVersion="
							+ Integer.toString(app.isOnlineVersion() ? 1 : 0)
							+ "&" + "useCount="
							+ Integer.toString(app.getUseCount()) + "&"
							+ "sdkInt="
							+ Integer.toString(app.getSdkInt()) + "&"
							+ "store=" + "G";

					URL web_conn = new URL(url);
					try {
						urlc = (HttpURLConnection) web_conn.openConnection();
						urlc.setRequestMethod("POST");
						urlc.setDoOutput(true);
						urlc.setDoInput(true);
						urlc.setUseCaches(false);
						urlc.setRequestProperty("Accept-Encoding",
								"gzip, deflate");

						urlc.connect();

						OutputStream out = urlc.getOutputStream();

						out.write(outputInBytes);
						out.flush();
						out.close();

						// Only a 200 response is read; with any other code the row is not recorded
						// for deletion.
						if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {

							String encoding = urlc.getContentEncoding();

							InputStream in;
							// Decodes by Content-Encoding since gzip and deflate were requested;
							// deflate is read as raw data, with no zlib header, because of
							// Inflater(true).
							if (encoding != null
									&& encoding.equalsIgnoreCase("gzip")) {
								in = new GZIPInputStream(urlc.getInputStream());
							} else if (encoding != null
									&& encoding.equalsIgnoreCase("deflate")) {
								in = new InflaterInputStream(
										urlc.getInputStream(), new Inflater(
												true));
							} else {
								in = urlc.getInputStream();
							}
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(in),
									1024 * 8);

							String line = "";

							while ((line = reader.readLine()) != null) {
								// The row counts as uploaded only if some response line equals
								// Processed, ignoring case.
								if (line.equalsIgnoreCase("Processed")) {
									unfinIds.add(id);
								}
							}

							reader.close();
						}
						urlc.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
						// A failure on one row stops the loop, so later rows are not sent in this
						// run; ids already collected are still deleted.
						break;
					}

				} while (c.moveToNext());
			} // if isFirst
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
		} catch (IncompatibleClassChangeError ice) {
			ice.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cursor and database are closed here, before removeUploadedStats opens the database
			// again.
			if (c != null)
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (db != null) {
				db.close();
			}
			if (urlc != null) {
				try {
					urlc.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (unfinIds.size() > 0)
			removeUploadedStats(unfinIds);

		return true;
	}

	private void removeUploadedStats(ArrayList<Integer> unfinIds) {

		SQLiteDatabase db = null;

		try {
			db = this.context.openOrCreateDatabase("db_stats", 0, null);

			// Builds a clause such as unfinId IN (3,5,9) from the collected ids.
			String ids = "unfinId IN (";
			int i = 0;
			for (i = 0; i < unfinIds.size(); i++) {

				ids += (i == 0 ? "" : ",") + Integer.toString(unfinIds.get(i));
			}
			// i ends as the number of ids; with none, no delete is issued, so an empty IN list is
			// never sent.
			if (i > 0) {
				db.delete("stats_unfin", ids + ")", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}

	}

}
