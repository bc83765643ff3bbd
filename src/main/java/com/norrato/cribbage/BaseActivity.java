/*
 * Common base for activities: it shows the minimum-games dialog for contests and forwards
 * analytics events and page views to the CribbageApp application object. The tracking helpers cast
 * the application context and print and swallow exceptions, so a tracking failure does not reach
 * the caller.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * A null context does nothing. The message depends on manualCounting, and the page view is
     * tracked after the dialog is shown.
     */
    public static void displayMinGamesContest(boolean manualCounting,Context context) {

        if (context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Minimum Games Required");
        if (manualCounting)
            builder.setMessage("You must play 3 Manual Counting multiplayer games prior to your first Manual Counting contest.");
        else
            builder.setMessage("You must play 3 multiplayer games prior to your first contest.");


        builder.setPositiveButton("OK",null);

        builder.show();
        // The cast throws if the application object is not a CribbageApp.
        CribbageApp ca = (CribbageApp) context.getApplicationContext();
        if (ca != null) {
            ca.trackPageView("/contestMinGames");
        }

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Also catches OutOfMemoryError, printing it instead of letting it propagate.
     */
    protected void trackEvent(String category, String action, String label, int value, boolean nonInteraction){

        try {
            CribbageApp ca = (CribbageApp)this.getApplicationContext();
            if (ca != null) {
                ca.trackEvent(category,action,label,value,nonInteraction);
            }
        } catch (OutOfMemoryError mem) {
            mem.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void trackPageView(String path) {
        trackPageView(path,false);
    }

    protected void trackPageView(String path,boolean simplePath){
        try {
            CribbageApp ca = (CribbageApp) this.getApplicationContext();
            if (ca != null) {
                ca.trackPageView(path,simplePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
