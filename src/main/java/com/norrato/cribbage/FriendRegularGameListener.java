/*
 * Handles the Regular Game button of the invite dialog by asking the activity to create a game
 * with the friend, passing false and 0L as the first two arguments.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class FriendRegularGameListener implements DialogInterface.OnClickListener {
   final FriendActionListener friendAction;

   FriendRegularGameListener(FriendActionListener friendAction) {
      this.friendAction = friendAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // regular game
      this.friendAction.activity.startCreateGame(false, 0L, this.friendAction.friendId, this.friendAction.friendName);
   }
}
