/*
 * Changes a player's password on the game server from a background thread while a progress dialog
 * covers the screen. onPreExecute shows the dialog on the UI thread. doInBackground then calls
 * requestPasswordChange repeatedly until the server gives a definite answer or about four seconds
 * pass, and onPostExecute dismisses the dialog. The player id and both passwords are fixed at
 * construction and shared by every attempt. The Boolean result is true only when a response line
 * equals Processed.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 *
 * This is an asynchronous task to handle changing passwords.  A progress dialog is shown while it is processing to
 *  prevent the user from wandering off.
 *
 * The constructor takes the playerId, oldPassword and newPassword.
 * The result to post execute is not used.
 */
public class PasswordChangeTask extends AsyncTask<Object, Integer, Boolean>
{
	protected Activity activity;
	protected long playerId;
	protected String oldPassword;
	protected String newPassword;

	protected ProgressDialog progressDialog;
	
	public PasswordChangeTask(Activity activity, long playerId, String oldPassword, String newPassword)
	{
		Log.d("CribbagePro_PassChange", "Building Password Change...");
		this.activity = activity;
		this.playerId = playerId;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	/**
	 * Performs one POST with the player id in both the query string and the body, and maps the
	 * outcome to a code. It returns 0 when a response line equals Processed and 1 when a line
	 * starts with FAILED. A 200 response with neither gives -1. A non-200 status gives -99, as
	 * does any exception, which is caught here and leaves the initial value.
	 */
	private int requestPasswordChange() throws IOException
	{
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		
		int result = -99;
		
		try {
			StringBuffer urlStringBuffer = new StringBuffer();
		    urlStringBuffer.ensureCapacity(225);
		    urlStringBuffer.append("https://www.cardgame.example/controller_23.php");
		    urlStringBuffer.append("?v=");
		    urlStringBuffer.append("2.6.15");
		    urlStringBuffer.append("&m=changePass&playerId=");
		    urlStringBuffer.append(playerId);
			String urlString = urlStringBuffer.toString();
	 		URL url = new URL(urlString);
	 		
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

			StringBuffer postDataBuffer = new StringBuffer();
		    postDataBuffer.append("playerId=");
		    postDataBuffer.append(playerId);
		    postDataBuffer.append("&oldPass=");
		    // Both passwords are URL-encoded as UTF-8.
		    postDataBuffer.append(URLEncoder.encode(oldPassword, "UTF-8"));
		    postDataBuffer.append("&newPass=");
		    postDataBuffer.append(URLEncoder.encode(newPassword, "UTF-8"));
		    postDataBuffer.append("&");
			String urlParameters = postDataBuffer.toString();

			// After URL-encoding the body holds only ASCII characters, so the default charset used
			// by getBytes does not change it.
			byte[] postData = urlParameters.getBytes();
			
			connection.connect();

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.write(postData);
			outputStream.flush();
			outputStream.close();

			if (connection.getResponseCode() == 200) {
				// look at type of response
				String encoding = connection.getContentEncoding();
				InputStream inputStream;
				// create the appropriate stream wrapper based on
				// the encoding type
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(connection.getInputStream());
				} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
					// Inflater(true) reads raw deflate data without a zlib header.
					inputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
				} else {
					inputStream = connection.getInputStream();
				}

				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8192);
				String line;
				// -1 until the server reports success (0) or failure (1)
				result = -1;
				// Stops at the first line that decides the result, so lines after it are not read.
				while (result == -1 && ((line = rd.readLine()) != null)) {
					if (line.equalsIgnoreCase("Processed")) {
						result = 0;
					} else if (line.startsWith("FAILED")) {
						result = 1;
					}
				}
				rd.close();
			} else {
				result = -99;
			}
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The field is cleared after dismissing, so a second call, or a call when no dialog was shown,
	 * does nothing.
	 */
	protected void dismissProgress() 
	{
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
	public void onPostExecute(Boolean result) 
	{
		dismissProgress();
	}
	
	@Override
	protected void onPreExecute()
	{
Log.d("CribbagePro_PassChange", "Setting up progress dialog...");
		// No dialog is created when the activity is already finishing; dismissProgress tolerates
		// the resulting null.
		if (progressDialog == null) {
			if (!activity.isFinishing()) {
				progressDialog = ProgressDialog.show(activity, null, "Processing request...");	
			}
		}
	}
		
	@Override
	protected Boolean doInBackground(Object... dummys) 
	{
		long startTime = System.currentTimeMillis();
Log.d("CribbagePro_PassChange", "Starting change loop");
		int iteration = 0;
		int retVal = -1;
		long waited = 0;
		// Only negative codes are retried, so a FAILED reply (1) ends the loop at once. The first
		// attempt runs immediately and later ones after a one-second sleep. With fast requests,
		// attempts start near 0, 1, 2, 3 and 4 seconds before waited reaches 4000.
		while ((retVal < 0) && (waited < 4000) && !activity.isFinishing()) {
			if (activity.isFinishing()) {
				return false;
			}
			if (iteration > 0) {
				try {
Log.d("CribbagePro_PassChange", "Sleeping...");
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if ((retVal < 0) && !activity.isFinishing()) {
				try {
					retVal = requestPasswordChange();
				} catch (IOException e) {
					e.printStackTrace();
					retVal = -99;
				}
			}
			
			waited = System.currentTimeMillis() - startTime;
			iteration++;
		}
		
Log.d("CribbagePro_PassChange", "Done trying change password loop with wait of:" + waited);
		return (retVal == 0);
	}
}
