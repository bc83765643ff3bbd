package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/*
 * Implementation of AsyncTask, to fetch the data in the background away from
 * the UI thread.
 */
public abstract class AvatarDownloadTask extends AsyncTask<Long, Integer, Bitmap> {
	private static final String TAG = AvatarDownloadTask.class.getSimpleName();
	protected ProgressDialog progressDialog;
	protected Activity activity;
	
	/**
	 * Set on the worker thread in doInBackground. It is valid to read in onAvatarFinished.
	 */
	public long playerId;
	
	public AvatarDownloadTask(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Errors from dismissing are swallowed and the reference is cleared, so repeated calls do no
	 * harm.
	 */
	protected void dismissProgress(){
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog = null;
		}
	}	
	
	@Override
	protected void onPreExecute() {
		// No dialog is shown once the activity is finishing.
		if (progressDialog == null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, null, "Downloading profile image...");
		}

	}

	/**
	 * Here is where all the work will take place. It is separated from the UI
	 * thread so the app doesn't hang.
	 */
	@Override
	public Bitmap doInBackground(Long... params) {
		// Only the first id is used, and at least one must be passed.
		playerId = params[0];
		
		Bitmap avatarBM = AvatarLoader.loadAvatarBitmap(activity, playerId, true, true);
		return avatarBM;
	}

	/**
	 * doInBackground passes the data object to onPostExecute. It runs on UI
	 * Thread, so it can affect the UI layer.
	 */
	@Override
	public void onPostExecute(Bitmap avatarBM) {
		// The dialog is dismissed before the subclass callback runs.
		dismissProgress();
	    onAvatarFinished(avatarBM);
	}
	
	abstract public void onAvatarFinished(Bitmap avatarBM);
}
