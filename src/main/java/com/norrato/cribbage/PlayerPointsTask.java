/*
 * Runs off the main thread to send the player's id, usage counters and current single- and
 * multi-player points to the game server by HTTP POST, then reads back six point values.
 * doInBackground calls fetchPlayerPoints, which retries until a response code arrives or ten
 * seconds pass, unwraps a gzip or deflate body and parses result lines. onPostExecute hands the
 * six values to the app's updatePlayerPoints. The app is held only weakly, and when no result line
 * is parsed, null travels through and the update is skipped.
 */
package com.norrato.cribbage;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PlayerPointsTask extends AsyncTask<Void, Void, float[]> {
    private WeakReference<CribbageApp> appRef;

    public PlayerPointsTask(CribbageApp app) {
        appRef = new WeakReference<>(app);
    }

    /**
     * Returns null without any network call when the app is gone or the player id is not positive.
     */
    private float[] fetchPlayerPoints() throws IOException {

        float[] playerPoints = null;

        long playerId = 0;
        if (appRef != null && appRef.get() != null) {
            playerId = appRef.get().getMyPlayerID();
        } else {
            return null;
        }

        if (playerId <= 0) return null;

        float currentPoints = appRef.get().getSingePlayerPoints();
        float currentMultiPoints = appRef.get().getMultiPlayerPoints();

        Thread connectionTimer = null;
        HttpURLConnection urlConnection = null;
        try {
            long timeNow = System.currentTimeMillis();
            long timeElapsed = 0;
            int responseCode = -1;
            String params;
            int loopCounter = 0;
            // The body carries the same fields as the query string plus both point totals, joined
            // with & and ending with one.
            params = "playerId=" + playerId + "&"
                    + "onlineVersion=" + Integer.toString((appRef.get().isOnlineVersion() ? 1 : 0)) + "&"
                    + "useCount=" + Integer.toString(appRef.get().getUseCount()) + "&"
                    + "sdkInt=" + Integer.toString(appRef.get().getSdkInt()) + "&"
                    + "store=" + "G" + "&"
                    + "points=" + Float.toString(currentPoints) + "&"
                    + "multiPoints=" + Float.toString(currentMultiPoints) + "&";
            byte[] postDataBytes = params.getBytes();

            URL url = new URL("https://www.game-server.example/controller_25.php?v=" + "2.7.18" + "&m=" + "gPoints" + "&" + "playerId=" + playerId + "&"
                    + "onlineVersion=" + Integer.toString((appRef.get().isOnlineVersion() ? 1 : 0)) + "&"
                    + "useCount=" + Integer.toString(appRef.get().getUseCount()) + "&"
                    + "sdkInt=" + Integer.toString(appRef.get().getSdkInt()) + "&"
                    + "store=" + "G");

            // Only a failed getResponseCode, which sets -1, repeats the attempt; an exception from
            // connect or the write leaves the loop through the outer catch with no result. Elapsed
            // time counts from before the first attempt, so the ten-second limit covers all
            // retries together.
            while (responseCode < 0 && timeElapsed < 10000) {
                // Before each retry, the previous timer is interrupted and the previous connection
                // disconnected, and the thread then waits 500 ms.
                if (loopCounter > 0) {
                    logDebug("Fetching response:" + responseCode + " loopCounter:" + loopCounter);
                    if (connectionTimer != null) {
                        try {
                            connectionTimer.interrupt();
                        } catch (Exception ignored) {
                        }
                    }
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    System.gc();
                    try {
                        logDebug("Sleeping...");
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // A fresh ConnectionTimer thread is built for each attempt with the calling
                // thread, the connection and the same 10000 ms limit.
                connectionTimer = new Thread(new com.norrato.cribbage.util.ConnectionTimer("getPlayerPoints", Thread.currentThread(), urlConnection, 10000L));
                connectionTimer.start();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // Because compressed bodies are requested, the response is unwrapped below
                // according to its Content-Encoding.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setUseCaches(false);

                urlConnection.connect();

                OutputStream os = urlConnection.getOutputStream();
                os.write(postDataBytes);
                os.flush();
                os.close();

                try {
                    responseCode = urlConnection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    responseCode = -1;
                }
                timeElapsed = System.currentTimeMillis() - timeNow;
                loopCounter++;
            }
            // Any code other than 200, including -1 once the time limit ends the loop, returns
            // null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logDebug("Invalid response from server responseCode:" + responseCode);
                return null;
            }

            InputStream inputStream = null;
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(urlConnection.getInputStream());
            } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                // Inflater(true) reads raw deflate data without the zlib header and checksum.
                inputStream = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
            } else {
                inputStream = urlConnection.getInputStream();
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream), 8192);

            // A result line looks like "processed|v1|v2|v3|v4|v5|v6"
            String[] parts = null;
            String responseString = null;
            // Every line is read, and each line containing "processed" in any case plus a pipe
            // replaces the previous result, so the last match wins.
            while ((responseString = reader.readLine()) != null) {
                logDebug("Response:" + responseString);
                if (responseString.toLowerCase().contains("processed") && responseString.contains("|")) {
                    // The pipe is escaped because split takes a regular expression. At least seven
                    // fields are needed: "processed|1.5|2|3|4|5|6" gives {1.5, 2, 3, 4, 5, 6}, and
                    // any extra fields are ignored.
                    parts = responseString.split("\\|");
                    if (parts.length > 6) {
                        playerPoints = new float[6];
                        playerPoints[0] = Float.parseFloat(parts[1]);
                        playerPoints[1] = Float.parseFloat(parts[2]);
                        playerPoints[2] = Float.parseFloat(parts[3]);
                        playerPoints[3] = Float.parseFloat(parts[4]);
                        playerPoints[4] = Float.parseFloat(parts[5]);
                        playerPoints[5] = Float.parseFloat(parts[6]);
                    }
                }
            }
            reader.close();

        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            logDebug("Failed to get player points from server due to SocketTimeoutException: " + ste.getMessage() + " - FAILED TO LOAD!!! *******");
        } catch (StackOverflowError | IncompatibleClassChangeError | Exception e) {
            // Errors are caught here as well as exceptions, so the method returns whatever
            // playerPoints holds instead of failing the task.
            e.printStackTrace();
        } finally {

            // Runs on every exit, including the early null return after a bad response code, so
            // the last timer is interrupted and the last connection disconnected.
            if (connectionTimer != null) {
                try {
                    connectionTimer.interrupt();
                } catch (Exception ignored) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return playerPoints;
    }

    private static void logDebug(String message) {
        Log.d("CribbagePro_gPoints", message);
    }

    @Override
    protected float[] doInBackground(Void... voids) {
        logDebug("Checking for updated player points...");
        float[] playerPoints = null;
        try {
            playerPoints = fetchPlayerPoints();
            if (playerPoints == null) {
                logDebug("Invalid points value returned - NULL response!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return playerPoints;
    }

    @Override
    protected void onPostExecute(float[] playerPoints) {
        // Runs on the main thread with doInBackground's result, and needs at least six values and
        // a live app before passing the values in order to updatePlayerPoints.
        if (playerPoints != null && playerPoints.length > 5 && appRef != null && appRef.get() != null) {
            appRef.get().updatePlayerPoints(playerPoints[0],
                    playerPoints[1],
                    playerPoints[2],
                    playerPoints[3],
                    playerPoints[4],
                    playerPoints[5]);
        } else {
            logDebug("Skipping player points update as no valid return from server.");
        }
    }
}
