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

/**
 * <pre>
 * * @param p0 double opponent deal
 * * @param p1 double my total
 * * @param p2 double opponent total
 * * @param p3 double opponent type ordinal
 * * @param p4 double my average peg points
 * * @param p5 double my average hand points
 * * @param p6 double opponent average peg points
 * * @param p7 double opponent average hand points
 * </pre>
 */
public class PostReplayTask extends AsyncTask<Double, Integer, Long> {
	private String replayData;
	private Context context;

	public PostReplayTask(Context context,String replayData) {
		this.context = context;
		this.replayData = replayData;
	}

	/**
	 * Runs at most one upload at a time per task object. It returns false only when the
	 * application object is missing. It returns true when the upload is skipped, when it succeeds,
	 * and when an exception is caught below, so the result does not mean the server accepted the
	 * replay.
	 */
	private synchronized boolean uploadReplay(long playerId, 
			int oppDeal, int yTotal, int oppTotal, int opponentType,
			double yAveragePeg, double yAverageHand,
			double oppAveragePeg, double oppAverageHand) throws IOException {

		CribbageApp app = (CribbageApp)context.getApplicationContext();
		if(app == null) return false;

		HttpURLConnection httpurlconnection = null;
		try {	
			// Don't try to upload game data if there is none or if playing human opponents
			//
			if(replayData == null || replayData.length() <= 0) return true;
			Log.d("CribbagePro_PostReplay","Trying to POST a game replay...");
			if(opponentType == OpponentType.HUMAN.ordinal() ||
					opponentType == OpponentType.HUMAN_COMPETITIVE.ordinal()) return true;

			// So the server can check, pass in a checkValue which is
			// a SHA1 double hash of the replayData string and the hexed version of encodedSeed bytes
			//
			String data1 = CryptoUtil.generateSHA1(replayData,true);
			// The order matters: the server-side check needs SHA1(SHA1(replayData) +
			// hex(encodedSeedBytes)) built the same way. Swapping data1 and data2 gives a
			// different checkValue.
			String data2 = CryptoUtil.toHex(CribbageApp.encodedSeedBytes,true);
			String checkValue = CryptoUtil.generateSHA1(data1 + data2,true);


			// Collect all the data together
			StringBuilder urlString = new StringBuilder();
			// Strings and doubles are URL-encoded, while the ints are appended as they are. Every
			// field name must match what the server reads.
			urlString.append("playerId=")
			.append(playerId)
			.append("&")
			.append("replayValues=")
			.append(URLEncoder.encode(replayData,"UTF-8"))
			.append("&")
			.append("checkValue=")
			.append(URLEncoder.encode(checkValue,"UTF-8"))
			.append("&")
			.append("oppDeal=")
			.append(oppDeal)
			.append("&")
			.append("yTotal=")
			.append(yTotal)
			.append("&")
			.append("oppTotal=")
			.append(oppTotal)
			.append("&")
			.append("opponentType=")
			.append(opponentType)
			.append("&")
			.append("yAveragePeg=")
			.append(URLEncoder.encode(String.valueOf(yAveragePeg),"UTF-8"))
			.append("&")
			.append("yAverageHand=")
			.append(URLEncoder.encode(String.valueOf(yAverageHand),"UTF-8"))
			.append("&")
			.append("oppAveragePeg=")
			.append(URLEncoder.encode(String.valueOf(oppAveragePeg),"UTF-8"))
			.append("&")
			.append("oppAverageHand=")
			.append(URLEncoder.encode(String.valueOf(oppAverageHand),"UTF-8"));

			// After URL encoding the body is plain ASCII, so the default charset used by
			// getBytes() does not change the bytes sent.
			byte[] bytes = urlString.toString().getBytes();

			// The playerId and the app counters travel in the query string, and the replay itself
			// travels in the POST body.
			URL targetPage = new URL(
					new StringBuilder()
					.append("https://www.card-server.example/controller_25.php?v=2.7.18&m=s_replay&playerId=")
					.append(playerId)
					.append("&")
					.append("onlineVersion=")
					.append(Integer.toString(app.isOnlineVersion() ? 1 : 0))
					.append("&")
					.append("useCount=")
					.append(Integer.toString(app.getUseCount()))
					.append("&")
					.append("sdkInt=")
					.append(Integer.toString(app.getSdkInt()))
					.append("&")
					.append("store=")
					.append("G")
					.toString());



			httpurlconnection = (HttpURLConnection) targetPage.openConnection();
			httpurlconnection.setRequestMethod("POST");
			// Without setDoOutput(true), getOutputStream() refuses to hand out a stream for the
			// body.
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setDoInput(true);

			// Request gzip or deflate response encoding, server will reply accordingly
			//
			httpurlconnection.setRequestProperty("Accept-Encoding", "gzip, deflate");

			httpurlconnection.setUseCaches(false);

			// Connect
			httpurlconnection.connect();

			// Write data
			OutputStream outputStream = httpurlconnection.getOutputStream();
			outputStream.write(bytes);

			// Send request
			outputStream.flush();
			outputStream.close();

			// Check status response and if good read in data
			//
			if (httpurlconnection.getResponseCode() == 200) {
				// Determine how to read the response based on what type of encoding the server used
				//
				InputStream inputStream = null;
				String contentEncoding = httpurlconnection.getContentEncoding();
				if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")){
					inputStream = new GZIPInputStream(httpurlconnection.getInputStream());
				}else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")){
					// Inflater(true) expects raw deflate data with no zlib header. A body that
					// does not match fails to inflate and ends in the Exception catch below.
					inputStream = new InflaterInputStream(httpurlconnection.getInputStream(), new Inflater(true));
				}else{
					inputStream = httpurlconnection.getInputStream();
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream),8192);
				String tempStr = null;
				while((tempStr = br.readLine()) != null){
					// The body is only scanned for "processed" so it can be logged. What it says
					// never changes the return value.
					if(tempStr.toLowerCase().contains("processed")){
						Log.d("CribbagePro_PostReplay","Game Replay POSTED");
					}
				}
				br.close();
			}

			httpurlconnection.disconnect();

		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpurlconnection != null) {
				try {
					httpurlconnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	@Override
	protected Long doInBackground(Double... params) {
		// With no context there are no preferences to read and no application object, so nothing
		// is uploaded.
		if(context == null) return null;
		// Upload this replay for our game model data
		Log.d("CribbagePro_PostReplay","Uploading game replay data...");
		long playerId = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// getLong throws ClassCastException when the value was stored as an int. The catch
			// reads the int and then rewrites it as a long, so later reads succeed.
			playerId = sp.getLong("playerId",0);
		}catch (Exception e) {
			playerId = sp.getInt("playerId",0);
			// Correct an earlier problem storing this Long as an Int 
			try {
				SharedPreferences.Editor editor = sp.edit();
				editor.remove("playerId");
				editor.putLong("playerId", playerId);
				editor.apply();
			}catch (Exception e2) {

			}
		}

		// A missing id defaults to 0, and any id of 0 or below skips the upload.
		if(playerId > 0){
			try {
				// The order follows the class javadoc. At least eight non-null params are
				// required, or indexing and unboxing throw. The first four are truncated to int,
				// so 3.9 becomes 3.
				uploadReplay(playerId, 
						params[0].intValue(), 
						params[1].intValue(), 
						params[2].intValue(), 
						params[3].intValue(), 
						(double)params[4], 
						(double)params[5], 
						(double)params[6], 
						(double)params[7]);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
