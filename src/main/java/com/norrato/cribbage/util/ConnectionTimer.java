/*
 * Runs on its own thread to disconnect a shared HttpURLConnection after a millisecond delay. run()
 * sleeps for the wait and disconnects the connection only if that sleep is interrupted within its
 * final second.
 */
package com.norrato.cribbage.util;

import android.util.Log;

import java.net.HttpURLConnection;

public class ConnectionTimer implements Runnable {
	private static final String TAG = ConnectionTimer.class.getSimpleName();
	String connectionName;
	HttpURLConnection connection;
	Thread parentThread;
	/**
	 * The constructor always replaces this default with mSeconds.
	 */
	long waitTime = 5000;

	public ConnectionTimer(String asConnectionName,Thread parentThread,HttpURLConnection connection,long mSeconds){
		connectionName = asConnectionName;
		this.parentThread = parentThread;
		this.connection = connection;
		waitTime = mSeconds;
	}


	@Override
	public void run() {

		long startTime = System.currentTimeMillis();
		boolean fullWait = false;

		// Wait for the timeout period
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			long elapsedTime = System.currentTimeMillis() - startTime;
			// With waitTime 5000, an interrupt at 4200 ms elapsed counts as a full wait (4200 >=
			// 4000), but one at 3000 ms does not. A waitTime under 1000 makes any interrupt count.
			if(elapsedTime >= (waitTime - 1000)) fullWait = true;
		}


		// Only close the connection held by the parent if we were interrupted
		// close to the end of the wait time
		if(connection != null && fullWait == true){
			try {
				Log.d(TAG,"Timer thread forcing parent to quit connection with name: "+connectionName+" waitTime:"+waitTime);
				connection.disconnect();
				Log.d(TAG,"Timer thread closed connection held by parent, exiting with name: "+connectionName);
			}catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			Log.d(TAG,"Timer thread exit without closing connection held by parent with name: "+connectionName+
					" waitTime:"+waitTime+" waitedFullTime:"+fullWait);
		}

	}

}
