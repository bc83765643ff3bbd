/*
 * Uploads one finished game's replay text and score summary to a server as a form-encoded POST on
 * a background thread. doInBackground reads the player id from the default shared preferences and
 * passes it, with the eight Double params (the first four truncated to ints), to postReplay.
 * postReplay skips uploads against human opponents, signs the replay with a check value derived
 * from the app key, sends the fields and reads the response only to log a confirmation. Failures
 * are caught and printed rather than reported, and the task result is always null.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtil;
import com.norrato.cribbage.model.OpponentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ReplayPostTask extends AsyncTask<Double, Integer, Long> {
	private Context context;
	private String replayData;

	public ReplayPostTask(Context context, String replayData) {
		super();

		this.context = context;
		this.replayData = replayData;
	}

	/**
	 * Returns false only when there is no application context; every other path returns true,
	 * whether the upload was skipped, failed or succeeded, because failures inside the try are
	 * caught.
	 */
	private synchronized boolean postReplay(long playerId, int oppDeal, int yTotal, int oppTotal, int opponentType,
											double yAveragePeg, double yAverageHand, double oppAveragePeg, double oppAverageHand) throws IOException {
		CribbageApp app = (CribbageApp) context.getApplicationContext();
		if(app==null) {
			return false;
		}

		HttpURLConnection httpUrlConnection = null;
		try {
			if (replayData!=null && replayData.length() > 0) {
				Log.d("CribbagePro_PostReplay", "Trying to POST a game replay...");
				if (opponentType == OpponentType.HUMAN.ordinal()) {
					return true;
				}
				// The check value is the SHA-1 of the replay's SHA-1 concatenated with the hex
				// form of the app key, so it changes if either the replay text or the key changes.
				String checkValue = CryptoUtil.generateSHA1(CryptoUtil.generateSHA1(replayData, true) + CryptoUtil.toHex(CribbageApp.keyBytes, true), true);
				StringBuilder postBuilder = new StringBuilder();
				// Integer fields are appended as they are, while the replay, the check value and
				// the doubles are URL-encoded as UTF-8 so characters such as '&' or '=' cannot
				// split a field.
				postBuilder.append("playerId=").append(playerId)
						.append("&replayValues=").append(URLEncoder.encode(replayData, "UTF-8"))
						.append("&checkValue=").append(URLEncoder.encode(checkValue, "UTF-8"))
						.append("&oppDeal=").append(oppDeal)
						.append("&yTotal=").append(yTotal)
						.append("&oppTotal=").append(oppTotal)
						.append("&opponentType=").append(opponentType)
						.append("&yAveragePeg=").append(URLEncoder.encode(String.valueOf(yAveragePeg), "UTF-8"))
						.append("&yAverageHand=").append(URLEncoder.encode(String.valueOf(yAverageHand), "UTF-8"))
						.append("&oppAveragePeg=").append(URLEncoder.encode(String.valueOf(oppAveragePeg), "UTF-8"))
						.append("&oppAverageHand=").append(URLEncoder.encode(String.valueOf(oppAverageHand), "UTF-8"))
						;
				String stringBuilder = postBuilder.toString();
				// After URL encoding the body is plain ASCII, so the platform default charset used
				// here gives the same bytes.
				byte[] postData = stringBuilder.getBytes();

				String urlString = new StringBuilder("https://www.replays.example/")
						.append("controller_").append("23").append(".php")
						.append("?v=").append("2.6.15")
						.append("&m=").append("s_replay")
						.append("&playerId=").append(playerId)
						.append("&").append("onlineVersion=").append(Integer.toString(app.isOnlineVersion() ? 1 : 0))
						.append("&").append("useCount=").append(Integer.toString(app.getUseCount()))
						.append("&").append("sdkInt=").append(Integer.toString(app.getSdkInt()))
						.append("&").append("store=").append("G")
						.toString();
				httpUrlConnection = (HttpURLConnection) new URL(urlString).openConnection();
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setDoInput(true);
				// Because Accept-Encoding is set here explicitly, the response body is
				// decompressed below according to its Content-Encoding header.
				httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				httpUrlConnection.setUseCaches(false);

				httpUrlConnection.connect();

				// POST request
				OutputStream outputStream = httpUrlConnection.getOutputStream();
				outputStream.write(postData);
				outputStream.flush();
				outputStream.close();

				int responseCode = httpUrlConnection.getResponseCode();
				// 200 represents HTTP OK
				if (responseCode == 200) {
					String contentEncoding = httpUrlConnection.getContentEncoding();
					// For example, "gzip" is wrapped in a GZIPInputStream, "deflate" in a raw
					// Inflater (nowrap true, no zlib header), and a missing or other encoding is
					// read unchanged.
					InputStream gzippedInputStream = contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip") ? new GZIPInputStream(httpUrlConnection.getInputStream()) :
							contentEncoding!=null && contentEncoding.equalsIgnoreCase("deflate") ? new InflaterInputStream(httpUrlConnection.getInputStream(), new Inflater(true)) :
									httpUrlConnection.getInputStream();

					BufferedReader response = new BufferedReader(
							new InputStreamReader(gzippedInputStream), 8192);
					String line = null;
					// The body is only scanned for "processed" to log success; its content is
					// otherwise ignored, and non-200 responses are not read at all.
					while ((line = response.readLine()) != null) {
						if(line.toLowerCase().contains("processed")) {
							Log.d("CribbagePro_PostReplay", "Game Replay POSTED");
						}
					}
					response.close();
				}
				httpUrlConnection.disconnect();
			}
		} catch (IncompatibleClassChangeError | OutOfMemoryError | Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return for human opponents, so the
			// connection is released whenever one was opened.
			if(httpUrlConnection!=null) {
				try {
					httpUrlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	@Override
	protected Long doInBackground(Double... params) {
		if (context == null) {
			return null;
		}
		Log.d("CribbagePro_PostReplay", "Uploading game replay data...");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long playerId;
		// If the id was stored as an int, getLong throws; it is then read as an int and rewritten
		// as a long, so stored int 42 becomes long 42 and later reads succeed. Failures of that
		// rewrite are ignored.
		try {
			playerId = prefs.getLong("playerId", 0);
		} catch(Exception ex) {
			playerId = prefs.getInt("playerId", 0);
			try {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.remove("playerId");
				prefsEditor.putLong("playerId", playerId);
				prefsEditor.apply();
			} catch(Exception ex2) {

			}
		}
		// An id of 0, the default when nothing is stored, means no upload is attempted.
		if (playerId > 0) {
			try {
				// Callers must pass at least eight non-null values in this order: opponent deal,
				// own total, opponent total, opponent type ordinal, then the four averages.
				postReplay(playerId, params[0].intValue(), params[1].intValue(), params[2].intValue(), params[3].intValue(),
						params[4], params[5], params[6], params[7]);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return null;
	}
}
