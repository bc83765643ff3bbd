/*
 * Sends an account-deletion request to the game server on a background thread and reduces the
 * reply to a single integer code. doInBackground calls sendDeleteRequest repeatedly. Each call
 * POSTs the player id, the URL-encoded password, the device id and a signature made by
 * CryptoUtil.encrypt, then scans the reply, which may be compressed, for a Processed or FAILED
 * line. A result of -199 or lower means a transport failure or no usable status, and it triggers
 * another attempt. The progress dialog appears only if a caller invokes onPreExecute(Activity),
 * and onPostExecute dismisses it on the UI thread.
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

public class AccountDeleteTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = "CribbagePro_Upd";
	private long playerId;
	private String password;
	private String deviceId;
	private ProgressDialog progressDialog;
	
	AccountDeleteTask(long playerId, String password, String deviceId) {
		this.playerId = playerId;
		this.deviceId = deviceId;
		this.password = password;
	}
	
	private int sendDeleteRequest() {
		// -199 is the transport-failure code and it stays unless a 200 reply is read, so
		// exceptions, timeouts and other status codes all return it.
		int failureCode = -199;
		logMessage("Uploading player data to server for account delete...");
		
		HttpURLConnection urlConnection = null;
		// Send Request
		try {
			// The key is the first 16 characters of "Crib" plus the device id, and the plaintext
			// is the device id itself, encoded as uppercase hex; an id shorter than 12 characters
			// makes the substring throw, which the catch below turns into -199.
			String encrypted = CryptoUtil.encrypt("Crib" + deviceId, deviceId);
			String auth = "playerId=" + playerId + "&sig=" + encrypted;
			if (password == null)
				password = "";

			URL url = new URL("https://www.game-server.example/controller_23.php?v=2.6.15&m=accDel&" + auth);
			String data = "playerId=" + playerId + "&password=" + URLEncoder.encode(password, "UTF-8") + "&devId=" + deviceId + "&sig=" + encrypted;
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(8000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			
			urlConnection.connect();
			
			//Send request
			DataOutputStream dos = new DataOutputStream (urlConnection.getOutputStream());
			dos.write(data.getBytes());
			dos.flush();
			dos.close();
	        	        
	        // Any other status code skips reading, leaving -199 so that doInBackground tries
	        // again.
	        if (urlConnection.getResponseCode() == 200) {		        
		        //Get Response  
		        String encoding = urlConnection.getContentEncoding();
		    	InputStream is;
		    	if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
		    		is = new GZIPInputStream(urlConnection.getInputStream());
		    	} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
		    		is = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
		    	} else {
		    		is = urlConnection.getInputStream();
		    	}
		    	
		        BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
		        
		        String line;
		        // -1 means no status line has been seen yet; the loop ends at the first line that
		        // replaces it.
		        failureCode = -1;
		        // Read until a status line has set the result
		        while (((line = rd.readLine()) != null) && (failureCode == -1)) {
		        	if (line.startsWith("Processed")) {
		        		try {
		        			if (line.contains("|")) {
		        				// For example "Processed|7" yields 7, a bare "Processed" yields 0,
		        				// and an unparsable field also falls back to 0.
		        				failureCode = Integer.parseInt(line.split("\\|")[1]);
		        			} else {
		        				failureCode = 0;
		        			}
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        			failureCode = 0;
		        		}
		        	} else if (line.startsWith("FAILED")) {
			        	if (line.contains("|")) {
			        		int errorCode = Integer.parseInt(line.split("\\|")[1]);
							// Failure codes become negative, so "FAILED|3" gives -3; a non-numeric
							// field throws out to the outer catch, which gives -199.
							failureCode = errorCode * -1;
			        	} else {
			        		failureCode = -99;
			        	}
		        	}
		        }
		        rd.close();
	        }
			
	        // Disconnect
	        urlConnection.disconnect();	        
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			failureCode = -199;
		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();	
			failureCode = -199;
		} catch (Exception e1) {
			e1.printStackTrace();
			failureCode = -199;
		} finally {
		      if(urlConnection != null) {
		    	  try {
		    		  urlConnection.disconnect();
		    	  } catch (Exception ex) {
		    		  ex.printStackTrace();
		    	  }
		      }
		}
		
		// No status line read counts as a failed request
		return failureCode == -1 ? -199 : failureCode;
	}
	
	/**
	 * The field is cleared even if dismiss throws, so later calls do nothing.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			progressDialog = null;
		}
	}
	
	 @Override
	 public void onPostExecute(Integer failureCode) {
		 logMessage("Account Update account delete onPostExecute failureCode:" + failureCode);
		 dismissProgress();
	 }
	
	 /**
	  * This overload takes an Activity and so does not override AsyncTask's no-argument
	  * onPreExecute; the framework will not call it, so a caller must invoke it on the UI thread
	  * before execute to get a dialog.
	  */
	 protected void onPreExecute(Activity activity) {	
		 Log.d(TAG, "Setting up progress dialog...");
		 if (activity != null && progressDialog == null && !activity.isFinishing()) {				
			progressDialog = ProgressDialog.show(activity, null, "Updating your account...");
		 }
	 }
	
	@Override
	protected Integer doInBackground(Void... params) {
		long startTime = System.currentTimeMillis();
		int i = 0;
		int failureCode = -199;
		// Retries only while the result is -199 or lower, and starts no new attempt after 10
		// seconds; each attempt can wait 8 s to connect and 8 s to read, so the total can run well
		// past 10 s.
		while (failureCode <= -199 && (System.currentTimeMillis() - startTime) < 10000) {
			// On subsequent attempts, wait briefly before retrying
			if (i > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				failureCode = sendDeleteRequest();
			} catch (Exception e) {
				e.printStackTrace();
				failureCode = -199;
			}			
			i++;
		}
		
	    return failureCode;
	}
	
	private static void logMessage(String message) {
		Log.d(TAG, message);
	}
}
