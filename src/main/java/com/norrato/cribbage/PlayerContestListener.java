/*
 * Handles the Contest button of the player invite dialog. Guests are shown the activity's
 * restriction notice, and other users get the contest agreement for this player. The guest flag is
 * checked at click time.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class PlayerContestListener implements DialogInterface.OnClickListener {
   final PlayerActionListener playerAction;

   PlayerContestListener(PlayerActionListener playerAction) {
      this.playerAction = playerAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // contest
      if (this.playerAction.activity.isGuest) {
         // guest users are not allowed to have contests
         this.playerAction.activity.showContestsRestricted();        
      }
      else {
         // prompt for contest agreement
         this.playerAction.activity.showContestAgreement(true, null, this.playerAction.playerId, this.playerAction.playerName);
      }
   }
}
