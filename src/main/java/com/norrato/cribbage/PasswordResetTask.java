/*
 * Asks the game server to reset a player's password from a background thread while a progress
 * dialog covers the screen. The caller passes a Player to execute. doInBackground reads its id and
 * name and calls requestPasswordReset in a retry loop limited to about four seconds. This runs
 * between onPreExecute showing the dialog and onPostExecute dismissing it. The task's Boolean
 * result is true only when a response line equals Processed.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.model.Player;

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
 * This is an asynchronous task to handle resetting passwords.  A progress dialog is shown while it is processing to
 *  prevent the user from wandering off.
 *
 * The input parameter is a Player.  The result to post execute is not used.
 */
public class PasswordResetTask extends AsyncTask<Player, Integer, Boolean>
{
	protected Activity activity;
	protected ProgressDialog progressDialog;
	
	public PasswordResetTask(Activity activity)
	{
		Log.d("CribbagePro_PassReset", "Building Password Reset...");
		this.activity = activity;
	}

	/**
	 * Sends one POST and returns 0 for a Processed line and 1 for a line starting with FAILED. A
	 * 200 reply containing neither gives -1. A non-200 status gives -99, as does any exception,
	 * which is caught here. The player id goes in both the URL and the body.
	 */
	private int requestPasswordReset(long playerId, String email) throws IOException
	{
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		
		try {
			StringBuffer urlStringBuffer = new StringBuffer();
		    urlStringBuffer.ensureCapacity(225);
		    urlStringBuffer.append("https://www.cardgame.example/controller_23.php");
		    urlStringBuffer.append("?v=");
		    urlStringBuffer.append("2.6.15");
		    urlStringBuffer.append("&m=resetPass&playerId=");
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
		    postDataBuffer.append("&");
		    // With a null email the body carries only the player id, for example playerId=42&.
		    if (email != null) {
			    postDataBuffer.append("name=");
		    	postDataBuffer.append(URLEncoder.encode(email, "UTF-8"));
			    postDataBuffer.append("&");
		    }
			String urlParameters = postDataBuffer.toString();

			byte[] postData = urlParameters.getBytes();
			
			connection.connect();

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.write(postData);
			outputStream.flush();
			outputStream.close();

			int result;
			if (connection.getResponseCode() == 200) {
				// look at type of response
				String encoding = connection.getContentEncoding();
				InputStream inputStream;
				// create the appropriate stream wrapper based on
				// the encoding type
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(connection.getInputStream());
				} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
					// Inflater(true) expects raw deflate data with no zlib header.
					inputStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
				} else {
					inputStream = connection.getInputStream();
				}

				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8192);
				String line;
				// -1 until the server reports success (0) or failure (1)
				result = -1;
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
			
			if (connection != null) {
				return result;
			}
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
		
		return -99;
	}
	
	/**
	 * Clears the field after dismissing, so repeated calls, or a call when no dialog was shown, do
	 * nothing.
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
Log.d("CribbagePro_PassReset", "Setting up progress dialog...");
		if (progressDialog == null) {
			// No dialog is created for a finishing activity; dismissProgress handles the resulting
			// null.
			if (!activity.isFinishing()) {
				progressDialog = ProgressDialog.show(activity, null, "Processing request...");	
			}
		}
	}
	
	@Override
	protected Boolean doInBackground(Player... players) 
	{
		long startTime = System.currentTimeMillis();
Log.d("CribbagePro_PassReset", "Starting reset loop");
		int iteration = 0;
		int retVal = -1;
		long waited = 0;
		// Only negative codes are retried, so a FAILED reply returns false at once. Every attempt
		// after the first waits one second. After about four seconds of elapsed time the loop
		// stops and reports false unless the last code was 0.
		while ((retVal < 0) && (waited < 4000) && !activity.isFinishing()) {
			if (activity.isFinishing()) {
				return false;
			}
			if (iteration > 0) {
				try {
Log.d("CribbagePro_PassReset", "Sleeping...");
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if ((retVal < 0) && !activity.isFinishing()) {
				try {
					Player player = null;
					// execute must be given at least one Player; only the first is used.
					player = players[0];
					// The player's name is passed as the email argument and sent as the name field
					// of the body.
					retVal = requestPasswordReset(player.getPlayerId(), player.getName());
				} catch (IOException e) {
					e.printStackTrace();
					retVal = -99;
				}
			}
			
			waited = System.currentTimeMillis() - startTime;
			iteration++;
		}
		
Log.d("CribbagePro_PassReset", "Done trying reset loop with wait of:" + waited);
		return (retVal == 0);
	}
}
