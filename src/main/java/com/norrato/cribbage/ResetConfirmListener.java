/*
 * Handles the confirm button of a reset-statistics dialog. It logs an analytics event, then resets
 * at once with a null password, or, for a password-protected account, opens a password dialog to
 * collect one.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final Preferences preferences;
    final boolean passwordProtected;
    final String dialogMessage;
    final long playerId;

    ResetConfirmListener(Preferences p, boolean pP, String dM, long pId) {
        this.preferences = p;
        this.passwordProtected = pP;
        this.dialogMessage = dM;
        this.playerId = pId;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        CribbageApp appSettings = (CribbageApp) preferences.getApplicationContext();
        appSettings.trackEvent("GAME", "RESET_STATS", "", 0, false);
        // The password dialog's listener keeps this object and later reads its preferences and
        // playerId to finish the reset.
        if(passwordProtected) {
            Preferences.showPasswordDialog(preferences, "Confirm Password", dialogMessage, new ResetPasswordClickListener(this));
        } else {
            preferences.resetStatistics(playerId, null);
        }
    }
}
