/*
 * Fetches a promotion description from a server in the background, filters it against installed
 * packages, loads its image and passes the result to the app. doInBackground reads the stored
 * player id and calls fetchPromo. fetchPromo posts form data, retries until a response code
 * arrives, and parses the first response line into a PromoInfo. onPostExecute then hands that
 * result, or null, to app.setAvailablePromo on the main thread. A positive viewed promo id
 * switches the request from a device profile to a notice that the promo was viewed.
 */
package com.norrato.cribbage;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PromoTask extends AsyncTask<Void, Void, PromoInfo> {
    private CribbageApp app;
    /**
     * When above zero, the request carries only the player id and this id; otherwise it carries
     * the device details.
     */
    private int viewedPromoId = 0;

    public PromoTask(CribbageApp app, int viewedPromoId) {
        this.app = app;
        this.viewedPromoId = viewedPromoId;
    }

    /**
     * Returns null on a non-200 code, an empty body, a first line not starting with "true", or any
     * parse error. Exceptions inside the outer try are caught and logged here rather than
     * rethrown.
     */
    private PromoInfo fetchPromo(long playerId) throws IOException {
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        PromoInfo promoInfo = null;

        try {
            StringBuffer data = new StringBuffer();
            // Pairs are written as key=value, each followed by "&", with no escaping. For example,
            // player 42 with viewed promo 7 gives "playerId=42&viewedPromo=7&".
            data.append("playerId").append("=").append(playerId).append("&");

            if (viewedPromoId > 0) {
                data.append("viewedPromo").append("=").append(Integer.toString(viewedPromoId)).append("&");
            } else {
                data.append("onlineVersion").append("=").append(Integer.toString(app.isOnlineVersion() ? 1 : 0)).append("&");
                data.append("useCount").append("=").append(Integer.toString(app.getUseCount())).append("&");
                data.append("sdkInt").append("=").append(Integer.toString(app.getSdkInt())).append("&");
                data.append("store").append("=").append("G").append("&");
                // Sends 1 when either the use_xlarge or the use_hdpi resource flag is true. The
                // non-short-circuit | evaluates both flags.
                data.append("hdpi").append("=").append(
                        Integer.toString(
                                app.getResources().getBoolean(R.bool.use_xlarge)
                                        | app.getResources().getBoolean(R.bool.use_hdpi) ?
                                        1 :
                                        0)).append("&");
                data.append("deviceType").append("=").append("1").append("&");
            }

            Log.d("CribbagePro_PROMO", "Fetching promo request: " + data.toString());
            byte[] postData = data.toString().getBytes();

            // The player id is sent both in this query string and in the POST body.
            URL url = new URL("https://www.game-server.example/promo/getPromo.php?playerId=" + playerId);
            int responseCode = -1;
            long elapsed = 0;
            int loopCounter = 0;

            // Retry until a response code arrives or the time limit is reached
            while (responseCode < 0 && elapsed < 4000) {
                // On each retry the previous connection is disconnected before a new one is
                // opened, and an interrupted sleep is ignored.
                if (loopCounter > 0) {
                    Log.d("CribbagePro_PROMO", "Fetching promo response:" + responseCode + " loopCounter:" + loopCounter);
                    try {
                        connection.disconnect();
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }

                    System.gc();
                    try {
                        Log.d("CribbagePro_PROMO", "Sleeping...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    connection = null;
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);

                // Because gzip and deflate are requested, the body is decoded below according to
                // the Content-Encoding header.
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.connect();

                OutputStream os = connection.getOutputStream();
                os.write(postData);
                os.flush();
                os.close();

                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                    responseCode = -1;
                }

                elapsed = System.currentTimeMillis() - startTime;
                ++loopCounter;
            }

            // Read the promo details from a successful response
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                try {
                    InputStream in = null;
                    String encoding = connection.getContentEncoding();
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(connection.getInputStream());
                    } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                        in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                    } else {
                        in = connection.getInputStream();
                    }

                    reader = new BufferedReader(new InputStreamReader(in), 8192);
                    String response;
                    // Only the first line of the body is read.
                    if ((response = reader.readLine()) != null) {
                        Log.d("CribbagePro_PROMO", " response:" + response);

                        boolean found = response.startsWith("true");
                        if (found && response.contains("|")) {
                            // Expects
                            // "true|id|page|pkg|pkgOnly|minVersion|minDays|imageURL|expire|spot",
                            // where index 0 is the flag. Fewer than ten fields, or a non-numeric
                            // id or spot, throws; the catch below then leaves promoInfo null. A
                            // spot value of "1" yields true.
                            String[] array = response.split("\\|");
                            String promoId = array[1];
                            String promoPage = array[2];
                            String forPackageNotFound = array[3];
                            String forPackageNotFoundOnly = array[4];
                            String minVersion = array[5];
                            String minDays = array[6];
                            String promoImageURL = array[7];
                            String promoExpireDate = array[8];
                            String amazonSpotId = array[9];

                            promoInfo = new PromoInfo(Integer.parseInt(promoId), promoPage, forPackageNotFound, forPackageNotFoundOnly, minVersion,
                                    minDays, promoImageURL, promoExpireDate, (Integer.parseInt(amazonSpotId) == 1));
                        }
                    }
                } catch (Exception ex) {
                    // Parse and decode failures are logged only, so the method returns null.
                    ex.printStackTrace();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } else {
                Log.d("CribbagePro_PROMO", " invalid response from server responseCode:" + responseCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return promoInfo;
    }

    @Override
    protected PromoInfo doInBackground(Void... unused) {
        PromoInfo promoInfo = null;
        Log.d("CribbagePro_PROMO", "Checking for promo...");
        // The player id defaults to 0 when none is stored. No request is made unless it is
        // positive, and the task then returns null.
        long playerId = PreferenceManager.getDefaultSharedPreferences(app).getLong("playerId", 0);
        if (playerId > 0) {
            try {
                promoInfo = fetchPromo(playerId);
                if (promoInfo != null && promoInfo.getPromoImageURL() != null) {
                    boolean valid = true;

                    // If promo only active when package not found...
                    if (promoInfo.isForPackageNotFoundOnly()) {
                        // If getPackageInfo finds the promo's package installed, the promo is
                        // discarded. NameNotFoundException means the package is absent, so the
                        // promo stays valid.
                        PackageManager packageManager = app.getPackageManager();

                        // See if ad specific package can be found...
                        try {
                            packageManager.getPackageInfo(promoInfo.getPromoPackageName(), 0);
                            valid = false;
                        } catch (PackageManager.NameNotFoundException e) {
                            // package not found...
                        }
                    }

                    if (valid) {
                        // The image is downloaded here, on the background thread, so it is ready
                        // before the result reaches the main thread.
                        promoInfo.setLoadedPromoImage(BitmapLoader.loadBitmapFromURL(app, promoInfo.getPromoImageURL()));
                        Log.d("CribbagePro_PROMO", "Promo load image completed.");
                    } else {
                        Log.d("CribbagePro_PROMO", "Package for Promo Exists!");
                        promoInfo = null;
                    }
                } else {
                    Log.d("CribbagePro_PROMO", "Invalid promo!");
                    // A missing promo or one without an image URL is reported to the app as null.
                    promoInfo = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return promoInfo;
    }

    @Override
    protected void onPostExecute(PromoInfo promoInfo) {
        // Runs on the main thread after doInBackground. It receives null whenever no promo
        // qualified or the fetch failed.
        app.setAvailablePromo(promoInfo);
    }
}
