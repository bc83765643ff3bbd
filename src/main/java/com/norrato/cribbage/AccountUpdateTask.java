/*
 * Pushes a player's account details to a remote game server on a background thread and then tells
 * the user how it went. doInBackground calls uploadPlayer again and again until the result is
 * above -199 or ten seconds have passed. uploadPlayer builds a signed query string and a POST
 * body, reads the reply line by line and turns it into an integer code. onPreExecute and
 * onPostExecute run on the UI thread around that work: they show and dismiss a progress dialog,
 * then show a toast or a dialog chosen by the code. The activity reference is used in all three
 * phases and is cleared once the result has been handled.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.PlayerNameAddress;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AccountUpdateTask extends AsyncTask<Player, Integer, Integer> {

	/**
	 * Used for the dialogs, the toasts and the default preferences; set to null at the end of
	 * onPostExecute.
	 */
	protected Activity activity = null;

	/**
	 * When false, onPreExecute creates no dialog and onPostExecute only logs, with no toast or
	 * dialog.
	 */
	protected boolean showProgress = false;
	/**
	 * When true, uploadPlayer writes the doPlayerUpdate flag after each attempt: true on a
	 * negative result, false otherwise.
	 */
	protected boolean savePreference = false;

	/**
	 * Body of the completion dialog shown by onPostExecute on a non-negative result.
	 */
	protected String successMessage = "Your account was successfully updated.";

    /**
     * Created only in onPreExecute and set to null by dismissProgress, so a non-null value means
     * this task still owns an open dialog.
     */
    protected ProgressDialog progressDialog;
	
	public AccountUpdateTask(Activity activity, boolean savePreference, boolean showProgress, boolean notice) {
		this.activity = activity;
		this.savePreference = savePreference;
		this.showProgress = showProgress;
	}

	/**
	 * Errors thrown by dismiss are logged and ignored, and the field is cleared either way, so a
	 * second call does nothing.
	 */
	protected void dismissProgress() {

		if(progressDialog != null) {
    		try {
        		progressDialog.dismiss();
    		} catch (Exception ex) {
        		ex.printStackTrace();
    		}
    		progressDialog = null;
    	}
	}


	/**
	 * Runs on the UI thread before doInBackground(Params...).
	 */
	@Override
	protected void onPreExecute() {

		if(showProgress) {
			logMessage("Setting up progress dialog...");
			// Skips the dialog if one already exists or the activity is finishing.
			if (progressDialog == null && !activity.isFinishing()) {
			    progressDialog = ProgressDialog.show(activity, null, "Updating your account...");
			}
		}
	}
	
	
	
	/**
	 * Sends request to Rest API to update player data on the server.
	 *
	 * @return 0 or the value reported by the server on success, a negative failure code otherwise
	 */
	private int uploadPlayer(Player player) throws IOException {

	    // Replaced on every path that returns normally: by the parsed reply, or by -199 for a bad
	    // status or a caught exception.
	    int result = 1;

	    long playerId = player.getPlayerId();

	    int avatarId = player.getAvatarId();
	    String simSerial = player.getSimSerial();
	    boolean customAvatar = player.isCustomAvatar();
	    String password = player.getPassword();
	    String email = player.getEmail();

	    PlayerNameAddress address = player.getAddress();
	    String caid = null;
		
		// caid is set only when the custom image exists and is enabled; it is the hex form of the
		// image id.
		if(customAvatar && player.getCustomAvatarImage() != null && player.getCustomAvatarImage().isEnabled()) {
		    caid = CryptoUtil.toHex(player.getCustomAvatarImage().getId());
		}



		logMessage("Uploading player data to server...");
	    
	    int status = -1;
	    HttpURLConnection urlConnection = null;
	    
		try {
		    // signed query string
		    String sigStr = "playerId=" + playerId + "&avatarId=" + avatarId;
		    String toSign = "Crib" + simSerial;
		    String sig = CryptoUtil.encrypt(toSign, simSerial);
		    String sigParams = sigStr + "&sig=" + sig;

            String params = "playerId=" + playerId;
            // Email and password are sent only for an email longer than three characters, so "a@b"
            // sends neither.
            if(email != null && email.length() > 3) {
                String emailStr =  email;
                params += "&email=" + URLEncoder.encode(emailStr);
                params += "&pass=" + URLEncoder.encode(password);
            }

            if(address != null) {
                params += "&fn=" + URLEncoder.encode(address.getFirstName());
                params += "&ln=" + URLEncoder.encode(address.getLastName());
                params += "&a1=" + URLEncoder.encode(address.getAddress1());
                params += "&ci=" + URLEncoder.encode(address.getCity());
                params += "&zp=" + URLEncoder.encode(address.getZip());
                params += "&st=" + URLEncoder.encode(address.getStateStr());
                params += "&cc=" + URLEncoder.encode(address.getCountryCode());
            }

			URL url = new URL("https://www.game-server.example/controller_23.php?v=2.6.15&m=updPlayer&" + sigParams);

			urlConnection = (HttpURLConnection) url.openConnection();

		    // Each attempt waits at most 8 s to connect and 8 s per read; a timeout ends in -199,
		    // which doInBackground retries while time remains.
		    urlConnection.setConnectTimeout(8000);
		    urlConnection.setReadTimeout(8000);

		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoOutput(true);
		    urlConnection.setDoInput(true);
	        urlConnection.setUseCaches(false);
        	urlConnection.setRequestProperty("Connection", "Keep-Alive");
        	urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");

		    urlConnection.connect();


        	DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

            // Appended after connect but before the body is written, which is all that matters for
            // it to be sent.
            if(customAvatar) {
                params += "&customAvatar=1";
                if(caid != null) {
                    params += "&caid=" + URLEncoder.encode(caid);
                }
            }

		    if(params != null) {
		    	request.write(params.getBytes());
		    }
		    request.flush();
		    request.close();

		    status = urlConnection.getResponseCode();
				        
		    // Any status other than 200 becomes -199 and so is retried.
		    if (status == HttpURLConnection.HTTP_OK) {

                String encoding = urlConnection.getContentEncoding();

                InputStream in = null;
                // Because gzip and deflate were requested explicitly, the body is decoded here;
                // Inflater(true) reads raw deflate data without a zlib header.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(urlConnection.getInputStream());
                } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                    in = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
                } else {
                    in = urlConnection.getInputStream();
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);

                // -1 means no result line has been read yet
                result = -1;
                String inLine = null;
                // Reading stops at the first line starting with Processed or FAILED, and other
                // lines are skipped. "Processed|42" gives 42, "Processed" or an unparsable number
                // gives 0, "FAILED|3" gives -3, and "FAILED" gives -99. With no such line, result
                // stays -1.
                while ((inLine = br.readLine()) != null && result == -1) {
                    if (inLine.startsWith("Processed")) {
                        if (inLine.contains("|")) {
                            try {
                                result = Integer.parseInt(inLine.split("\\|")[1]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                result = 0;
                            }
                        } else {
                            result = 0;
                        }
                    } else if (inLine.startsWith("FAILED")) {
                        if (inLine.contains("|")) {
                            // A non-numeric value here throws, and the general catch below turns
                            // it into -199.
                            result = Integer.parseInt(inLine.split("\\|")[1]) * -1;
                        } else {
                            result = -99;
                        }
                    }
                }

                br.close();
				
		    } else {
		    	result = -199;
		    }
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result = -199;
		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();
			result = -199;
		} catch (Exception e) {
			e.printStackTrace();
			result = -199;
		} finally {
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// This check runs before -1 is mapped to -199, but both values are negative, so the flag
		// is set the same way.
		if(savePreference) {
			if(result < 0) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		        SharedPreferences.Editor edit = prefs.edit();
		        edit.putBoolean("doPlayerUpdate", true);
		        edit.commit();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		        SharedPreferences.Editor edit = prefs.edit();
		        edit.putBoolean("doPlayerUpdate", false);
		        edit.commit();
			}
		}
		
		// A reply with no Processed or FAILED line is treated like a network failure, so the
		// caller retries it.
		if(result == -1) {
			result = -199;
		}

		return result;
	}

	/**
	 * Retries the upload every 500 ms for up to 10 seconds while it fails with -199.
	 *
	 * @return the last result code, negative on failure
	 */
	@Override
	protected Integer doInBackground(Player... players) {
	 
		// The start time and the ten-second budget are shared by the whole loop over players, not
		// reset for each one.
		long t = System.currentTimeMillis();
	    long maxElapsed = 10000;

	    Integer result = -199;
	    
	    int i = 0;
	    
		for(Player player : players) {
			// Only -199 or lower is retried; codes from the server such as -3 or -99 end the loop
			// at once. An attempt that starts just before the limit can still run up to its own
			// timeouts.
			while((result <= -199) && (System.currentTimeMillis() - t) < maxElapsed) {
				try {
					// No wait before the first attempt, because i counts attempts. An interrupted
					// sleep is logged and the next attempt goes ahead.
					if(i > 0) {
						Thread.sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					result = uploadPlayer(player);
				} catch (IOException e) {
					e.printStackTrace();
					result = -199;
				}
				i++;
			}
		}
		
		return result;
	}
	 
	
	/**
	 * Runs on the UI thread after doInBackground(Params...). 
	 */
	@Override
	public void onPostExecute(Integer failureCode) {

		logMessage("Account Update onPostExecute failureCode:" + failureCode);

		dismissProgress();

		if(showProgress)  {
			// A finishing activity also enters this branch, but the inner check then only logs.
			if (failureCode < 0 || activity.isFinishing()) {  // usually displays an error response from server
				logMessage("Account Update failed! failureCode:" + failureCode);

				if(!activity.isFinishing()) {
					// Codes come from "FAILED|n" replies negated, so "FAILED|5" gives -5 and the
					// avatar message. -99, -199 and codes with no match get the generic message.
					if (failureCode == -1) {
						Toast.makeText(activity.getApplicationContext(), "Account update failed, please try again later.", Toast.LENGTH_SHORT).show();
					} else if (failureCode == -2) {
						Toast.makeText(activity.getApplicationContext(), "Invalid user name or already in use, please try a different name.", Toast.LENGTH_SHORT).show();
					} else if (failureCode == -3) {
						Toast.makeText(activity.getApplicationContext(), "Invalid password provided or the email address is invalid, please try again.", Toast.LENGTH_SHORT).show();
					} else if (failureCode == -5) {
						Toast.makeText(activity.getApplicationContext(), "Custom Avatar failed to upload, please try a different image.", Toast.LENGTH_SHORT).show();
					} else if (failureCode == -7) {
						Toast.makeText(activity.getApplicationContext(), "Invalid address provided or contests are not available in your region.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity.getApplicationContext(), "Account update failed, please try again later.", Toast.LENGTH_SHORT).show();
					}
				}

			} else {
				logMessage("Account Update completed.");
				if(!activity.isFinishing()) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
					builder.setTitle("Account Update Completed");
					builder.setMessage(successMessage);
					builder.setPositiveButton("OK", null);
					builder.show();
				}
			}
		}

		// Drops the reference so the finished task no longer holds the activity.
		activity = null;
	}
	
	
	/**
	 * Convenience method for log messages
	 */
	private static void logMessage(String message) {
		// Every message from this task uses this one debug tag.
		Log.d("CribbagePro_Upd", message);
	}
	


}
