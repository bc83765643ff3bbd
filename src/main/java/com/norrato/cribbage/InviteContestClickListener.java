/*
 * Handles the Contest button of the invite dialog: when the activity's isActive flag is false it
 * opens the contest agreement for the stored id and name, otherwise it shows the
 * restricted-contests dialog.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class InviteContestClickListener implements DialogInterface.OnClickListener {
    
    final FriendMenuClickListener owner;

    InviteContestClickListener(FriendMenuClickListener f) {
        owner = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!owner.activity.isActive) {
            owner.activity.showContestAgreement(true, null, owner.id, owner.name);
        } else {
            owner.activity.showContestsRestrictedDialog();
        }
    }
}
