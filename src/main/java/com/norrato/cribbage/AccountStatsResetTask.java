/*
 * Sends one player's stats-reset request to the server on a background thread and turns the reply
 * into an integer code. doInBackground repeats sendResetRequest until a code above -199 comes back
 * or ten seconds pass. onPreExecute(Activity) and onPostExecute show and dismiss a progress dialog
 * kept in a field. -199 means no usable answer, 0 or a positive server number means success, and a
 * negated number or -99 means a reported failure.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AccountStatsResetTask extends AsyncTask<Void, Integer, Integer> {

	private static void log(String msg) {
		Log.d("CribbagePro_Upd", msg);
	}

	private long playerId;

	private ProgressDialog progressDialog;

	private String deviceId;

	private String password;

	AccountStatsResetTask(long playerId, String playerPassword, String deviceId) {
		this.playerId = playerId;
		this.deviceId = deviceId;
		this.password = playerPassword;
	}

	/**
	 * Posts the form body and returns the code from the first reply line that starts with
	 * "Processed" or "FAILED". Any exception, a non-200 status or a reply with neither line leaves
	 * -199.
	 */
	private int sendResetRequest() {
		log("Uploading player data to server for stat reset...");
		int result = -199;
		HttpURLConnection connection = null;

		BufferedReader in;

		try {
			String deviceId_enc = CryptoUtil.encrypt(
					"Crib" + this.deviceId, this.deviceId);

			String getParams = "playerId=" + this.playerId + "&sig="
					+ deviceId_enc;

			// URLEncoder.encode needs a non-null string, so a missing password is sent as an empty
			// value.
			if (password == null) {
				password = "";
			}

			String urlParams = "playerId=" + this.playerId + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&devId="
					+ this.deviceId + "&sig=" + deviceId_enc;

			String url = "https://www.cardserver.example/controller_25.php?v=2.7.18&m=accStatReset&" + getParams;
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();

			// One attempt can wait up to 8 s to connect and 8 s more to read, so it can run past
			// the retry budget in doInBackground.
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);

			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

			connection.connect();

			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());
			
			outputStream.write(urlParams.getBytes());
			outputStream.flush();
			outputStream.close();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentEncoding = connection.getContentEncoding();

				InputStream istream = null;
				// Deflate bodies use a raw Inflater with no zlib header; any other encoding is
				// read unchanged.
				if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("gzip")) {
					istream = new GZIPInputStream(connection.getInputStream());
				} else if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("deflate")) {
					istream = new InflaterInputStream(
							connection.getInputStream(), new Inflater(true));
				} else {
					istream = connection.getInputStream();
				}
				in = new BufferedReader(new InputStreamReader(istream), 8192);
				// -1 means no answer line has been read yet
				result = -1;
				String line;
				while (((line = in.readLine()) != null) && result == -1) {
					if (line.startsWith("Processed")) {
						try {
							if (line.contains("|")) {
								// For example "Processed|12" gives 12, and a bad number after the
								// bar falls back to 0.
								result = Integer.parseInt(line.split("\\|")[1]);
							} else {
								result = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
							result = 0;
						}
					} else if (line.startsWith("FAILED")) {
						if (line.contains("|")) {
							// For example "FAILED|3" gives -3; a non-numeric value throws to the
							// outer catch and yields -199.
							result = Integer.parseInt(line.split("\\|")[1]) * -1;
						} else {
							result = -99;
						}
					}
				}
				in.close();
			}
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			result = -199;
		} catch (IncompatibleClassChangeError icce) {
			icce.printStackTrace();
			result = -199;
		} catch (Exception e) {
			e.printStackTrace();
			result = -199;
		} finally {
			if (connection != null)
				try {
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// A reply with no answer line counts as a failed transfer, so doInBackground retries it.
		if (result == -1)
			result = -199;

		return result;
	}

	/**
	 * Can be called more than once, because the field is cleared after the first dismissal; a
	 * failing dismiss is only logged.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog = null;
		}
	}

	@Override
	protected Integer doInBackground(Void... a) {
		long startTime = 0;
		long totTime = 0;
		startTime = System.currentTimeMillis();
		int result = -199;
		int cnt = 0;
		while (result <= -199 && totTime < 10000L) {
			if (cnt > 0)
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			try {
				result = sendResetRequest();
			} catch (Exception e) {
				e.printStackTrace();
				result = -199;
			}
			totTime = System.currentTimeMillis() - startTime;
			cnt++;
		}
		return result;
	}

	public void onPostExecute(Integer result) {
		log("Account Update stats reset onPostExecute failureCode:" + result);

		dismissProgress();
	}


	/**
	 * Takes the Activity that shows the dialog, so it is not the no-argument hook the AsyncTask
	 * framework calls. It shows at most one dialog per task, and only while the activity is not
	 * finishing.
	 */
	protected void onPreExecute(Activity activity) {
		Log.d("CribbagePro_Upd", "Setting up progress dialog...");

			if (activity != null && progressDialog == null && !activity.isFinishing()) {
				progressDialog = ProgressDialog.show(activity, null, "Updating your account...");
			}

	}

}
