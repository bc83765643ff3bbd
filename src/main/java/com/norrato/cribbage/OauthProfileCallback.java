/*
 * Receives the result of a Facebook Graph profile request. It dismisses the progress dialog and
 * reads the email from the JSON response. When an email is found, it shows a registration dialog;
 * that dialog's Register, Cancel and cancel listeners each hold this callback to reach the
 * activity, the access token and the isNew flag. Without an email the user gets a toast and is
 * logged out of Facebook.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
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

class OauthProfileCallback implements GraphRequest.Callback {
    final ProgressDialog progressDialog;
    /**
     * Supplies the application id, user id, token, expiry and last refresh that registration
     * copies into the Player.
     */
    final AccessToken token;
    /**
     * Passed unchanged to HomeActivity.registerPlayer.
     */
    final boolean isNew;
    final HomeActivity homeActivity;

    OauthProfileCallback(HomeActivity h, ProgressDialog p, AccessToken a, boolean n) {
        this.homeActivity = h;
        this.progressDialog = p;
        this.token = a;
        this.isNew = n;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        // Any exception from dismiss is printed and ignored, so the response is still handled.
        try {
            if(progressDialog!=null) progressDialog.dismiss();
        } catch(Exception pe) {
            pe.printStackTrace();
        }

        if(response!=null) {
            // A null response, or one carrying an error, is dropped silently: no dialog, toast or
            // logout follows.
            if(response.getError()==null) {
                try {
                    JSONObject json = response.getJSONObject();
                    String email = null;
                    // A response without a JSON body or without an email key leaves email null and
                    // takes the logout path.
                    if(json!=null && json.has("email"))
                        email = (String) json.get("email");
                    if(null!=email) {
                        HomeActivity.logDebug(homeActivity, "GraphRequest response: "+response+" found email: "+email);

                        LayoutInflater factory = (LayoutInflater) homeActivity.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        final View textEntryView = factory.inflate(R.layout.oauth_registration_dialog, null);

                        AlertDialog.Builder registrationDialog = new AlertDialog.Builder(homeActivity);
                        registrationDialog.setView(textEntryView);
                        registrationDialog.setTitle("Cribbage Pro Registration");
                        registrationDialog.setPositiveButton("Register",
                                new OauthRegisterClickListener(this, email));
                        registrationDialog.setNegativeButton("Cancel",
                                new OauthCancelClickListener(this));
                        registrationDialog.setOnCancelListener(
                                new OauthCancelListener(this));
                        registrationDialog.show();
                    } else {
                        Toast.makeText(homeActivity.getApplicationContext(), "No valid email address was found in your Facebook profile.", Toast.LENGTH_LONG).show();
                        // The login cannot be used for registration without an email, so the
                        // Facebook session is ended.
                        LoginManager loginManager = LoginManager.getInstance();
                        loginManager.logOut();
                    }
                } catch(JSONException je) {
                    // JSON errors are printed and otherwise ignored, and no dialog is shown.
                    je.printStackTrace();
                }
            }
        }
    }
}
