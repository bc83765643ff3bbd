/*
 * Handles the replay button on the game-over screen. In multiplayer games it finishes the activity
 * at once with result code 4749 and the stored intent. Otherwise it first shows a dialog that
 * describes the replay. The dialog's OK button does the same finish through DejaVuDialogListener,
 * and its Cancel button only closes the dialog.
 */
package com.norrato.cribbage;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ReplayClickListener implements View.OnClickListener {

    final Intent intent;
    final ShowGameOverActivity activity;

    ReplayClickListener(ShowGameOverActivity activity, Intent intent) {
        this.activity=activity;
        this.intent=intent;
    }

    @Override
    public void onClick(View v) {
        if(activity.isMultiPlayerGame) {
            activity.setResult(4749, intent);
            activity.finish();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Deja Vu");
            builder.setMessage("Replay the same game to improve your skill and see if you can score higher!\n* Same hands dealt\n* Same dealer\n* If you lost, improve and earn 10 Achievement points! (limit 20x)\n\nUse the advantage of feeling like you have been here before!");
            builder.setPositiveButton("OK",new DejaVuDialogListener(this));
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }
}
