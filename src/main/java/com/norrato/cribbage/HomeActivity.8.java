package com.norrato.cribbage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import com.norrato.cribbage.achievements.AchievementRemover;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.UpdateAchievementsEarnedTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Home screen activity. It registers the player with the game server and chains background tasks
 * that refresh achievements and points.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Zero means no player id is known. UpdatePlayerPointsTask treats zero with autoLogin on as a
     * cue to save Facebook credentials.
     */
    protected long playerId;
    protected String playerName;
    protected boolean registered;

    protected boolean autoLogin = true;

    /**
     * PlayerIdTask clears this when it finishes, whether registration succeeded or not.
     */
    private boolean accountSetupInProgress = false;

    private ImageButton newGameButton;

    private class PlayerIdTask extends AsyncTask<Player, Integer, Long> {

        private Activity activity;

        public PlayerIdTask(Activity act) {
            this.activity = act;
        }

        @Override
        protected Long doInBackground(Player... players) {
            for (Player player: players) {
                try {
                    long start = System.currentTimeMillis();
                    long elapsed = 0;
                    boolean success = false;
                    int retryCount = 0;
                    // retry for up to 30 seconds until the server has processed the player
                    while (!success && elapsed < 30000L) {
                        // The first attempt runs at once. Later attempts wait 500 ms each. The 30
                        // second limit is checked only between attempts, so one slow request can
                        // run past it. An interrupt is logged and does not stop the retries.
                        if (retryCount > 0) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        success = registerPlayer(player);
                        elapsed = System.currentTimeMillis() - start; // keep timer going
                        ++retryCount;
                    }
                    // This read happens even when every attempt failed. In that case playerId is
                    // whatever was stored before (0 if nothing was), and the name falls back to
                    // "Anonymous".
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    playerId = sharedPref.getLong("playerId", 0);
                    playerName = sharedPref.getString("name_preference", "Anonymous");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared only after all players are handled, and the task always returns null, so
            // callers cannot tell success from timeout.
            accountSetupInProgress = false;
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Only the reference is dropped here. A follow-up UpdateAchievementsEarnedTask may
            // already hold the application context.
            activity = null; // release the activity reference
        }

        /** Posts the player to the server and stores the returned player details in the preferences.
         *
         * @param playerArg player to post to the server
         * @return true if the server's reply was processed, else false
         * @throws java.io.UnsupportedEncodingException
         * @throws MalformedURLException
         */
        private boolean registerPlayer(Player playerArg) throws
                UnsupportedEncodingException, MalformedURLException {

            HttpURLConnection connection = null;
            boolean success = false;

            try {
                int score = playerArg.getAvatarId();
                String simSerial = playerArg.getSimSerial();
                String data;
                URL url = new URL("https://www.game-server.example/controller_25.php?v=2.7.18&m=newPlayer");

                StringBuilder sb = new StringBuilder();
                sb.append("simSerial=");
                sb.append(URLEncoder.encode(simSerial));
                sb.append("&");
                sb.append("avatarId=");
                sb.append(score);
                // The other OAuth fields and both dates are read only in this branch. With OAuth
                // data the body ends in a trailing "&". Without it the body is like
                // "simSerial=...&avatarId=3".
                if (playerArg.getOauthApplicationId() != null) { // populated field indicates OAuth data included
                    sb.append("&");
                    sb.append("oauth_applicationid=");
                    sb.append(URLEncoder.encode(playerArg.getOauthApplicationId()));
                    sb.append("&");
                    sb.append("oauth_userid=");
                    sb.append(URLEncoder.encode(playerArg.getOauthUserId()));
                    sb.append("&");
                    sb.append("oauth_token=");
                    sb.append(URLEncoder.encode(playerArg.getOauthToken()));
                    sb.append("&");

                    // datetime format for oauth_expires, oauth_lastrefresh
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // SimpleDateFormat with no time zone set formats in the device's default time
                    // zone.
                    sb.append("oauth_expires=");
                    sb.append(URLEncoder.encode(sdf.format(playerArg.getOauthExpires())));
                    sb.append("&");
                    sb.append("oauth_lastrefresh=");
                    sb.append(URLEncoder.encode(sdf.format(playerArg.getOauthLastRefresh())));
                    sb.append("&");
                }
                data = sb.toString();
                byte[] resultBytes = data.getBytes("UTF8");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // support compression if available
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.connect();

                //Send request
                OutputStream wr = connection.getOutputStream();
                wr.write(resultBytes);
                wr.flush();
                wr.close();

                //Get Response
              InputStream is;
                String contentEncoding;
                // Any status other than 200 leaves success false, so the caller retries.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    contentEncoding = connection.getContentEncoding();
                    // Inflater(true) expects raw deflate data with no zlib header.
                    if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(connection.getInputStream());
                    } else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
                    is = new InflaterInputStream( connection.getInputStream(), new Inflater(true));
                    } else {
                        is = connection.getInputStream();
                    }

                    // InputStreamReader with no charset decodes in the platform default.
                    BufferedReader rd = new BufferedReader(new
                            InputStreamReader(is), 8192);
                    String line;
                    boolean done = false;
                    long playerId = 0;
                    String firstName = "", emailAddress = "";
                    int avatarId = 0;
                    boolean registered = false;
                    while (!done) {
                        if ((line = rd.readLine()) != null) {
                            if (line.contains("Processed")) {
                                HomeActivity.log("PlayerIdTask Processed:" + line);
                                // Unpack the key data fields
                                String[] parts = line.split("\\|"); // | must be escaped in a regex
                                playerId = Long.parseLong(parts[1]);
                                // With four or fewer fields, the name is stored as "", the avatar
                                // as 0, and registered as false. A missing sixth field only raises
                                // a caught exception and leaves regFlow at 0.
                                if (parts.length > 4) {
                                    firstName = parts[2];
                                    avatarId = Integer.parseInt(parts[3]);
                                    emailAddress = parts[4];
                                    int regFlow = 0;
                                    try {
                                        regFlow = Integer.parseInt(parts[5]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Registered needs flow 2 and an email longer than 3
                                    // characters.
                                    registered = (regFlow == 2 && emailAddress != null && emailAddress.length() > 3);
                                }

                                // store PlayerID in Shared Preferences
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("playerId", playerId);
                                editor.putString("name_preference", firstName);
                                editor.putInt("avatar_preference", avatarId);
                                editor.putString("email_preference", emailAddress);
                                editor.putBoolean("registrationExists", registered);
                                // Committed synchronously, before success is set, so the
                                // preference read after the retry loop sees these values.
                                editor.commit();

                                rd.close();

                                // Only the first "Processed" line is used. The loop stops reading
                                // there.
                                success = true; // mark success to break out of loop
                                done = true;

                                HomeActivity.log("PlayerIdTask - New PlayerID; fetching achievements earned counts...");
                                // Uses the id just parsed rather than the field. Errors thrown by
                                // the chained tasks are not caught by the surrounding try.
                                new UpdateAchievementsEarnedTask(activity.getApplicationContext(), playerId) {
                                    @Override
                                    protected void onPostExecute(Long result) {
                                        super.onPostExecute(result);
                                        // test that last points refresh was at least 22 hours ago
                                        HomeActivity.log("**** UpdateAchievementsEarnedTask completed; Get latest points from server?");
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this.getBaseContext());
                                        long mostRecentRefresh = sp.getLong("last_points_update", 0);
                                        long diff = System.currentTimeMillis() - mostRecentRefresh;
                                        // 22 hours is 79,200,000 ms. A missing
                                        // "last_points_update" reads as 0, so the first check
                                        // always triggers a refresh.
                                        long twentyTwoHours = 1000L * 60 * 60 * 22; // hours * mins * secs * msecs
                                        if (diff >= twentyTwoHours) {
                                            HomeActivity.log("**** UpdatePlayerPointsTask needed with last:" + mostRecentRefresh + " diff:" + diff);
                                            final long runtime = System.currentTimeMillis();
                                            SharedPreferences sharedPref = sp;
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            // The timestamp is saved before the refresh starts, so
                                            // a refresh that fails is not retried for another 22
                                            // hours.
                                            editor.putLong("last_points_update", runtime);
                                            editor.apply();
                                            (new PlayerPointsTask((CribbageApp) context)).execute();
                                        }
                                    }
                                }.execute();

                            }
                        }
                        else { // done reading
                            done = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } // end connection null = OK
            }


            return success;
        }
    }

    /** Refreshes the player's points and resyncs the player id held by the activity. */
    private static class UpdatePlayerPointsTask extends PlayerPointsTask {

        /**
         * The task is static and holds the activity weakly, so a pending refresh does not keep a
         * destroyed activity alive.
         */
        private WeakReference<HomeActivity> activityRef;

        public UpdatePlayerPointsTask(HomeActivity activity) {
            super((CribbageApp) activity.getApplicationContext());
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(float[] currentPoints) {
            super.onPostExecute(currentPoints);
            if (activityRef != null && activityRef.get() != null) {
                HomeActivity activity = activityRef.get();
                CribbageApp app = (CribbageApp) activity.getApplicationContext();
                // The application's player id wins. The activity's registration flag is then
                // reloaded from "registrationCompleted".
                if (activity.playerId != app.getMyPlayerID()) {
                    HomeActivity.log("UpdatePlayerPointsTask - Updating PlayerId due to mismatch");
                    activity.playerId = app.getMyPlayerID();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
                    activity.registered = sharedPref.getBoolean("registrationCompleted", false);
                    if (activity.playerId == 0 && activity.autoLogin) {
                        (activity).saveFacebookCredentials();
                    }
                }
            }
        }
    }

    /**
     * Runs after the achievement upload. It may trigger a points refresh, and it queues a retry
     * for any achievements that could not be removed.
     */
    private static class AchievementCheckTask extends AchievementRemover {

        private WeakReference<HomeActivity> activityRef;

        public AchievementCheckTask(HomeActivity activity) {
            super(activity);
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            HomeActivity.log("**** AchievementUploadTask completed; Get latest points from server?");
            try {
                // contextRef comes from AchievementRemover. If it was cleared, both the points
                // refresh and the retry are skipped.
                if (contextRef.get() != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                    long mostRecentRefresh = sp.getLong("last_points_update", 0);
                    long diff = System.currentTimeMillis() - mostRecentRefresh;
                    long twentyTwoHours = 1000L * 60 * 60 * 22; // hours * mins * secs * msecs
                    // Same 22-hour gate and early timestamp write as the refresh after
                    // registration. Both paths share the "last_points_update" key, so either one
                    // holds off the other.
                    if (diff >= twentyTwoHours) {
                        HomeActivity.log("**** UpdatePlayerPointsTask needed with last:" + mostRecentRefresh + " diff:" + diff);
                        final long runtime = System.currentTimeMillis();
                        SharedPreferences sharedPref = sp;
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong("last_points_update", runtime);
                        editor.apply();
                        // The timestamp is already stored even if the activity is gone and no
                        // refresh starts.
                        if (activityRef != null && activityRef.get() != null) {
                            (new UpdatePlayerPointsTask(activityRef.get())).execute();
                        }
                    }
                }
                // A non-empty result lists the achievements still pending removal.
                if (result != null && result.size() > 0) {
                    HomeActivity.log("Failed to remove all uploaded achievements; will flag to try and remove them again.");
                    if (contextRef.get() != null) {
                        ((CribbageApp) contextRef.get().getApplicationContext()).retryRemoveAchievements(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chains the stat upload into the achievement check, which can in turn start a points refresh.
     */
    private static class StatUploadResultTask extends StatUploadTask {

        private Stat stat = null;
        private WeakReference<HomeActivity> activityRef;

        StatUploadResultTask(HomeActivity activity, Stat s) {
            stat = s;
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            HomeActivity.log("** Stat upload task completed; checking achievements next...");
            try {
                // Nothing is checked if the activity has been collected.
                if (activityRef.get() != null) {
                    (new AchievementCheckTask(activityRef.get())).execute();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
