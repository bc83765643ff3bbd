/*
 * Handles the confirm button of a delete-account dialog. It logs an analytics event, then deletes
 * the account at once with a null password, or, for a password-protected account, opens a password
 * dialog.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final Preferences preferences;
    final boolean passwordProtected;
    final String dialogMessage;
    final long playerId;

    DeleteConfirmListener(Preferences p, boolean pP, String dM, long pId) {
        this.preferences = p;
        this.passwordProtected = pP;
        this.dialogMessage = dM;
        this.playerId = pId;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        CribbageApp appSettings = (CribbageApp) preferences.getApplicationContext();
        appSettings.trackEvent("GAME", "DELETE_ACCOUNT", "", 0, true);
        // The password dialog's listener keeps a reference to this object and later reads its
        // preferences and playerId to finish the delete.
        if (passwordProtected) {
            Preferences.showPasswordDialog(preferences, "Confirm Password", dialogMessage, new DeletePasswordClickListener(this));
        } else {
            Preferences.deleteAccount(preferences, playerId, null);
        }
    }
}
