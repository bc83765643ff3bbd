/*
 * Handles the Regular Game button of the player invite dialog by asking the activity to create a
 * game with this player, with false and 0L as the first two arguments.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class PlayerRegularGameListener implements DialogInterface.OnClickListener {
   final PlayerActionListener playerAction;

   PlayerRegularGameListener(PlayerActionListener playerAction) {
      this.playerAction = playerAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // regular game
      this.playerAction.activity.startCreateGame(false, 0L, this.playerAction.playerId, this.playerAction.playerName);
   }
}
