/*
 * Fetches a login token for a player from the card server with an HTTPS POST, retrying for about
 * five seconds until any HTTP status comes back. The form body carries the player id and the
 * URL-encoded password. A 200 reply, which may be gzip or raw-deflate compressed, is read, and its
 * first line is trimmed and returned. Any other status, any exception, or running out of time
 * yields null.
 */
package com.norrato.cribbage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AuthTokenUtil {

	private static final String baseURL = "https://www.cardserver.example/authtoken.php?i=";
	private static final String POST_SEPERATOR = "&";
	
	// Maximum time to keep retrying the token request.
	private static final long maxWaitTime = 5000; 
	
	/**
	 * The body is "i=<id>&p=<encoded password>", and the id is also appended to the URL query.
	 * Failures return null rather than throwing.
	 */
	public static String getToken(long playerId, String playerPassword) {
		String token = null;
		HttpURLConnection con = null;
		try {
			URL url = new URL(baseURL+playerId); 

			StringBuffer urlParameters = new StringBuffer();
		    urlParameters.append("i").append('=').append(playerId);
		    urlParameters.append(POST_SEPERATOR);
		    urlParameters.append("p").append('=').append(URLEncoder.encode(playerPassword, "UTF-8"));
		    
		    byte[] buff = urlParameters.toString().getBytes();
						
			log("Fetching authToken...");
					
			// get authentication token to log in.
			int response = -1;
			// response stays -1 only while each attempt throws an IOException before a status
			// arrives, so only those attempts are retried; a 404 or 500 ends the loop at once.
			// Elapsed time is checked only between attempts, and one attempt can block for the
			// connect timeout plus the read timeout, so the loop can run well past five seconds.
			int loopCounter = 0;
			long currWaitTime = 0;
			long startTime = System.currentTimeMillis();
			while (response < 0 && currWaitTime < maxWaitTime) {
				log("Fetching authToken response:"+response+" loopCounter:"+loopCounter);
				
				if (loopCounter > 0) {
					// drop the previous connection before retrying
					try {
						con.disconnect();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					con = null;
					System.gc();
					
					try {
						log("Sleeping...");
						Thread.sleep(500);
					} catch (InterruptedException ie) {}
					
					
				}
				
				con = (java.net.HttpURLConnection) url.openConnection();
			    con.setRequestMethod("POST");
			    con.setDoOutput(true);
			    con.setDoInput(true);
			    con.setUseCaches(false);
			    // The five-second limit doubles as the connect and read timeout of each attempt.
			    con.setConnectTimeout((int) maxWaitTime);
			    con.setReadTimeout((int) maxWaitTime);
			    con.setRequestProperty("Connection", "Keep-Alive");
	            con.setRequestProperty( "Accept-Encoding", "gzip, deflate" );
			    
			    try {
			    con.connect();
			    
			    DataOutputStream out = new DataOutputStream(con.getOutputStream());
			    out.write(buff);
			    out.flush();
			    out.close();
			    
			    response = con.getResponseCode();
			    } catch (java.io.IOException ioe) {
			    	ioe.printStackTrace();
			    }
				
			    currWaitTime = System.currentTimeMillis() - startTime;
				loopCounter++;
			}
			if (response == 200) {
				
		        InputStream in = null;
		        // Check for the gzip encoding
		        String contentEncoding = con.getContentEncoding();
		        // A missing Content-Encoding header means a plain body. Inflater(true) expects raw
		        // deflate data with no zlib header.
		        if (contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
		        	in = new GZIPInputStream( con.getInputStream() );
		        }
		        // Check for the deflate encoding
		        else if (contentEncoding != null && contentEncoding.equalsIgnoreCase( "deflate" ) ) {
		        	in = new InflaterInputStream( con.getInputStream(), new Inflater(true));		        
		        }
		        else {
		        	in = con.getInputStream();
		        }
		        
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(in), 8192);
					// Only the first line of the body is kept as the token, and it is null when
					// the body is empty.
					token = br.readLine();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				
				log("Read authToken response:"+(token != null));
			} else {
				token = null;
			}
		} catch (Exception e) {
			token = null;
			e.printStackTrace();
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception connE) {
					connE.printStackTrace();
				}
			}
		}

	
	    // Trimming drops surrounding whitespace, such as a trailing newline remnant or padding,
	    // before the caller hashes the token.
	    if (token != null) {
	    	token = token.trim();
	    }
	    
	    return token;
	}

	private static void log(String text) {
		Log.d("CribbagePro_AuthTokenUtil", text);
	}
}
