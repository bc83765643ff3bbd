/*
 * Handles the Graph API response for the signed-in Facebook user. It closes the progress dialog,
 * checks that the profile has an email, and then opens a registration dialog inflated from
 * oauth_registration_dialog. Register goes to RegistrationClickListener together with the email,
 * while Cancel and back-out go to the two ClearCredentials listeners. All three listeners reach
 * back through this object for the activity, the access token and the remember-login flag.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookProfileCallback implements GraphRequest.Callback {
    final HomeActivity activity;
    final ProgressDialog progressDialog;
    final AccessToken accessToken;
    /**
     * Passed on unchanged to registerAccount when the user confirms registration.
     */
    final boolean rememberLogin;

    FacebookProfileCallback(HomeActivity homeActivity, ProgressDialog progressDialog, AccessToken accessToken, boolean rememberLogin) {
        this.activity = homeActivity;
        this.progressDialog = progressDialog;
        this.accessToken = accessToken;
        this.rememberLogin = rememberLogin;
    }

    @Override
    public void onCompleted(GraphResponse graphResponse) {
        // A failure to dismiss is only printed, so the response is still handled.
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null response or one carrying an error is dropped with no toast and no logout.
        if (graphResponse != null && graphResponse.getError() == null) {
            try {
                JSONObject jsonObject = graphResponse.getJSONObject();
                // A missing JSON body or a missing email field both end the Facebook session with
                // LoginManager, and no dialog is shown.
                if (jsonObject == null || !jsonObject.has("email")) {
                    // The literal 1 is Toast.LENGTH_LONG.
                    Toast.makeText(this.activity.getApplicationContext(), "No valid email address was found in your Facebook profile.", 1).show();
                    LoginManager.getInstance().logOut();
                    return;
                }
                // Only JSONException is caught below, so a non-string email value would propagate
                // as a ClassCastException.
                String email = (String) jsonObject.get("email");
                HomeActivity.log("GraphRequest response: " + graphResponse + " found email: " + email);
                View inflate = ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(R.layout.oauth_registration_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setView(inflate);
                builder.setTitle("Cribbage Pro Registration");
                builder.setPositiveButton("Register", new RegistrationClickListener(this, email));
                builder.setNegativeButton("Cancel", new ClearCredentialsClickListener(this));
                builder.setOnCancelListener(new ClearCredentialsCancelListener(this));
                builder.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
