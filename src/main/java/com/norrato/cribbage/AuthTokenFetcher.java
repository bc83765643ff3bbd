package com.norrato.cribbage;

import android.util.Log;

import java.io.BufferedReader;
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

/**
 * The following class is make a secure call to get the authToken needed for secure requests to the server.
 * The call is always forced to use the secure (https) protocol.
 */
public class AuthTokenFetcher {

	
	private static void log(String message) {
		Log.d("CribbagePro_Auth", message);
	}
	
	/**
	 * WARNING - this may throw an exception - the caller should protect against that
	 * @param player - player id
	 * @param password - user password
	 * @param isOnlineMode - indicates if the user is in online mode
	 * @param useCount - usage count
	 * @return authToken
	 */
	public static String getToken(final long player, final String password, final boolean isOnlineMode, final int useCount, final int sdkInt, final boolean autoLogin, final String deviceCode) throws ErrorCodeException, AppException, CribbageException, SocketTimeoutException {
		
		// Result code: -1 means no answer yet, 0 means a token was read, and any other negative
		// picks the exception thrown at the end.
		String authToken = null;
		HttpURLConnection conn = null;
		String url = "https://auth.game-server.example/authtoken_2.php" + "?" + "v" + "=" + "2.7.18" + "&" + "i" + "=" + player + "&" + "v=" + "2.7.18" + "&" + "onlineVersion=" + Integer.toString(isOnlineMode?1:0) + "&" + "useCount=" + Integer.toString(useCount) + "&" + "sdkInt=" + Integer.toString(sdkInt) + "&" + "store=" + "G";
		long startTimeForConnection = System.currentTimeMillis();

		long authTokenToReturn = -1;
		
		// Make the call to get get an auth token. If we fail the send then clean up resources and try again
		// until we succeed or give up.
		int loopCounter = 0;		
		long diff = 0;
		int responseCode = -1;
		
		try {
			
			byte[] postData = ("i=" + player + "&" + "p" + "=" + URLEncoder.encode(password, "UTF-8") + 
					"&" + "onlineVersion=" + Integer.toString(isOnlineMode?1:0) +
					"&" + "useCount=" + Integer.toString(useCount) +						
                    "&" + "sdkInt=" + Integer.toString(sdkInt) +
					"&" + "store=" + "G" +
					"&" + "fb=" + Integer.toString(autoLogin?1:0) +
					"&" + "v=" + "2.7.18" + 
					"&" + "d=" + deviceCode).getBytes();			
			
			log("Fetching authToken...");
			// Retry only while no response code has been read and under 15 s have passed since the
			// first attempt; one attempt can itself block up to 15 s connecting plus 15 s reading,
			// so the total can run longer.
			while (responseCode < 0 && diff < 15000) {
				
				log("Fetching authToken response:" + responseCode + " loopCounter:" + loopCounter);

				// Clean up resources on subsequent tries
				if (loopCounter > 0) {
					// A failed attempt leaves conn set, so it is disconnected, paused 500 ms and
					// cleared, and the next block opens a fresh connection.
					if (conn != null) {
						try {
							conn.disconnect();
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						// Sleep a bit and see if that frees up resources
						System.gc();
						try {
							log("Sleeping...");
							Thread.sleep(500);
						} catch(InterruptedException ie) {
							ie.printStackTrace();
						}
						
						// Clear the object to flag for a retry
						conn = null;
					}					
				}
			

				if (conn == null) {
					conn =(HttpURLConnection)(new URL(url.toString())).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);  
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
					boolean isConnected = true;
					try {
						conn.connect();	
					} catch(Exception e) {
						e.printStackTrace();
						isConnected = false;
					}
					
					if (isConnected) {					
						conn.getOutputStream().write(postData);
						try {
							responseCode = conn.getResponseCode();
						} catch(SocketTimeoutException ste) {
							ste.printStackTrace();
							responseCode = -1;
							// Once set, -9 ends as a SocketTimeoutException thrown at the end of
							// the method.
							authTokenToReturn = -9;
						} catch(IOException ioe) {
							ioe.printStackTrace();
							responseCode = -1;
						}
					}					
				}
				
				long endTimeForConnection = System.currentTimeMillis();
				diff = endTimeForConnection - startTimeForConnection;
				++loopCounter;
			}
			
			if (responseCode == HttpURLConnection.HTTP_OK) {					
				
				String contentEncoding = conn.getContentEncoding();
				InputStream input = null;				
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					input = new GZIPInputStream(conn.getInputStream());
				} else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
					// Inflater(true) reads raw deflate data with no zlib header or checksum.
					input = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
				} else {
					input = conn.getInputStream();
				}
						
				BufferedReader reader = null;
				String line;
				try {
					reader = new BufferedReader(new InputStreamReader(input), 8192);
					// Reading stops at the first Processed or FAILED line, because either one
					// moves the result away from -1.
					while ((line = reader.readLine()) != null && authTokenToReturn == -1) {					
						// The processed line carries the auth token, so its content stays out of the log
						log("Processing line:" + (line.startsWith("Processed") ? "Processed" : line));
						if (line.startsWith("Processed")) {
							try {
								if (line.contains("|")) {
									// Processed|status|authToken; a non-zero status is returned negated
									String[] splitLineArray = line.split("\\|");									
									// For example, Processed|0|abc yields the token abc, and
									// Processed|7 yields -7 and an CribbageException.
									authTokenToReturn = Long.parseLong(splitLineArray[1]);
									if (authTokenToReturn == 0) {
										authToken = splitLineArray[2];
									} else {
										authTokenToReturn = (-1) * authTokenToReturn;
										authToken = null;
									}
								}
								else {
									authTokenToReturn = -2;
								}
							} catch(Exception e) {
								e.printStackTrace();
								authTokenToReturn = -2;
							}
						} else if (line.startsWith("FAILED")) {
							log("AuthToken failed:" + line);
							if (line.contains("|")) {
								String[] splitLineArray = line.split("\\|");
								// For example, FAILED|8 becomes -8 and an AppException,
								// and FAILED with no status becomes -99.
								authTokenToReturn = (-1) * Long.parseLong(splitLineArray[1]);
							} else {
								authTokenToReturn = -99;
							}							
						}
					}
				} catch(SocketTimeoutException ste) {
					ste.printStackTrace();
					authTokenToReturn = -9;
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}						

					if (input != null) {
						try {
							input.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}						
				}
			}
			else {
				authToken = null;
			}			
		} catch(Exception e) {
			// Any failure here, including a write error, leaves the result code unchanged, so a
			// result still at -1 ends as ErrorCodeException(0).
			e.printStackTrace();
			authToken = null;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}						
		}

		// -7 is denied, -8 rejected, -9 a timeout and -10 ErrorCodeException(1); any other
		// non-zero code is ErrorCodeException(0), and only 0 returns a token.
		if (authTokenToReturn == -7) {
			throw new CribbageException();
		} else if (authTokenToReturn == -8) {
			throw new AppException();
		} else if (authTokenToReturn == -9) {
			throw new SocketTimeoutException();
		} else if (authTokenToReturn == -10) {
			throw new ErrorCodeException(1);
		} else if (authTokenToReturn != 0) {
			throw new ErrorCodeException(0);
		} else {
			// The token is returned with surrounding whitespace trimmed.
			return authToken != null ? authToken.trim() : null;
		}
	}
}
