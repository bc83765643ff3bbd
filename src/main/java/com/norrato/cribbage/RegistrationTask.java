/*
 * Registers a new player account on the server in the background. The task shows a progress
 * dialog, posts the registration form repeatedly until the server returns a code below 99, 6 s
 * pass or the activity finishes, and then dismisses the dialog. postRegistration builds a form
 * body with a signature and optional OAuth fields, sends it, decompresses gzip or deflate replies,
 * and parses pipe-separated lines for the result code and server id. 99 means no result was found
 * and 199 means a transport or parsing error, and the loop retries both.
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

public class RegistrationTask extends AsyncTask<Player, Integer, Integer> {

    protected Activity activity;
    protected ProgressDialog progressDialog;
    /**
     * Stays 0 unless a "Processed" line has a third field, and is set back to 0 if that field is
     * not a number.
     */
    protected Long serverId;

    public RegistrationTask(Activity activity) {
        Log.d("CribbagePro_Register", "Building Registration...");
        this.activity = activity;
        serverId = 0L;
    }

    @Override
    protected void onPreExecute() {
        Log.d("CribbagePro_Register", "Setting up progress dialog...");
        if (progressDialog == null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, "Registering your account...");
        }
    }

    @Override
    protected Integer doInBackground(Player... player) {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        // Any value of 99 or more keeps the loop going, and a lower value stops it.
        int newResult = 99;
        int count = 0;

        Log.d("CribbagePro_Register", "Starting registration loop");

        // Each attempt's own duration counts toward the 6 s. For example, if each post takes 2 s,
        // attempts run at about 0 s, 3 s and 6 s, and the loop stops at 8 s.
        while (newResult >= 99 && elapsedTime < 6000 && !activity.isFinishing()){
            if (activity.isFinishing()) {
                return 99;
            }

            if (count > 0){
                try {
                    Log.d("CribbagePro_Register", "Sleeping...");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            count++;

            if (newResult != 0 && !activity.isFinishing()){
                try {
                    newResult = postRegistration(player[0]);
                } catch (IOException e) {
                    // An I/O failure becomes 199 so that the loop retries.
                    newResult = 199;
                    e.printStackTrace();
                }
            }

            elapsedTime = System.currentTimeMillis() - startTime;
        }

        Log.d("CribbagePro_Register", "Done trying registration loop with wait of:" + elapsedTime);
        // The result is 99 or 199 when time ran out or the activity finished first.
        return newResult;
    }

    /**
     * The result is not used here; the only step is closing the dialog.
     */
    public void onPostExecute(Integer result) {
        dismissProgress();
    }

    protected void dismissProgress(){
        if (progressDialog != null){
            try{
                progressDialog.dismiss();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            progressDialog = null;
        }
    }

    private int postRegistration(Player player) throws IOException {
        HttpURLConnection conn = null;

        long playerId = player.getPlayerId();
        String nick = player.getName();
        String pass = player.getPassword();
        String email = player.getEmail();
        String supershuffle = player.getSimSerial();

        int newResult = 199;

        try {
            // playerId is sent both in the query string and in the form body.
            String controllerUrl = "https://www.cardgames.example/controller_25.php?v=2.7.18&m=registerPlayer&playerId=" + playerId;
            conn = (HttpURLConnection) new URL(controllerUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // prepare for the gzip
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            // The signature is CryptoUtil.encrypt of "Crib" prefixed to the SIM serial, keyed by
            // that same serial.
            String word = "Crib" + supershuffle;
            String md5enc = CryptoUtil.encrypt(word, supershuffle);

            StringBuilder urlParams = new StringBuilder();
            urlParams.append("playerId=");
            urlParams.append(playerId);
            urlParams.append("&");

            urlParams.append("sig=");
            urlParams.append(md5enc);
            urlParams.append("&");

            urlParams.append("name=");
            // name and email use the platform-default URLEncoder.encode, while the password is
            // encoded as UTF-8 explicitly.
            urlParams.append(URLEncoder.encode(nick));
            urlParams.append("&");

            urlParams.append("password=");
            urlParams.append(URLEncoder.encode(pass, "UTF-8"));
            urlParams.append("&");

            urlParams.append("email=");
            urlParams.append(URLEncoder.encode(email));
            urlParams.append("&");

            // The four other OAuth fields are read only when an application id is present. If any
            // of them is null, the exception is caught below and the attempt yields 199.
            if (player.getOauthApplicationId() != null) {
                urlParams.append("oauth_applicationid=");
                urlParams.append(URLEncoder.encode(player.getOauthApplicationId()));
                urlParams.append("&");

                urlParams.append("oauth_userid=");
                urlParams.append(URLEncoder.encode(player.getOauthUserId()));
                urlParams.append("&");

                urlParams.append("oauth_token=");
                urlParams.append(URLEncoder.encode(player.getOauthToken()));
                urlParams.append("&");

                // Dates are formatted in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                urlParams.append("oauth_expires=");
                urlParams.append(URLEncoder.encode(sdf.format(player.getOauthExpires())));
                urlParams.append("&");

                urlParams.append("oauth_lastrefresh=");
                urlParams.append(URLEncoder.encode(sdf.format(player.getOauthLastRefresh())));
                urlParams.append("&");
            }

            // The body is encoded with the platform default charset.
            byte[] postBytes = urlParams.toString().getBytes();

            conn.connect();
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postBytes);
            wr.flush();
            wr.close();

            // Any status other than 200 leaves the result at 199, so the loop retries.
            if (conn.getResponseCode() == 200) {
                //handle the response 
                InputStream is = null; 

                //see if we need to depack stream. 
                String encoding = conn.getContentEncoding(); 
                // Decoding follows the Content-Encoding header, since gzip and deflate were
                // requested. Inflater(true) reads raw deflate data with no zlib header.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
                { 
                    is = new GZIPInputStream(conn.getInputStream()); 
                } 
                else if (encoding != null && encoding.equalsIgnoreCase("deflate")) 
                { 
                    is = new InflaterInputStream(conn.getInputStream(), new Inflater(true)); 
                } 
                else { 
                    is = conn.getInputStream(); 
                } 
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
                String line = null;

                //Process request loop
                newResult = 99;
                // Example: "Processed|0|12345" gives result 0 and serverId 12345 and stops
                // reading, while "FAILED|3" gives 3. Other lines are skipped, so a reply with no
                // matching line leaves 99. A non-numeric code throws and becomes 199.
                while ((line = reader.readLine()) != null && newResult != 0) {
                    if (line.startsWith("Processed")){
                        String[] elements = line.split("\\|");
                        newResult = Integer.parseInt(elements[1]);

                        if (elements.length > 2){
                            try {
                                serverId = Long.parseLong(elements[2]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                serverId = 0l;
                            }
                        }
                    }
                    else if (line.startsWith("FAILED") && line.contains("|")){
                        String[] elements = line.split("\\|");
                        newResult = Integer.parseInt(elements[1]);
                    }
                }

                reader.close();
            }


        } catch (IncompatibleClassChangeError ex ) {
            ex.printStackTrace();
            newResult = 199;
        } catch (Exception ex) {
            ex.printStackTrace();
            newResult = 199;
        } finally {
            try {
                // Runs on every path, including after a failed connect or write.
                if  (conn != null) conn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return newResult;
    }
}
