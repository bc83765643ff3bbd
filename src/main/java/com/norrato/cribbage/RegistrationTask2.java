/*
 * Registers a player with a server in the background: it posts the player's fields as a form,
 * reads the server's line-based reply and updates the same player object. onPreExecute shows a
 * progress dialog, doInBackground calls transferRegistration repeatedly with a one-second pause,
 * and onPostExecute dismisses the dialog. The player's id carries the outcome: a non-negative id
 * is success and negative values are error codes. Only -99, or having no player yet, leads to
 * another attempt.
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
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class RegistrationTask2 extends AsyncTask<Player, Long, Player> {

	/**
	 * Used to show the dialog and checked before each attempt so retries stop once the activity is
	 * finishing.
	 */
	protected Activity activity;

	protected ProgressDialog progressDialog; // Progress Dialog

	/** Upload Timeout in MILLIseconds **/
	private final long TIMEOUT = 4000;
	
	/** Sleep Time in MILLIseconds **/
	private final long SLEEP_TIME = 1000;
	
	public RegistrationTask2(Activity activity) {
		log("Building Registration...");
		
		this.activity = activity;
	}

	/**
	 * Reads reply lines until one moves returnPlayerId off -1. A
	 * "Processed|id|name|avatarId|email" line copies those fields into the player. A "Processed"
	 * line that can't be parsed gives -2. "FAILED|n" gives -n. A bare FAILED, a non-200 status,
	 * any exception or no matching line gives -99.
	 */
	private Player transferRegistration(Player player) throws IOException {
		if (player == null) {
			return null;
		}
		
		long playerId = player.getPlayerId();
		String name = player.getName();
		String password = player.getPassword();
		String simId = player.getSimSerial();
		
		// -1 means no matching line has been read yet, and both the read loop and the check after
		// it depend on this sentinel.
		long returnPlayerId = -1;

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		
		byte[] buffer;
		int maxBufferSize = 8192;
		String urlString = "https://www.cardserver.example/controller_23.php?v=2.6.15&m=transRegister&playerId=" + playerId;

		try {
			// open a URL connection to the Servlet
			URL url = new URL(urlString);
			// Open a HTTP connection to the URL
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST"); // Use a post method.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Asking for compressed replies is why the response stream is later wrapped according
			// to its content encoding.
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			
			StringBuilder postData = new StringBuilder();
			postData.append("playerId=").append(playerId).append("&");
			postData.append("name=").append(URLEncoder.encode(name)).append("&");
			postData.append("password=").append(URLEncoder.encode(password)).append("&");
			postData.append("simSerial=").append(URLEncoder.encode(simId)).append("&");
			
			// OAuth fields are sent only when an application id is set, and the other OAuth values
			// are then encoded or formatted without null checks.
			if (player.getOauthApplicationId() != null) {
				postData.append("oauth_applicationid=").append(URLEncoder.encode(player.getOauthApplicationId())).append("&");
				postData.append("oauth_userid=").append(URLEncoder.encode(player.getOauthUserId())).append("&");
				postData.append("oauth_token=").append(URLEncoder.encode(player.getOauthToken())).append("&");
				
				// Both timestamps are formatted in the device's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				postData.append("oauth_expires=").append(URLEncoder.encode(sdf.format(player.getOauthExpires()))).append("&");
				postData.append("oauth_lastrefresh=").append(URLEncoder.encode(sdf.format(player.getOauthLastRefresh()))).append("&");
			}
			
			buffer = postData.toString().getBytes();

			conn.connect();
			
			// Stream for sending the form data
			dos = new DataOutputStream(conn.getOutputStream());

			// Write the form data to the stream
			dos.write(buffer);
			dos.flush();
			dos.close();

			// Get data stream as input from the server
			BufferedReader br = null;
			String line = null;

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				String encoding = conn.getContentEncoding();
				InputStream inStr = null;
				
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					inStr = new GZIPInputStream(conn.getInputStream());
				} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
					// Passing true makes the Inflater read raw deflate data with no zlib header.
					inStr = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
				} else {
					inStr = conn.getInputStream();
				}
				
				br = new BufferedReader(new InputStreamReader(inStr), maxBufferSize);
				// Read until a line has produced a result
				while ((line = br.readLine()) != null && returnPlayerId == -1) {
					log("Processing line:" + line);
					
					if (line.startsWith("Processed")) {
						// Processed|playerId|name|avatarId|email
						try {
							if (line.contains("|")) {
								String[] components = line.split("\\|");
								// A reply needs at least five fields, and fewer falls through to
								// the -2 result below.
								if (components.length > 4) {
									long tmpPlayerId = Long.parseLong(components[1]);
									String playerName = components[2];
									int avatarImageId = Integer.parseInt(components[3]);
									String playerEmail = components[4];
									
									returnPlayerId = tmpPlayerId;
									player.setPlayerId(tmpPlayerId);
									player.setName(playerName);
									player.setEmail(playerEmail);
									player.setAvatarId(avatarImageId);
									// Skips the -2 assignment, and the loop then ends because
									// returnPlayerId is set.
									continue;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						returnPlayerId = -2;
					} else if (line.startsWith("FAILED")) {
						log("TransferRegistration failed:" + line);
						
						if (line.contains("|")) {
							String[] components = line.split("\\|");
							
							// For example, "FAILED|3" gives -3. A non-numeric second field throws,
							// and the outer handler turns that into -99.
							returnPlayerId = Long.parseLong(components[1]) * -1;
						} else {
							returnPlayerId = -99;
						}
					}
				}
				br.close();
			} else {
				returnPlayerId = -99;
			}
			
			conn.disconnect();
		} catch(Exception e) {
			e.printStackTrace();
			returnPlayerId = -99;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A 200 reply with no Processed or FAILED line is treated as a retryable failure.
		if (returnPlayerId == -1) {
			returnPlayerId = -99;
		}
		// Only error codes overwrite the id, because on success it was already set from the reply.
		if (returnPlayerId < 0) {		
			player.setPlayerId(returnPlayerId);
		}
		
		return player;
	}
	
	protected void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			
			// Clearing the field lets a later onPreExecute show a new dialog.
			progressDialog = null;
		}
	}
	
	//////////////////////////////////////////////////////
	// LOGGING
	//////////////////////////////////////////////////////
	
	public void log(String msg) {
		if (msg != null && msg.length() > 0) {
			Log.d("CribbagePro_TransferReg", msg);
		}
	}
	
	//////////////////////////////////////////////////////
	// ASYNC TASK METHODS
	//////////////////////////////////////////////////////
	
	public void onPostExecute(Player player) {
		// The dialog is dismissed whatever the result, including null.
		dismissProgress();
	}

	@Override
	protected void onPreExecute() {
		log("Setting up progress dialog...");
		
		// Display a Progress dialog before Upload task starts
		if (progressDialog == null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, null, "Registering your account...");
		}
	}

	@Override
	protected Player doInBackground(Player... players) {
		Player player = null;
		// A failed attempt leaves -99 in the player's id, so this value is restored before the
		// next try. A null input uses 0.
		long originalId = players[0] != null ? players[0].getPlayerId() : 0;
		
		long start = System.currentTimeMillis();
		long time = 0;

		log("Starting registration transfer loop");
		
		int count = 0;
		// There is no pause before the first attempt. Elapsed time is measured after each attempt,
		// so a new attempt starts only while less than 4000 ms have passed.
		while ((player == null || player.getPlayerId() == -99) && time < TIMEOUT && !activity.isFinishing()) {
			if (activity.isFinishing()) {
				return null;
			}
			
			if (count > 0) {
				try {
					log("Sleeping...");
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}

			if ((player == null || player.getPlayerId() == -99) && !activity.isFinishing()) {
				try {
					if (player != null) {
						// The returned player is the same object as players[0], so this undoes the
						// -99 written by the last attempt.
						player.setPlayerId(originalId);
					}
					player = transferRegistration(players[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			time = System.currentTimeMillis() - start;
			count ++;
		}
		
		//Found an ID
		if (player != null && player.getPlayerId() >= 0) {
			return player;
		}
		
		return null;
	}
}
