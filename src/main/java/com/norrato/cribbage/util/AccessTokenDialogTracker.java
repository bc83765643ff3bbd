/*
 * Dismisses and forgets the dialog last handed to setCurrentDialog whenever the current access
 * token changes. A dismiss failure is printed, and the reference is still cleared, so a later
 * token change never touches that dialog again.
 */
package com.norrato.cribbage.util;

import android.content.DialogInterface;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class AccessTokenDialogTracker extends AccessTokenTracker {
	DialogInterface currentDialog = null;
	
	@Override
	protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
		Log.d("CribbagePro_ATT", "onCurrentAccessTokenChanged currentAccessToken:"+currentAccessToken);
		
		if (null != currentDialog) {
			try {
				currentDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentDialog = null;
		}
	}
	
	public void setCurrentDialog(DialogInterface dialog) {
		this.currentDialog = dialog;
	}
}
