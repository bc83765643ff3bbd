/*
 * Handles the Regular Game button from the roster by starting game creation with false, 0L and the
 * friend's stored id and name.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class RosterRegularGameClickListener implements DialogInterface.OnClickListener {
    final FriendRosterMenuClickListener owner;

    RosterRegularGameClickListener(FriendRosterMenuClickListener f) {
        owner = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.startCreateGame(false, 0L, owner.id, owner.name);
    }
}
