/*
 * Acts on the choice from the stats list built by PlayerActionListener. The first entry launches
 * ShowStatsActivity with the player's info. The second and third send a versus-stats request or a
 * ratings request through the activity's connection.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;

class PlayerStatsChoiceListener implements DialogInterface.OnClickListener {
   final PlayerActionListener playerAction;

   PlayerStatsChoiceListener(PlayerActionListener playerAction) {
      this.playerAction = playerAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Index 3, Cancel, falls through every case, so the list just closes.
      switch (which) {
         case 0: {
            // player stats
            this.playerAction.activity.mustDisconnect = false;
            this.playerAction.activity.mustStopPing = false;
            this.playerAction.activity.log("*** ViewStats - Disconnect/Ping State Changed - mustDisconnect:" +
                             this.playerAction.activity.mustDisconnect + " mustStopPing:" + this.playerAction.activity.mustStopPing);
            Intent intent = new Intent(this.playerAction.activity, ShowStatsActivity.class);
            intent.putExtra("loadPlayer", this.playerAction.playerInfo);
            // Request code 99 identifies this launch when its result returns to the host activity.
            this.playerAction.activity.startActivityForResult(intent, 99);
            break;
         }
         case 1: {
            // player versus stats
            if (this.playerAction.activity.connectionHandler != null && this.playerAction.activity.connectionHandler.isConnected()) {
               this.playerAction.activity.connectionHandler.sendPlayerVersusStatRequest(this.playerAction.playerId);
            }
            break;
         }
         case 2: {
            // player ratings
            if (this.playerAction.activity.connectionHandler != null && this.playerAction.activity.connectionHandler.isConnected()) {
               this.playerAction.activity.connectionHandler.sendPlayerRatingsRequest(this.playerAction.playerId);
            }
            break;
         }
      }
   }
}
