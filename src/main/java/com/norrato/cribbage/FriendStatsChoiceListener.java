/*
 * Acts on the choice from the stats list built by FriendActionListener. The first entry opens
 * ShowStatsActivity for the friend. The next two send a versus-stats request or a ratings request
 * over the activity's connection.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;

class FriendStatsChoiceListener implements DialogInterface.OnClickListener {
   final FriendActionListener friendAction;

   FriendStatsChoiceListener(FriendActionListener friendAction) {
      this.friendAction = friendAction;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Index 3, Cancel, has no case here, so the list just closes.
      switch (which) {
         case 0: {
            // player stats
            this.friendAction.activity.mustDisconnect = false;
            this.friendAction.activity.mustStopPing = false;
            this.friendAction.activity.log("*** ViewStats - Disconnect/Ping State Changed - mustDisconnect:" +
                             this.friendAction.activity.mustDisconnect + " mustStopPing:" + this.friendAction.activity.mustStopPing);
            Intent intent = new Intent(this.friendAction.activity, ShowStatsActivity.class);
            intent.putExtra("loadPlayer", this.friendAction.playerInfo);
            // Request code 99 tags the result that comes back to the host activity when the stats
            // screen finishes.
            this.friendAction.activity.startActivityForResult(intent, 99);
            break;
         }
         case 1: {
            // player versus stats
            if (this.friendAction.activity.connectionHandler != null && this.friendAction.activity.connectionHandler.isConnected()) {
               this.friendAction.activity.connectionHandler.sendPlayerVersusStatRequest(this.friendAction.friendId);
            }
            break;
         }
         case 2: {
            // player ratings
            if (this.friendAction.activity.connectionHandler != null && this.friendAction.activity.connectionHandler.isConnected()) {
               this.friendAction.activity.connectionHandler.sendPlayerRatingsRequest(this.friendAction.friendId);
            }
            break;
         }
      }
   }
}
