/*
 * Background task that rebuilds a lost server session for an Activity while a progress dialog is
 * shown. doInBackground first retires the old ConnectionHandler and copies its login details,
 * message keys, caches and game handler. It then polls AuthTokenUtil for a fresh token for up to
 * 40 seconds. Next it builds a new ConnectionHandler whose password is derived from that token,
 * and calls reconnect until success or until 60 seconds from the task's start. Two shared flags
 * steer the loop: waitingConnectResponse stops overlapping attempts, and success ends it. The
 * login, login-failure and disconnect callbacks post a message to myViewUpdateHandler, which
 * changes the flags; reconnected sets them directly.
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
import com.norrato.cribbage.common.MessageCacheVO;

import java.util.Date;
import java.util.Properties;

public class ConnectionReconnectTask extends AsyncTask<String, Integer, Long> implements LoginHandler {

	private static final String CRIBBAGE_PRO_RECONNECTING = "CribbagePro_Reconnecting";
	
	/**
	 * These are the codes for myViewUpdateHandler messages. The disconnect message carries an
	 * Object array holding the forced flag and the reason.
	 */
	protected static final int MSG_LOG = 1;
	protected static final int MSG_LOGIN = 2;
	protected static final int MSG_LOGIN_FAILED = 3;
	protected static final int MSG_DISCONNECTED = 4;
	
	
	protected Activity ctx = null;
	protected long myPlayerId = -1;
	
	protected ConnectionHandler connection = null;
	
	
	protected ProgressDialog mProgress = null;
	
	/**
	 * waitingConnectResponse is true from the moment a reconnect is issued until a callback or an
	 * exception reports its outcome. success is set only by setLogin or reconnected.
	 */
	protected boolean waitingConnectResponse = false;
	protected boolean success = false;

	public ConnectionHandler getConnection() {
        return connection;
    }
	
	/**
	 * After a token is obtained, getConnection returns the new handler built in doInBackground;
	 * otherwise it returns the one passed here.
	 */
	public ConnectionReconnectTask(Activity ctx, ConnectionHandler connection, long myPlayerId) {
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Building Reconnection...");
		this.ctx = ctx;
		this.connection = connection;
		this.myPlayerId = myPlayerId;
		
		this.success = false;
		this.waitingConnectResponse = false;
	}
	
	/**
	 * This is built with the no-argument Handler constructor, so handleMessage runs on the looper
	 * of the thread that constructs the task.
	 */
	Handler myViewUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConnectionReconnectTask.MSG_LOGIN:
                	setLogin();
                    break;
                case ConnectionReconnectTask.MSG_LOGIN_FAILED:
                	setLoginFailed((String)msg.obj);
                    break;
                case ConnectionReconnectTask.MSG_DISCONNECTED:
                	Object[] args = (Object[])msg.obj;
                	setDisconnected((Boolean)args[0], (String)args[1]);
                    break;
                default:
                	// ignore
            }
            super.handleMessage(msg);
	    }
	};
	
	/**
	 * Returns true only when an active network exists and reports connected. While it is false,
	 * each token fetch and reconnect attempt is skipped, and that pass only sleeps.
	 */
	protected boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * No dialog is shown for a finishing Activity, and a dialog that already exists is reused.
	 */
	@Override
	protected void onPreExecute() {
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Setting up progress dialog...");
		
		// setup progress dialog but only if there is not one already going.
		if (mProgress == null) {
			if (!ctx.isFinishing()) {
				mProgress = ProgressDialog.show(ctx, null, "Connection Lost. Reconnecting...");
			}
		}
		
		this.waitingConnectResponse = false;
		this.success = false;
	}

	/**
	 * Returns 1 when the Activity is finishing, when no token arrives, and when the connect loop
	 * ends. It returns -1 only when hashing the password throws, and onPostExecute ignores the
	 * code.
	 */
	@Override
	protected Long doInBackground(String... params) {
		long maxWaitTime = 60000;  // one minute to reconnect otherwise finish.
		long tokenWaitTime = 40000; // 40 seconds to retrieve authToken.
		long currWaitTime = 0;
		long startTime = System.currentTimeMillis();
		int loopCounter = 0;
		
		
		this.waitingConnectResponse = false;
		this.success = false;
		
		if (ctx.isFinishing()) {
			// app is exiting already, we just return.
			return (long)1;
		}
		
		// first close the old channel.
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Clearing old connection");
		try {
			// Registering this task on the old connection first routes its disconnect notice here.
			// Because waitingConnectResponse is still false, setDisconnected ignores that notice.
			connection.setLoginHandler(this);
			connection.disconnect();
		} catch (Exception ce) {
			// could not disconnect since was already disconnected.
		}
		
		
		// setup new login with auth token, create new connection and setup loginHandler.
		// just save the vars we need.
		Properties props = connection.getProps();
		String userName = connection.getUserName();
		String basePassword = connection.getBasePassword();
		String newPassword = null;
		int gameProtocolVersion = connection.getGameProtocolVersion();
		long lastMessageKey = connection.getLastMessageKey();
		long lastClientMessageKey = connection.getLastClientMessageKey();
		int playerCacheCount = connection.getPlayerCacheCount();
		MessageCacheVO[] playerMsgCache = connection.getPlayerMsgCache();
		GameHandler gHandler = connection.getGameHandler();
		
		// now fetch the new authToken needed to login
		String authToken = null;		
		// Each pass after the first sleeps 500 ms. One pass can also block for a whole getToken
		// call with its own retry window, so the 40-second limit is checked only between fetches.
		while (authToken == null && currWaitTime < tokenWaitTime && !ctx.isFinishing()) {
			if (loopCounter > 0) {
				try {
					Log.d(CRIBBAGE_PRO_RECONNECTING, "authToken Sleeping...");
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			
			if (isNetworkConnected() && authToken == null && !ctx.isFinishing()) {
				authToken = AuthTokenUtil.getToken(myPlayerId, basePassword);
			}
			
			currWaitTime = System.currentTimeMillis() - startTime;
			loopCounter++;
		}
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Done trying fetching authToken loop with wait of:"+currWaitTime);
		
		// currWaitTime is recomputed from the same startTime, so time spent getting the token
		// counts against the one-minute connect limit. For example, a token found after 10 s
		// leaves about 50 s for reconnecting.
		loopCounter = 0;
		currWaitTime = 0;
		
		
		log("authToken for login:"+(authToken != null));
		// Without a token, no reconnect is attempted, and connection keeps the old handler. With a
		// token, the saved keys, cache count and message cache are copied onto a new handler.
		if (authToken != null) {
			// we have authentication, post user, password and authToken to login.
			connection = new ConnectionHandler(gameProtocolVersion);
			connection.setProps(props);
			connection.setLastMessageKey(lastMessageKey);
			connection.setLastClientMessageKey(lastClientMessageKey);
			connection.setPlayerCacheCount(playerCacheCount);
			connection.setPlayerMsgCache(playerMsgCache);
						
			// calculate the new password to send with user login
            String p1 = null;
            
            try {
	            // The password sent is SHA1 of SHA1(base password) followed by the token, so it
	            // changes with every token.
	            p1 = SimpleCrypto.generateSHA1(basePassword, true);
                newPassword = SimpleCrypto.generateSHA1(p1+authToken, true);
            } catch (Exception exc) {
            	exc.printStackTrace();
            	return (long)-1;
            }
            
  			
			connection.setUserName(userName);
			connection.setBasePassword(basePassword);
			connection.setPassword(newPassword);
			
			// The second argument to setLoginHandler is true exactly when a game handler was
			// carried over.
			if (gHandler != null) {
				connection.setGameHandler(gHandler);
				connection.setLoginHandler(this, true);
			} else {
				connection.setLoginHandler(this, false);
			}
			
			Log.d(CRIBBAGE_PRO_RECONNECTING, "Starting connection loop");
			// loop until a certain amount of time to re-connect
			while (!success && currWaitTime < maxWaitTime && !ctx.isFinishing()) {
				if (loopCounter > 0) {
					try {
						Log.d(CRIBBAGE_PRO_RECONNECTING, "Sleeping...");
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				
				// if still waiting for a response from connecting, just wait
				if (isNetworkConnected() && !waitingConnectResponse && !success && !ctx.isFinishing()) {
				
					// Setting the flag before reconnect blocks another attempt on the next pass.
					// An exception clears it, as does a disconnect or login-failure callback, so
					// the next pass, 500 ms later, tries again.
					waitingConnectResponse = true;
					
					Log.d(CRIBBAGE_PRO_RECONNECTING, "Trying to reconnect now");
					try {
						connection.reconnect();
					} catch (Exception exc) {
						this.waitingConnectResponse = false;
						exc.printStackTrace();
					}
					
				}
				
				currWaitTime = System.currentTimeMillis() - startTime;
				loopCounter++;
			}
		}
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Done trying re-connection loop with wait of:"+currWaitTime);
		return (long)1;
	}
	
	@Override
	protected void onPostExecute(Long errorCode) {
	}

	/**
	 * Dismiss errors are logged, and the reference is cleared either way.
	 */
	protected void dismissProgress() {
		if (mProgress != null) {
			try {
				mProgress.dismiss();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			mProgress = null;
		}
	}
	
	
	/* 
	 * ==============================
	 * LoginHandler interface methods
	 * ==============================
	 */
    @Override
	public void disconnected(boolean forced, String message) {	
		// The forced flag and the reason are boxed into the message so setDisconnected runs on the
		// handler's looper.
		Message m = new Message();
		m.what = MSG_DISCONNECTED;
		m.obj = new Object[] {new Boolean(forced), message};
		myViewUpdateHandler.sendMessage(m);		
		
	}
	
    /**
     * Only a disconnect during a pending attempt resets the flags, which lets the loop issue a new
     * reconnect; any other disconnect is only logged.
     */
    public void setDisconnected(boolean forced, String message) {	
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Reconnecting disconnected forced:"+forced+" reason:"+message);
		if (waitingConnectResponse) {
			waitingConnectResponse = false;
			success = false;
		}
		
	}

	/**
	 * Unlike the other outcome callbacks, this sets the flags directly on whichever thread calls
	 * it, then acknowledges the login on the new connection.
	 */
	@Override
	public void reconnected() {
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Reconnected!!");
		waitingConnectResponse = false;
		success = true;
		
		// acknowledge the login on the new connection
		connection.sendLoginAck();
	}

	/**
	 * Success is recorded later, in setLogin, when the posted message is handled.
	 */
	@Override
	public void loggedIn() {
		Message m = new Message();
		m.what = MSG_LOGIN;
		myViewUpdateHandler.sendMessage(m);

	}
	
	public void setLogin() {
		Log.d(CRIBBAGE_PRO_RECONNECTING, "LogIn!!");
		waitingConnectResponse = false;
		success = true;
	}
	
	@Override
	public void loginFailed(String message) {
		Message m = new Message();
		m.what = MSG_LOGIN_FAILED;
		m.obj = message;
		myViewUpdateHandler.sendMessage(m);
		
	}

	/**
	 * Clearing the wait flag lets the loop retry with the same derived password until the
	 * one-minute limit.
	 */
	public void setLoginFailed(String message) {
		Log.d(CRIBBAGE_PRO_RECONNECTING, "Login failed for reason:"+message);
		waitingConnectResponse = false;
		success = false;
	}

	/**
	 * Chat and private-message notices are ignored while reconnecting.
	 */
	@Override
	public void incomingChat(String message) {

	}

    @Override
    public void notifyPM(long fromPlayerId, int fromAvatarId, String fromName, String subject, String message) {

    }

	/**
	 * Connection log output is routed to logcat under this task's tag.
	 */
	@Override
	public void log(String message) {
		Log.d(CRIBBAGE_PRO_RECONNECTING, message);
	}


    // Not used by the reconnection task.
    @Override
    public void goldUpdate(double _gold) {

    }

    // Not used by the reconnection task.
    @Override
    public void serverMessage(String minClientVersion, String serverMessage, long singlePlayerGamesPlayedToday,
                              Date multiPlayerGameCycleStartedDate, long gameProtocolVersion, double gold) {

    }

}
