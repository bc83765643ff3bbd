/*
 * Adjusts the login dialog once it is on screen, then hands it to the activity's access-token
 * tracker. Without a username field it picks one of three layouts: password with the remember box,
 * password alone when passwordOnly is set, or no password at all when a current, unexpired
 * Facebook token with a user id exists. The Forgot Password neutral button appears in the first
 * two layouts and is removed in the third. ForgotPasswordClickListener reads this object's fields
 * to validate input and reach the activity.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.norrato.cribbage.util.AccessTokenDialogTracker;

class LoginDialogShowListener implements DialogInterface.OnShowListener {
    final HomeActivity activity;
    /**
     * When true, onShow leaves all fields and buttons as laid out and only registers the dialog
     * with the tracker.
     */
    final boolean hasUsernameField;
    final boolean passwordOnly;
    final TextView passwordLabel;
    final EditText passwordEdit;
    final CheckBox rememberBox;
    final EditText usernameEdit;

    LoginDialogShowListener(HomeActivity homeActivity, boolean hasUsernameField, boolean passwordOnly, TextView textView, EditText editText, CheckBox checkBox, EditText editText2) {
        this.activity = homeActivity;
        this.hasUsernameField = hasUsernameField;
        this.passwordOnly = passwordOnly;
        this.passwordLabel = textView;
        this.passwordEdit = editText;
        this.rememberBox = checkBox;
        this.usernameEdit = editText2;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        boolean showForgotButton = true;
        HomeActivity.log("Login onShow...");
        if (!this.hasUsernameField) {
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            HomeActivity.log("showLoginDialog Facebook profile token:" + currentAccessToken);
            // passwordOnly is tested first, so it forces password entry even when a valid Facebook
            // token exists.
            if (this.passwordOnly || currentAccessToken == null || currentAccessToken.getUserId() == null || currentAccessToken.isExpired()) {
                if (this.passwordOnly) {
                    this.passwordLabel.setVisibility(View.VISIBLE);
                    this.passwordEdit.setVisibility(View.VISIBLE);
                    this.rememberBox.setVisibility(View.GONE);
                } else {
                    this.passwordLabel.setVisibility(View.VISIBLE);
                    this.passwordEdit.setVisibility(View.VISIBLE);
                    this.rememberBox.setVisibility(View.VISIBLE);
                }
            } else {
                HomeActivity.log("Facebook profile found for login: " + currentAccessToken.getUserId() + " token:" + currentAccessToken);
                this.passwordLabel.setVisibility(View.GONE);
                this.passwordEdit.setVisibility(View.GONE);
                this.rememberBox.setVisibility(View.GONE);
                showForgotButton = false;
            }
            // Null text with a null listener clears the neutral button.
            if (showForgotButton) {
                ((AlertDialog) dialogInterface).setButton(DialogInterface.BUTTON_NEUTRAL, "Forgot\nPassword", new ForgotPasswordClickListener(this));
            } else {
                ((AlertDialog) dialogInterface).setButton(DialogInterface.BUTTON_NEUTRAL, null, (DialogInterface.OnClickListener) null);
            }
            // The button view already exists once the dialog shows, so its text and visibility
            // are set here as well.
            Button forgotButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
            // getButton returns null when the dialog has no neutral button, so text and visibility
            // are only touched when it exists.
            if (forgotButton != null) {
                if (showForgotButton) {
                    forgotButton.setText("Forgot\nPassword");
                }
                forgotButton.setVisibility(showForgotButton ? View.VISIBLE : View.GONE);
            }
        }
        // Runs for every dialog, with or without a username field; a null tracker skips tracking.
        AccessTokenDialogTracker dialogTracker = this.activity.dialogTracker;
        if (dialogTracker != null) {
            dialogTracker.setCurrentDialog(dialogInterface);
            this.activity.dialogTracker.startTracking();
        }
    }
}
