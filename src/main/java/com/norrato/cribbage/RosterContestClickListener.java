/*
 * Handles the Contest button of the roster invite dialog: when the activity's isActive flag is
 * false it shows the contest agreement for the stored id and name, otherwise the
 * restricted-contests dialog.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class RosterContestClickListener implements DialogInterface.OnClickListener {
    final FriendRosterMenuClickListener owner;

    RosterContestClickListener(FriendRosterMenuClickListener f) {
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
