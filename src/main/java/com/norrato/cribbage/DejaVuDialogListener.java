/*
 * Handles the OK button of the replay dialog: it returns result code 4749 with the listener's
 * stored intent to the caller, then closes the game-over screen.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class DejaVuDialogListener implements DialogInterface.OnClickListener {
    final ReplayClickListener replayListener;

    DejaVuDialogListener(ReplayClickListener replayListener) {
        this.replayListener = replayListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        replayListener.activity.setResult(4749,replayListener.intent);
        replayListener.activity.finish();
    }
}
