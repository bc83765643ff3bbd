/*
 * Fetches the game's dynamic configuration from a remote server on a background thread and hands
 * any valid result to the app. The request is a POST whose body describes the device, its stored
 * preferences, the app's state and its GDPR consent state, while the URL query repeats a subset of
 * these values. Connection attempts are retried for up to about 15 seconds while no response code
 * can be read. A body is accepted only if the response code is 200 and the body is non-empty,
 * parses as JSON, and is decompressed by its declared encoding. Otherwise the result is null and
 * the current config is left alone.
 */
package com.norrato.cribbage;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.util.ConnectionTimer;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * The task runs fetchConfig from doInBackground, then passes the JSON string to the app in
 * onPostExecute, which AsyncTask runs on the UI thread.
 */
public class ConfigUpdateTask extends AsyncTask<Void, Void, String> {
	/**
	 * If this is null, fetchConfig returns null straight away and no request is made.
	 */
	private CribbageApp app = null;
	public ConfigUpdateTask(CribbageApp app) {
		this.app = app;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		logMessage("Checking for updated config...");
		String ret = null;
		try {
			ret = fetchConfig();
			if (ret == null) {
				logMessage("Invalid config - Found NULL response!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String newConfig) {
		//* Update our dynamic config if available *
		if (newConfig != null) {
			app.setDynamicConfig(newConfig);
		}
		else {
			logMessage("Skipping dynamic config update as no valid config returned from server.");
		}
		
	}
	
	/**
	 * Fetches latest configuration from server. May return null on failure.
	 * @return Latest configuration from server.
	 */
	private String fetchConfig() throws IOException {

		if (app == null) {
			return null;
		}
		
		String ret = null;
		long id = app.getMyPlayerID();
        boolean isXlDev = app.getResources().getBoolean(R.bool.use_xlarge);
        boolean isLgDev = app.getResources().getBoolean(R.bool.use_large);
        // Extra-large devices also count as hdpi and as tablets. For example, use_xlarge true with
        // use_hdpi false still sends USE_HDPI=1.
        boolean isHdpiDev = app.getResources().getBoolean(R.bool.use_hdpi) || isXlDev;
        boolean isXxxHdpiDev = app.getResources().getBoolean(R.bool.use_xxxhdpi);
        boolean isTablet = app.getResources().getBoolean(R.bool.use_tablet) || isXlDev;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
		// If no uuid is stored, the body carries an empty "s=" value.
		String deviceID = sharedPref.getString("uuid_preference", "");
		boolean bn1 = sharedPref.getBoolean("block_notification_1_preference", false);
		boolean bn2 = sharedPref.getBoolean("block_notification_2_preference", false);

		// This is the retry window measured from startTime. A new attempt starts only if this time
		// has not yet passed.
		long leastStartTime = 15 * 1000; //* Keep retrying failed requests for up to 15s
		long startTime= System.currentTimeMillis();
		long elapsedTime = 0;
		int errorCount = 0;
		int responseCode = -1;
		boolean shouldContinue = true;

		HttpURLConnection readTimeoutCatchConnection = null;
		Thread readTimeoutCatchThread = null;
		try {
			// These name=value pairs form the POST body. They are joined with "&" and are not
			// URL-encoded.
			StringBuilder paramBuilder = new StringBuilder();
			paramBuilder.append("playerId=");
			paramBuilder.append(id);
			paramBuilder.append("&");
			paramBuilder.append("onlineVersion=");
			paramBuilder.append(Integer.toString(app.isOnlineVersion() ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("useCount=");
			paramBuilder.append(Integer.toString(app.getUseCount()));
			paramBuilder.append("&");
			paramBuilder.append("sdkInt=");
			paramBuilder.append(Integer.toString(app.getSdkInt()));
			paramBuilder.append("&");
			paramBuilder.append("store=");
			paramBuilder.append("G");
			paramBuilder.append("&");
			paramBuilder.append("USE_HDPI=");
			paramBuilder.append(Integer.toString(isHdpiDev ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("USE_XL=");
			paramBuilder.append(Integer.toString(isXlDev ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("USE_LG=");
			paramBuilder.append(Integer.toString(isLgDev ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("USE_XXXHDPI=");
			paramBuilder.append(Integer.toString(isXxxHdpiDev ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("USE_TABLET=");
			paramBuilder.append(Integer.toString(isTablet ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("deviceType=1");
			paramBuilder.append("&");
			paramBuilder.append("s=");
			paramBuilder.append(deviceID);
			paramBuilder.append("&");
			paramBuilder.append("bn_1=");
			paramBuilder.append(Integer.toString(bn1 ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("bn_2=");
			paramBuilder.append(Integer.toString(bn2 ? 1 : 0));
			paramBuilder.append("&");
			paramBuilder.append("sl=");
			paramBuilder.append(Integer.toString(app.isSideLoaded() ? 1 : 0));

			// If the ad SDK is not initialized, the request reports no GDPR consent data.
			if (!MoPub.isSdkInitialized()) {
				paramBuilder.append("&");
				paramBuilder.append("gdpr=0");
			} else {
				//* *********************************
				//* Append GDPR consent state from MoPub
				//* *********************************
				try {
					final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
					// gdprApplies returns a Boolean that may be null, so it is checked before
					// unboxing. The gdpr_pac flag is sent only when GDPR applies.
					if (personalInformationManager != null && personalInformationManager.gdprApplies() != null && personalInformationManager.gdprApplies()) {
						paramBuilder.append("&");
						paramBuilder.append("gdpr=1");
						if (personalInformationManager.canCollectPersonalInformation()) {
							paramBuilder.append("&");
							paramBuilder.append("gdpr_pac=1");
						} else {
							paramBuilder.append("&");
							paramBuilder.append("gdpr_pac=0");
						}
					} else {
						paramBuilder.append("&");
						paramBuilder.append("gdpr=0");
					}
					//* **************
					//* End GDPR consent state
					//* **************
				} catch (Exception e) {
					// Any failure while reading consent falls back to gdpr=0, so the request still
					// goes out.
					e.printStackTrace();
					paramBuilder.append("&");
					paramBuilder.append("gdpr=0");
				}
			}

			byte[] paramAsBytes = paramBuilder.toString().getBytes();

			//* get config request
			String strURL = "https://www.service.example/config/getConfig.php?v=2.6.15&playerId=" + id
					+ "&"
					+ "onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0)
					+ "&"
					+ "useCount=" + Integer.toString(app.getUseCount())
					+ "&"
					+ "sdkInt=" + Integer.toString(app.getSdkInt())
					+ "&"
					+ "store=" + "G"
					+ "&"
					+ "sl=" + Integer.toString(app.isSideLoaded() ? 1 : 0);

			// Only playerId, onlineVersion, useCount, sdkInt, store and sl go in the query string;
			// every other value is sent only in the body.
			URL url = new URL(strURL);

			// Each pass makes one attempt. Only a failed read of the response code inside the time
			// window leads to another pass. An IOException from connect or the write leaves the
			// loop through the outer catch and ends with null.
			while (shouldContinue) {
				shouldContinue = false;
				// Before a retry, the previous timer thread is interrupted and the previous
				// connection is closed, then the task waits 500 ms.
				if (errorCount > 0) {
					if (readTimeoutCatchThread != null) {
						try {
							readTimeoutCatchThread.interrupt();
						} catch (Exception e) { }
					}

					try {
						readTimeoutCatchConnection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					readTimeoutCatchConnection = null;

					System.gc();
					//* Wait briefly before retrying
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						//* It is safe to not handle this
					}
				}

				// A new connection is opened on every pass, because an HttpURLConnection cannot be
				// reused once its request has been sent.
				readTimeoutCatchConnection = (HttpURLConnection) url.openConnection();
				readTimeoutCatchConnection.setConnectTimeout(15000);
				readTimeoutCatchConnection.setReadTimeout(15000);
				// A ConnectionTimer thread is started for each attempt with this thread, the
				// connection and 15000 ms. It is interrupted before the next retry and again in
				// the finally block.
				readTimeoutCatchThread = new Thread(new ConnectionTimer("reloadConfig", Thread.currentThread(), readTimeoutCatchConnection, 15000L));
				readTimeoutCatchThread.start();
				readTimeoutCatchConnection.setRequestMethod("POST");
				readTimeoutCatchConnection.setDoOutput(true);
				readTimeoutCatchConnection.setDoInput(true);
				// Asking for gzip or deflate means the response must be decoded from the
				// Content-Encoding header further down.
				readTimeoutCatchConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				readTimeoutCatchConnection.setUseCaches(false);
				readTimeoutCatchConnection.connect();
				OutputStream out = readTimeoutCatchConnection.getOutputStream();
				out.write(paramAsBytes);
				out.flush();
				out.close();
				try {
					// If the response code cannot be read, it is set to -1, which is the only
					// value the retry check acts on.
					responseCode = readTimeoutCatchConnection.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
					responseCode = -1;
				}

				elapsedTime = System.currentTimeMillis() - startTime;
				// For example, if the first attempt fails at 3000 ms, then 3000 < 15000 and the
				// loop runs again. A failure at 16000 ms ends the loop, and the response code
				// stays -1.
				if (responseCode < 0 && elapsedTime < leastStartTime) {
					shouldContinue = true;
				}
				// This counts every attempt, including one that succeeds. It only decides whether
				// the cleanup before a retry runs.
				errorCount++;
			}

			//* If we get a 200 response, parse JSON
			if (responseCode == 200) {
				// The Content-Encoding header chooses the decoder: gzip, deflate, or none when the
				// header is missing or holds another value.
				String defInput = readTimeoutCatchConnection.getContentEncoding();
				// Inflater(true) reads raw deflate data with no zlib header or checksum.
				InputStream in = (defInput != null && defInput.equalsIgnoreCase("gzip")) ? new GZIPInputStream(readTimeoutCatchConnection.getInputStream()) :
						(defInput != null && defInput.equalsIgnoreCase("deflate")) ? new InflaterInputStream(readTimeoutCatchConnection.getInputStream(), new Inflater(true)) :
								readTimeoutCatchConnection.getInputStream();
				//* Read response data
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in),
						8192);
				StringBuilder responseBuilder = new StringBuilder();
				String line;
				// readLine drops line breaks, so a multi-line JSON body is joined into one line.
				// JSON parsing still accepts this.
				while ((line = reader.readLine()) != null) {
					responseBuilder.append(line);
				}
				reader.close();
				// An empty body becomes null. A body that is not valid JSON throws from the
				// JSONObject constructor, and the catch below turns that into null.
				if (responseBuilder.length() > 0) {
					ret = responseBuilder.toString();
					//* Throws a parse exception if anything other than valid JSON
					new JSONObject(ret);
				} else {
					ret = null;
				}
			} else {
				logMessage("Invalid response from server responseCode:" + responseCode);
				ret = null;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			logMessage("Failed to load Config from server due to SocketTimeoutException: " + e.getMessage() + " - FAILED TO LOAD Config!!! *******");
			ret = null;
		} catch (StackOverflowError | IncompatibleClassChangeError | Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			// The timer thread and connection of the last attempt are released on every path,
			// whether it succeeded or failed.
			if (readTimeoutCatchThread != null) {
				try {
					readTimeoutCatchThread.interrupt();
				} catch (Exception ignored) {}
			}
			if (readTimeoutCatchConnection != null) {
				try {
					readTimeoutCatchConnection.disconnect();
				} catch (Exception ignored) {}
			}
		}

		return ret;
	}

	/**
	 * Every message from this task goes to the debug log under one tag.
	 */
	private static void logMessage(String message) {
		Log.d("CribbagePro_CONF", message);
	}
}
