/*
 * Runs a player stat reset against a remote server on a background thread and yields an integer
 * result code. doInBackground calls resetStats repeatedly, 500 ms apart, until a code above -199
 * comes back or ten seconds have passed. resetStats POSTs the player id, password, device id and
 * signature, then reads the first "Processed" or "FAILED" line of the reply.
 * onPreExecute(Activity) is an overload that AsyncTask does not call, so the caller must invoke it
 * to show the dialog that onPostExecute dismisses.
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

public class StatResetTask extends AsyncTask<Void, Integer, Integer> {
	private long playerId = 0l;
	private String deviceId = null;
	private String password = null;
	private ProgressDialog progressDialog = null;
	
	StatResetTask(long playerId, String password, String deviceId) {
		this.playerId = playerId;
		this.deviceId = deviceId;
		this.password = password;
	}
	
	private int resetStats() {
		// -199 marks timeouts, network errors, non-200 replies and replies with no result line;
		// doInBackground retries on any code at or below it.
		int ret = -199; 
		logMessage("Uploading player data to server for stat reset...");
		HttpURLConnection conn = null;
		try {
			// The signature is sent twice: as is in the query string, and URL-encoded in the POST
			// body.
			String sig = CryptoUtil.encrypt("Crib"+deviceId,deviceId);
			String sigParams = "playerId="+ playerId +"&sig=" + sig;
			// URLEncoder.encode throws on a null string, so a missing password is sent as an empty
			// value.
			if(password == null)
				password = "";
			String params = "playerId="+ playerId +"&password="+URLEncoder.encode(password, "UTF-8")+"&devId="+URLEncoder.encode(String.valueOf(deviceId), "UTF-8")+"&sig=" + URLEncoder.encode(String.valueOf(sig), "UTF-8");
			URL url = new URL("https://www.game-server.example/controller_23.php?v=2.6.15&m=accStatReset&"+sigParams);
			conn = (HttpURLConnection)url.openConnection();
			// Each attempt may wait up to 8 s to connect and 8 s to read, so one attempt can
			// outlast the 10 s retry window.
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            dos.write(params.getBytes());
            dos.flush();
            dos.close();

            //get the response
            int responseCode = conn.getResponseCode();

            if(responseCode == 200) {
            	String contentEncoding = conn.getContentEncoding();
            	InputStream instream = null;
            	// The body is decoded by hand according to Content-Encoding, matching the
            	// encodings offered in Accept-Encoding.
            	if ( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) { //$NON-NLS-1$
                    instream = new GZIPInputStream(conn.getInputStream());
                } else if ( contentEncoding != null && contentEncoding.equalsIgnoreCase( "deflate" ) ) { //$NON-NLS-1$
                    // Inflater(true) reads raw deflate data with no zlib header.
                    Inflater infl = new Inflater( true );
                    instream = new InflaterInputStream( conn.getInputStream(), infl );
                } else {
                	instream = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream),8192);
                // -1 means no result line has been read yet
                ret = -1;
                
                String line = null;
                // Parsing stops at the first result line, since ret leaves -1: "Processed|3" gives
                // 3, "Processed" or "Processed|x" gives 0, "FAILED|5" gives -5, "FAILED" gives
                // -99.
                while((line = reader.readLine()) != null && ret == -1) {
                	if(line.startsWith("Processed")) {
                		if(line.contains("|")) {
                			try {
                				String[] lineOut = line.split("\\|");
                				ret = Integer.parseInt(lineOut[1]);
                			} catch(Exception e) {
                				e.printStackTrace();
                				ret = 0;
                			}
                		} else {
                			ret = 0;
                		}
                	} else if(line.startsWith("FAILED")) {
                		if(line.contains("|")) {
							String[] lineOut = line.split("\\|");
							// Failure codes are negated, so "FAILED|200" yields -200, which is at
							// or below -199 and is retried; a non-numeric code throws and ends up
							// as -199.
							ret = (Integer.parseInt(lineOut[1])*-1);
						} else {
							ret = -99;
                		}
                	}
                }
                reader.close();
            }
            conn.disconnect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			ret = -199;
		} catch (IncompatibleClassChangeError icce) {
			icce.printStackTrace();
			ret = -199;
		} catch(Exception e) {
			e.printStackTrace();
			ret = -199;
		} finally {
			if(conn != null)
				try { conn.disconnect(); } catch(Exception e) { e.printStackTrace(); }
		}
		// A reply with no matching line leaves the -1 sentinel, which becomes -199 so it is
		// retried.
		if(ret == -1)
			ret = -199;
		return ret;
	}	
	
	@Override
	public void onPostExecute(Integer failureCode) {
		logMessage("Account Update stats reset onPostExecute failureCode:"+failureCode);
		// The result code is only logged; the dialog is dismissed whatever it is.
		dismissProgress();
	}
	
	protected void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			// Clearing the reference makes repeat calls no-ops and lets onPreExecute show a fresh
			// dialog.
			progressDialog = null;
		}
	}

	protected void onPreExecute(Activity act) {
		Log.d("CribbagePro_Upd", "Setting up progress dialog...");
		// If the progress dialog is null then show the loading dialog
		if (act != null) {
			// No dialog is attached to an activity that is already finishing.
			if (progressDialog == null && !act.isFinishing()) {
				// This call defaults the dialog to not cancelable and not-indeterminate
				progressDialog = ProgressDialog.show(act, null, "Updating your account...");
			}
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// set up long task loop to retry for 10 seconds
		long startTime = System.currentTimeMillis();
		long duration = 0;
		int retry = 0;
		int retCode = -199; // Start at failed
		// Example: an attempt timing out after 8 s leaves 8000 ms elapsed, so one more runs after
		// 500 ms; if it also fails near 16.5 s, the loop ends and -199 is returned.
		while (retCode <= -199 && duration < 10000) {
			if(retry > 0) {
				try {
					Thread.sleep(500);
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			try {
				retCode = resetStats();
			} catch(Exception e) {
				e.printStackTrace();
				retCode = -199;
			}
			// Elapsed time is checked only between attempts, so the last attempt may finish well
			// past 10 s.
			duration = System.currentTimeMillis() - startTime;
			retry++;
		}
		return retCode;
	}
	
	private static void logMessage(String msg) {
		Log.d("CribbagePro_Upd", msg);
	}

}
