/*
 * Routes a choice from a player's action list to the hosting activity, with the same six entries
 * and flow as the friend menu. Those entries are invite, send or read messages, stats or ratings,
 * hide, and delete. The invite dialog uses PlayerContestListener and PlayerRegularGameListener,
 * and the stats list uses PlayerStatsChoiceListener. Each follow-up reads this object's activity,
 * player info, name and id, which are fixed in the constructor.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PlayerInfo;

//--------------------------------------------------------------------------
// Alert Item Selected Listener
//--------------------------------------------------------------------------
class PlayerActionListener implements DialogInterface.OnClickListener {
   /**
    * These fields are package-visible so that the follow-up listeners can read them directly.
    */
   final ShowGamesListTabHostActivity activity;
   final PlayerInfo playerInfo;
   final String playerName;
   final long playerId;

   PlayerActionListener(ShowGamesListTabHostActivity activity, PlayerInfo playerInfo, String playerName, long playerId) {
      this.activity = activity;
      this.playerInfo = playerInfo;
      this.playerName = playerName;
      this.playerId = playerId;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // which is the position of the tapped entry; positions 0 to 5 are handled and any other
      // value is ignored.
      switch (which) {
         // Only a status of exactly 1 lets the invite continue; any other status shows an
         // information dialog closed by its OK button.
         case 0: {
            // invite to game
            if (this.playerInfo.getStatus() != 1) {
               // player not online - alert user
               AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
               builder.setTitle("Friend is Offline");
               builder.setMessage("This friend is currently offline. Your friend must be online in order to invite them to a game.");
               builder.setPositiveButton("OK", null);
               builder.show();
            }
            else {
               // online - continue
               AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
               builder.setTitle("Contest or Regular Game?");
               builder.setMessage("Do you want this to be a Contest for a prize, or a regular game against \"" + this.playerName +"\"?");
               // Both buttons receive this listener so they can read the player's id and name;
               // Cancel has no listener and only dismisses the dialog.
               builder.setNeutralButton("Contest", new PlayerContestListener(this));
               builder.setPositiveButton("Regular Game", new PlayerRegularGameListener(this));
               builder.setNegativeButton("Cancel", null);
               builder.show();
            }
            break;
         }
         case 1: {
            // send message
            this.activity.showSendMessageDialog(this.playerId, this.playerName, null, null);
            break;
         }
         case 2: {
            this.activity.requestFriendMessages(this.playerId);
            break;
         }

         case 3: {
            // view stats or ratings
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle("View Stats or Ratings");
            // The fourth entry, Cancel, has no case in PlayerStatsChoiceListener, so choosing it
            // only closes the list.
            builder.setItems(new String[] { "Player Statistics", "Versus Statistics", "Player Ratings", "Cancel" },
                              new PlayerStatsChoiceListener(this));
            builder.show();
            break;
         }
         // Hiding passes the friend type from the player info along with the id and name, and the
         // activity asks for confirmation.
         case 4: {
            // hide friend
            this.activity.confirmHideFriend(this.playerId, this.playerName, this.playerInfo.getFriendType());
            break;
         }
         case 5: {
            // delete friend
            this.activity.confirmDeleteFriend(this.playerId, this.playerName);
            break;
         }
      }
   }
}
