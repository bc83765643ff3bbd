/*
 * Re-establishes a lost game-server session in the background. The task shows a progress dialog,
 * tears down the old connection, retries fetching an auth token, and builds a fresh
 * ConnectionHandler that carries over state saved from the old one. It then calls reconnect
 * repeatedly until login completes, the activity finishes, or 60 s have passed since the task
 * started. The task registers itself as the LoginHandler, and login callbacks update two volatile
 * flags, reconnectInProgress and loginComplete, which the background loops poll. doInBackground
 * returns -1 only when hashing the password fails and 1 on every other exit, and the new
 * connection is read through getConnection.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.GameHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.model.MessageCacheVO;

import java.util.Date;

public class ReconnectTask extends AsyncTask<String, Integer, Long> implements LoginHandler {

    /**
     * A Handler built with no Looper binds to the thread that constructs the task, so the
     * callbacks below hand their work to that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // These codes match the ones sent by loggedIn (2), loginFailed (3) and
                // disconnected (4) below.
                case 2: // LOGGED_IN
                    setLogin();
                    break;
                case 3: // LOGIN_FAILED
                    setLoginFailed((String) msg.obj);
                    break;
                case 4: // LOGGED_OUT
                    Object[] args = (Object[]) msg.obj;
                    // disconnected packs the flag and the reason into an Object[2] so that one
                    // message can carry both.
                    setDisconnected((Boolean) args[0], (String) args[1]);
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void loggedIn() {
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    @Override
    public void loginFailed(String message) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void disconnected(boolean forced, String message) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = new Object[] {forced, message};
        handler.sendMessage(msg);
    }

    /**
     * Unlike the callbacks above, this one sets the flags directly on the calling thread and
     * acknowledges the login on the current connection.
     */
    @Override
    public void reconnected() {
        Log.d("CribbagePro_Recon", "Reconnected!!");
        this.reconnectInProgress = false;
        this.loginComplete = true;

        this.connection.sendLoginAck();
    }

    @Override
    public void goldUpdate(double goldDelta, double goldBalance) {

    }

    @Override
    public void notifyInvite(long playerId, int gameType, String inviteHash, int position, String roomName) {
    }

    @Override
    public void notifyPM(long from, int pmType, String pmID, String subject, String message, long time) {
    }

    @Override
    public void serverMessage(String st, String msgHeader, long longMsgId, Date stm, long longExpId, double goldValue) {
    }

    @Override
    public void incomingChat(String message) {
    }

    /**
     * Setting loginComplete ends the connection loop in doInBackground at its next check.
     */
    public void setLogin() {
        Log.d("CribbagePro_Recon", "LogIn!!");
        this.reconnectInProgress = false;
        this.loginComplete = true;
    }

    /**
     * Clearing reconnectInProgress lets the connection loop call reconnect again on its next pass,
     * while time remains.
     */
    public void setLoginFailed(String message) {
        Log.d("CribbagePro_Recon", "Login failed for reason:" + message);

        this.reconnectInProgress = false;
        this.loginComplete = false;
    }

    public void setDisconnected(boolean forced, String message) {
        Log.d("CribbagePro_Recon", "Reconnecting disconnected forced:" + forced + " reason:" + message);

        // A disconnect is acted on only during an attempt. Otherwise the flags are left as they
        // are.
        if (this.reconnectInProgress) {
            this.reconnectInProgress = false;
            this.loginComplete = false;
        }
    }

    @Override
    public void log(String message) {
        Log.d("CribbagePro_Recon", message);
    }

    protected Activity activity;
    protected ProgressDialog progressDialog;
    protected ConnectionHandler connection;

    /**
     * These flags are written from callbacks and the handler thread and read by the background
     * loops.
     */
    protected volatile boolean reconnectInProgress;
    protected volatile boolean loginComplete;
    protected long playerId;

    public ReconnectTask(Activity activity, ConnectionHandler connection, long playerId) {
        Log.d("CribbagePro_Recon", "Building Reconnection...");
        this.activity = activity;
        this.connection = connection;
        this.playerId = playerId;

        this.loginComplete = false;
        this.reconnectInProgress = false;
    }

    @Override
    protected void onPreExecute() {
        Log.d("CribbagePro_Recon", "Setting up progress dialog...");
        // At most one dialog is shown for each task, and none is shown if the activity is already
        // closing.
        if (progressDialog == null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, "Connection Lost. Reconnecting...");
        }
        this.reconnectInProgress = false;
        this.loginComplete = false;
    }

    @Override
    protected Long doInBackground(String... v) {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        this.reconnectInProgress = false;
        this.loginComplete = false;

        // Returning 1 here skips the teardown and all retries.
        if (activity.isFinishing()) {
            return 1l;
        }

        // Read before the disconnect so that the setting can be copied onto the new handler.
        boolean addTokenKey = this.connection.isAddTokenKey();

        Log.d("CribbagePro_Recon", "Clearing old connection");

        try {
            // Registering this task first routes the disconnect callback here, and because
            // reconnectInProgress is false at this point it changes nothing. Errors are ignored
            // because the old link may already be broken.
            this.connection.setLoginHandler(this);
            this.connection.disconnect();
        } catch (Exception ex) {

        }

        // These values are saved from the old connection and copied onto the fresh handler below.
        String name = this.connection.getUserName();
        String pwd = this.connection.getBasePassword();
        boolean isFB = this.connection.isUseFBLogin();
        String lastRoomPass = this.connection.getLastRoomPass();
        int gameProtocolVersion = this.connection.getGameProtocolVersion();
        long lastMessageKey = this.connection.getLastMessageKey();
        long lastClientMessageKey = this.connection.getLastClientMessageKey();
        int playerCacheCount = this.connection.getPlayerCacheCount();
        MessageCacheVO[] playerMsgCache = this.connection.getPlayerMsgCache();
        GameHandler gameHandler = this.connection.getGameHandler();
        String encryptedToken = null;

        try {
            Log.d("CribbagePro_Recon", "Reconnect Pre-Sleeping...");
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean contextFinishing = activity.isFinishing();

        int count = 0;
        elapsedTime = 0;

        /****************************************/
        /* Fetch Authorization Token            */
        /****************************************/

        while (encryptedToken == null && elapsedTime < 30000 && !contextFinishing) {
            // The token loop runs for up to 30 s, measured from the task start and so including
            // the 250 ms pre-sleep. It waits 500 ms between tries and only tries while the network
            // is up and the activity is alive.
            if (count > 0) {
                try {
                    Log.d("CribbagePro_Recon", "authToken Sleeping...");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.isNetworkConnected() && encryptedToken == null && !activity.isFinishing()) {
                try {
                    CribbageApp app = ((CribbageApp) activity.getApplicationContext());

                    // If this throws, the token stays null and the loop tries again.
                    encryptedToken = AuthTokenFetcher.getToken(playerId, pwd, app.isOnlineVersion(), app.getUseCount(), app.getSdkInt(), isFB, app.getUUID());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            elapsedTime = System.currentTimeMillis() - startTime;

            count++;
            contextFinishing = activity.isFinishing();
        }

        Log.d("CribbagePro_Recon", "Done trying fetching authToken loop with wait of:" + elapsedTime + " and contextFinishing:" + contextFinishing + " authToken:" + (encryptedToken != null));

        // Without a token there is no password hash, so no connection is attempted.
        if (encryptedToken == null) {
            Log.d("CribbagePro_Recon", "Done trying re-connection loop with wait of:" + 0L);
            return 1l;
        }

        /****************************************/
        /* Connection Loop                      */
        /****************************************/

        this.connection = new ConnectionHandler(gameProtocolVersion);
        // The new handler keeps the old protocol version, message keys and player message cache.
        this.connection.setLastMessageKey(lastMessageKey);
        this.connection.setLastClientMessageKey(lastClientMessageKey);
        this.connection.setPlayerCacheCount(playerCacheCount);
        this.connection.setPlayerMsgCache(playerMsgCache);

        String pwdHash = null;
        try {
            // The hash is SHA1 of (SHA1 of the password bytes followed by the token), so it
            // differs for every token fetched.
            byte[] bytes = pwd.getBytes("UTF-8");
            String passwordSha1 = CryptoUtil.generateSHA1(bytes, true);

            pwdHash = CryptoUtil.generateSHA1(passwordSha1 + encryptedToken, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // This is the only exit that returns -1.
            return -1l;
        }

        this.connection.setUserName(name);
        this.connection.setBasePassword(pwd, isFB);
        this.connection.setPassword(pwdHash);
        this.connection.setLastRoomPass(lastRoomPass);
        this.connection.setEncToken(encryptedToken);
        // The flag passed to setLoginHandler is true only when a game handler was carried over
        // from the old connection.
        if (gameHandler != null) {
            this.connection.setGameHandler(gameHandler);
            this.connection.setLoginHandler(this, true);
        } else {
            this.connection.setLoginHandler(this, false);
        }
        this.connection.setAddTokenKey(addTokenKey);


        // the connection loop's time limit counts from the start of the task
        elapsedTime = 0;
        count = 0;

        Log.d("CribbagePro_Recon", "Starting connection loop");

        // Token fetching uses up part of this budget; for example, if the token took 20 s, about
        // 40 s remain for connection attempts.
        while (!this.loginComplete && elapsedTime < 60000 && !activity.isFinishing()) {
            if (count > 0) {
                try {
                    Log.d("CribbagePro_Recon", "Sleeping...");
                    Thread.sleep(650);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.isNetworkConnected()) {
                // While reconnectInProgress is set, no second reconnect starts. A failure or
                // disconnect callback clears the flag, so a later pass, 650 ms apart, can try
                // again.
                if (!this.reconnectInProgress && !this.loginComplete && !activity.isFinishing()) {
                    this.reconnectInProgress = true;

                    Log.d("CribbagePro_Recon", "Trying to reconnect now");

                    try {
                        this.connection.reconnect();
                    } catch (Exception ex) {
                        // An attempt that throws clears the flag so that the next pass retries.
                        this.reconnectInProgress = false;
                        ex.printStackTrace();
                    }

                }
            }

            elapsedTime = System.currentTimeMillis() - startTime;
            count++;
        }

        Log.d("CribbagePro_Recon", "Done trying re-connection loop with wait of:" + elapsedTime);

        // The same value comes back whether login completed or time ran out; only loginComplete
        // tells them apart.
        return 1l;
    }

    public ConnectionHandler getConnection() {
        return connection;
    }

    /**
     * Checks only whether the active network reports itself connected, not whether the server can
     * be reached.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }

    /**
     * Exceptions from dismiss are swallowed and the field is cleared, so repeated calls do
     * nothing.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog = null;
        }
    }
}
