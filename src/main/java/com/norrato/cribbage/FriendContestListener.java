/*
 * Handles the Contest button of the invite dialog. Guests get the activity's restriction notice,
 * and everyone else goes to the contest agreement for this friend. The guest flag is read when the
 * button is clicked, not when the dialog was built.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class FriendContestListener implements DialogInterface.OnClickListener {
   final FriendActionListener friendAction;

   FriendContestListener(FriendActionListener friendAction) {
      this.friendAction = friendAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // contest
      if (this.friendAction.activity.isGuest) {
         // guest users are not allowed to have contests
         this.friendAction.activity.showContestsRestricted();
      }
      else {
         // prompt for contest agreement
         this.friendAction.activity.showContestAgreement(true, null, this.friendAction.friendId, this.friendAction.friendName);
      }
   }
}
