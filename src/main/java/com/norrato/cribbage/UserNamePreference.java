/*
 * Username preference that checks an edited name locally and then against the game server before
 * keeping it. onBindView captures the current name and the stored player id; onDialogClosed either
 * reverts the field or, for a name that passes the local rules, starts ValidateUserNameTask. The
 * task posts the name in the background, retrying for up to ten seconds, and on the UI thread
 * either keeps the new name or restores the previous one. savedName and playerId are shared
 * between the bind, close and task steps, so onBindView must run before the dialog closes.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UserNamePreference extends EditTextPreference
{
	private EditText editText = null;
	/**
	 * Last accepted name, used to undo an edit that is rejected locally or by the server.
	 */
	private String savedName = null;
	/**
	 * Zero means no player id has been stored yet, in which case no edit is accepted.
	 */
	private long playerId = 0;
	
    public UserNamePreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public UserNamePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UserNamePreference(Context context)
    {
        super(context);
    }
    
	private void restoreText(String text) {
		setText(text);
	}
	
	private void validateUserName( String userName, String originalName ) {
		new ValidateUserNameTask(getContext(), playerId).execute(userName, originalName);
	}
	
	/**
	 * Shows a progress dialog while posting the name, then reports the outcome; valid is written
	 * on the background thread and read in onPostExecute, which runs after doInBackground returns.
	 */
	private class ValidateUserNameTask extends AsyncTask<String, Integer, Long> {
    	private Context context = null;
    	private ProgressDialog progressDialog = null;
    	private String userName = null;
    	private String originalName = null;
    	private boolean valid = false;
    	private long playerId = 0;
    	
    	public ValidateUserNameTask(Context context, long playerId) {
			this.context = context;
			progressDialog = new ProgressDialog( this.context );
			this.playerId  = playerId;
		}
        @Override
        protected void onPreExecute() {
           progressDialog.setMessage("Validating..");
           progressDialog.show();
           
        }
        
		@Override
		protected Long doInBackground(String... params) {
			long start = System.currentTimeMillis();
			long totalTime = 0;
			Long retVal = (long) 0;
			
			userName = params[0];
			originalName = params[1];
			
			// The body is form-encoded so that spaces or symbols in the name cannot break the
			// parameter list.
			String dataVars = "playerId=" + playerId + "&" + "name=" + URLEncoder.encode(userName);
			byte[] data = dataVars.getBytes();

			valid = false;
			HttpURLConnection conn = null;
			
			int retry = 0;
			// Loops until a 200 response with at least one body line has been read, or until ten
			// seconds have passed since the first attempt; a non-200 code, an exception or an
			// empty body leaves retVal at zero and causes another try.
			while( retVal <= 0 && totalTime < 10000 ) {
				
				// Waits half a second before every attempt after the first, so at most about
				// twenty attempts fit into the ten-second window.
				if( retry > 0 ) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				try {
					URL url = new URL("https://game-server.example/controller_25.php?v=2.7.18&m=valName");
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Accept-Encoding", "gzip, deflate" );
					conn.connect();
					
					OutputStream out = conn.getOutputStream(); 
					out.write(data);
					out.flush();
					out.close();
					
					int responseCode = conn.getResponseCode();
					if( responseCode == HttpURLConnection.HTTP_OK ) {
						String encoding = conn.getContentEncoding();
						InputStream is = null;
						// Decompresses according to the reported encoding, since the request
						// offered gzip and deflate; the deflate branch uses a raw inflater with no
						// zlib header.
						if( encoding != null && encoding.equalsIgnoreCase( "gzip") ) {
							is = new GZIPInputStream( conn.getInputStream() );
						}
						else if( encoding != null && encoding.equalsIgnoreCase( "deflate") ) {
							is = new InflaterInputStream( conn.getInputStream(), new Inflater(true) );
						}
						else {
							is = conn.getInputStream();
						}
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
						String line = null;
						// Each line overwrites the result, so only the last line of the body
						// decides validity, and the check for "Valid" is case-sensitive.
						while ((line = reader.readLine()) != null) {
							if( line.contains("Valid") ) {
								valid = true;
								retVal = (long) 1;
							}
							else {
								valid = false;
								retVal = (long) 1;
							}
						}
						reader.close();
						
						if( !valid ) {
							Log.d( "CribbagePro_UserName", "Failed to validate username." );
						}
					}
					else {
						Log.d( "CribbagePro_UserName", "Failed to validate username - Response Code:" + responseCode );
						Log.d( "CribbagePro_UserName", "Failed to validate username - Response Message:" + conn.getResponseMessage() );
						valid = false;
						retVal = Long.valueOf(0);
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					retVal = Long.valueOf(0);
				}
				finally {
					if( conn != null ) {
						try {
							conn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				retry++;
				totalTime = System.currentTimeMillis() - start;
			}
			
			return retVal;
		}
		
        @Override
        protected void onPostExecute( Long retVal ) {
        	// Runs on the UI thread; a zero retVal means no usable server reply, while one with
        	// valid false means the server rejected the name.
        	try {
        		progressDialog.dismiss();
        		if( valid ) {
        			Toast.makeText( context, "Username accepted.", Toast.LENGTH_SHORT).show();
        			// Updating savedName here makes the accepted name the one restored by later
        			// rejected edits.
        			savedName = userName;
        			restoreText( userName );
        		}
        		else {
        			if( retVal <= 0 ) {
        				Toast.makeText( context, "Server unable to validate - try later.", Toast.LENGTH_SHORT).show();
        			}
        			else {
        				Toast.makeText( context, "Username invalid or already in use.", Toast.LENGTH_SHORT).show();
        			}
        			restoreText( originalName );
        		}
        	}
        	catch( Exception e ) {
        		e.printStackTrace();
        	}
        }
	}
	
    @Override
    protected void onBindView(View view)
    {
    	super.onBindView(view);
    	editText = getEditText();
    	savedName = "";
    	if( getText() != null ) {
    		savedName = getText();
    	}
    	// Makes savedName a separate string from the preference text before it is reused for
    	// restoring.
    	savedName = String.copyValueOf(savedName.toCharArray());

		SharedPreferences settings = getSharedPreferences();
		// Reads the player id stored under "playerId"; without one, server validation cannot run
		// and the field is reset to the saved name.
		playerId = settings.getLong("playerId", 0);

    	if( playerId == 0 ) {
    		restoreText( savedName );
    	}
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
    	// When the result is positive the superclass has already persisted the typed text, so each
    	// reverting branch below calls restoreText to overwrite it with the earlier name.
    	super.onDialogClosed(positiveResult);

    	if( playerId == 0 ) {
    		restoreText( savedName );
    		if( positiveResult ) {
    			Toast.makeText( getContext(), "Server unable to validate - try later.", Toast.LENGTH_SHORT).show();
    		}
    	}
    	else if( positiveResult ) {
    		String editName = editText.getText().toString();
    		// Rules are checked in this order, each rejecting with its own message: "abcdefghij"
    		// fails on length, "ANONYMOUS" is refused as a reserved name, "ab" is too short, and
    		// "ab_c" fails the letters-and-digits pattern.
    		if( editName.length() > 9 ) {
    			Toast.makeText( getContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
    			restoreText( savedName );
    		}
    		else if( editName.equalsIgnoreCase("Anonymous") ) {
    			Toast.makeText( getContext(), "Invalid username.", Toast.LENGTH_SHORT).show();
    			restoreText( savedName );
    		}
    		else if( editName.length() < 3) {
    			Toast.makeText( getContext(), "Username must be at least 3 characters.", Toast.LENGTH_SHORT).show();
    			restoreText( savedName );
    		}
    		else if( !editName.matches("[0-9a-zA-Z]+")) {
    			Toast.makeText( getContext(), "Username must be alpha numeric characters only.", Toast.LENGTH_SHORT).show();
    			restoreText( savedName );
    		}
    		else {
    			// The typed name stays persisted until the task finishes, which then keeps it or
    			// puts savedName back.
    			validateUserName( editName, savedName );
    		}
    	}
    }
}
