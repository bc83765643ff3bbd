/*
 * Obtains an auth token for a player over HTTPS. getToken builds a query URL and a separate POST
 * body from the same player fields, and retries the POST until an HTTP status arrives or about 15
 * seconds have passed since the call began. It then reads the reply, which may be gzip or deflate
 * compressed, line by line. Parsing sets a numeric result code; after the connection is closed,
 * that code is either mapped to an exception or lets the trimmed token be returned.
 */
package com.norrato.cribbage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class TokenFetcher {
	private static void log(final String s) {
		Log.d("CribbagePro_Auth", s);
	}

	/**
	 * This gets the authToken for a player using their identifier and puid.
	 */
	public static String getToken(final long ident, final String puid, final boolean isOnline, final int useCount,
			final int sdkInt, final boolean isSession, final String data)
			throws ErrorCodeException, AppException, CribbageException, SocketTimeoutException {
		// resultCode starts at -1, meaning no verdict yet. The reply loop below reads only while
		// it is still -1, and any value other than 0 at the end becomes an exception.
		String authToken = null;
		long resultCode = -1;
		HttpURLConnection connection = null;
		// Every attempt measures elapsed time from this one start, so the time budget covers all
		// retries together.
		final long startTime = System.currentTimeMillis();

		try {
			// Build request URL
			StringBuilder requestBuffer = new StringBuilder();
			requestBuffer.append("https:");
			requestBuffer.append("/");
			requestBuffer.append("/");
			requestBuffer.append("www.");
			requestBuffer.append("game-service.example");
			requestBuffer.append("/");
			requestBuffer.append("authtoken_");
			requestBuffer.append("2.php");
			requestBuffer.append("?");

			requestBuffer.append("v");
			requestBuffer.append("=");
			requestBuffer.append("2.6.15");
			requestBuffer.append("&");

			requestBuffer.append("i");
			requestBuffer.append("=");
			requestBuffer.append(ident);
			requestBuffer.append("&");

			requestBuffer.append("v");
			requestBuffer.append("=");
			requestBuffer.append("2.6.15");
			requestBuffer.append("&");

			requestBuffer.append("onlineVersion");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(isOnline ? 1 : 0));
			requestBuffer.append("&");

			requestBuffer.append("useCount");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(useCount));
			requestBuffer.append("&");

			requestBuffer.append("sdkInt");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(sdkInt));
			requestBuffer.append("&");

			requestBuffer.append("store");
			requestBuffer.append("=");
			requestBuffer.append("G");

			// The URL carries the identifier and device fields in its query string. The builder is
			// then cleared and reused for the POST body, which also adds puid, fb and d.
			final URL urlCrib = new URL(requestBuffer.toString());

			requestBuffer.setLength(0);
			requestBuffer.append("i");
			requestBuffer.append("=");
			requestBuffer.append(ident);
			requestBuffer.append("&");

			requestBuffer.append("p");
			requestBuffer.append("=");
			requestBuffer.append(puid);
			requestBuffer.append("&");

			requestBuffer.append("onlineVersion");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(isOnline ? 1 : 0));
			requestBuffer.append("&");

			requestBuffer.append("useCount");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(useCount));
			requestBuffer.append("&");

			requestBuffer.append("sdkInt");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(sdkInt));
			requestBuffer.append("&");

			requestBuffer.append("store");
			requestBuffer.append("=");
			requestBuffer.append("G");
			requestBuffer.append("&");

			requestBuffer.append("fb");
			requestBuffer.append("=");
			requestBuffer.append(Integer.toString(isSession ? 1 : 0));
			requestBuffer.append("&");

			requestBuffer.append("v");
			requestBuffer.append("=");
			requestBuffer.append("2.6.15");
			requestBuffer.append("&");

			requestBuffer.append("d");
			requestBuffer.append("=");
			requestBuffer.append(data);

			// getBytes with no argument encodes with the platform default charset.
			final byte[] urlParameters = requestBuffer.toString().getBytes();

			log("Fetching authToken...");
			int responseCode = -1;
			long timeout = 0;
			int loopCounter = 0;
			// A negative responseCode means no HTTP status was obtained yet. Elapsed time is
			// checked only between attempts, and one attempt can wait up to its 15 s connect and
			// read timeouts, so the whole loop can run past 15 s.
			while (responseCode < 0 && timeout < 15000) {
				log("Fetching authToken response:" + responseCode + " loopCounter:" + loopCounter);
				// From the second pass on, the previous connection is dropped and the thread
				// pauses 500 ms before reopening. connection is set to null even if the sleep is
				// interrupted.
				if (loopCounter > 0) {
					try {
						connection.disconnect();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}

					try {
						System.gc();

						try {
							log("Sleeping...");
							Thread.sleep(500L);
						} catch (final InterruptedException e1) {
							e1.printStackTrace();
						}
					} finally {
						connection = null;
					}
				}

				// open connection
				connection = (HttpURLConnection) urlCrib.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				boolean connected = true;
				try {
					connection.connect();
				} catch (final Exception e) {
					e.printStackTrace();
					connected = false;
				}

				// A failed connect leaves responseCode at -1, so the loop retries.
				if (connected) {
					// Send request
					connection.getOutputStream().write(urlParameters);

					// read the returned response
					try {
						responseCode = connection.getResponseCode();
					} catch (final SocketTimeoutException e) {
						e.printStackTrace();
						responseCode = -1;
						// -9 is kept to the end and rethrown as SocketTimeoutException.
						resultCode = -9;
					} catch (final IOException e) {
						e.printStackTrace();
						responseCode = -1;
					}
				}
				final long endTime = System.currentTimeMillis();
				timeout = endTime - startTime;
				loopCounter++;
			}

			// Any status other than 200 skips parsing and leaves resultCode at -1 (or -9), which
			// ends as ErrorCodeException(0).
			if (responseCode == 200) {
				InputStream stream = null;
				BufferedReader reader = null;
				// Create a stream reader
				try {
					final String contentEncoding = connection.getContentEncoding();
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
						stream = new GZIPInputStream(connection.getInputStream());
					} else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
						// Inflater(true) expects raw deflate data with no zlib header or checksum.
						stream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
					} else {
						stream = connection.getInputStream();
					}
					reader = new BufferedReader(new InputStreamReader(stream), 8192);

					String line;
					// A line is read before the result code is checked
					while ((line = reader.readLine()) != null && resultCode == -1) {
						// The line itself may carry the auth token, so it is not logged
						log("Processing line");
						// 'Processed|0|abc' yields code 0 and token 'abc'. 'Processed|7' yields 7,
						// negated to -7 and thrown as CribbageException. A missing field or a
						// non-numeric code gives -2.
						if (line.startsWith("Processed")) {
							try {
								if (line.contains("|")) {
									final String[] lineParts = line.split("\\|");
									resultCode = Long.parseLong(lineParts[1]);
									if (resultCode == 0) {
										authToken = lineParts[2];
									} else {
										resultCode *= -1;
										authToken = null;
									}
								} else {
									resultCode = -2;
								}
							} catch (final Exception e) {
								e.printStackTrace();
								resultCode = -2;
							}
						} else if (line.startsWith("FAILED")) {
							log("AuthToken failed:" + line);
							if (line.contains("|")) {
								final String[] lineParts = line.split("\\|");
								resultCode = Long.parseLong(lineParts[1]) * -1;
							} else {
								resultCode = -99;
							}
						}
					}
				} catch (final SocketTimeoutException e) {
					e.printStackTrace();
					resultCode = -9;
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (final Exception x) {
							x.printStackTrace();
						}
					}
					if (stream != null) {
						try {
							stream.close();
						} catch (final Exception x) {
							x.printStackTrace();
						}
					}
				}
			}
		} catch (final Exception e) {
			// An error anywhere above discards the token but keeps whatever resultCode was already
			// set.
			e.printStackTrace();
			authToken = null;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Codes -7, -8, -9 and -10 map to specific exceptions. Every other nonzero code, including
		// -1, -2 and -99, becomes ErrorCodeException(0).
		if (resultCode == -7) {
			throw new CribbageException();
		} else if (resultCode == -8) {
			throw new AppException();
		} else if (resultCode == -9) {
			throw new SocketTimeoutException();
		} else if (resultCode == -10) {
			throw new ErrorCodeException(1);
		} else if (resultCode != 0) {
			throw new ErrorCodeException(0);
		}

		// Reached only with resultCode 0; surrounding whitespace is trimmed from the token.
		return authToken != null ? authToken.trim() : null;
	}
}
