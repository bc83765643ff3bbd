/*
 * Routes a choice from a friend's action list to the hosting activity: invite to a game, send or
 * read messages, view stats or ratings, hide, or delete. Inviting an online friend opens a second
 * dialog whose buttons use FriendContestListener and FriendRegularGameListener. The stats entry
 * opens a list handled by FriendStatsChoiceListener. Each follow-up listener holds this object and
 * reads its activity, player info, name and id fields, which the constructor sets once.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PlayerInfo;

//--------------------------------------------------------------------------
// Alert Item Selected Listener
//--------------------------------------------------------------------------
class FriendActionListener implements DialogInterface.OnClickListener {
   /**
    * These fields are package-visible so that the follow-up listeners can read them directly.
    */
   final ShowGamesListTabHostActivity activity;
   final PlayerInfo playerInfo;
   final String friendName;
   final long friendId;

   FriendActionListener(ShowGamesListTabHostActivity activity, PlayerInfo playerInfo, String friendName, long friendId) {
      this.activity = activity;
      this.playerInfo = playerInfo;
      this.friendName = friendName;
      this.friendId = friendId;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // which is the position of the tapped entry; positions 0 to 5 are handled and any other
      // value does nothing.
      switch (which) {
         // Only a status of exactly 1 lets the invite go ahead; any other status shows an
         // information dialog whose OK button just closes it.
         case 0: {
            // invite to game
            if (this.playerInfo.getStatus() != 1) {
               // friend not online - alert user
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
               builder.setMessage("Do you want this to be a Contest for a prize, or a regular game against \"" + this.friendName +"\"?");
               // Both buttons receive this listener so they can reach the friend's id and name;
               // Cancel has no listener and only dismisses the dialog.
               builder.setNeutralButton("Contest", new FriendContestListener(this));
               builder.setPositiveButton("Regular Game", new FriendRegularGameListener(this));
               builder.setNegativeButton("Cancel", null);
               builder.show();
            }
            break;
         }
         case 1: {
            // send message
            this.activity.showSendMessageDialog(this.friendId, this.friendName, null, null);
            break;
         }
         case 2: {
            this.activity.requestFriendMessages(this.friendId);
            break;
         }

         case 3: {
            // view stats or ratings
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle("View Stats or Ratings");
            // The fourth entry, Cancel, has no matching case in FriendStatsChoiceListener, so
            // picking it only closes the list.
            builder.setItems(new String[] { "Player Statistics", "Versus Statistics", "Player Ratings", "Cancel" },
                              new FriendStatsChoiceListener(this));
            builder.show();
            break;
         }
         // Hiding passes the friend type along with the id and name, and the activity asks for
         // confirmation.
         case 4: {
            // hide friend
            this.activity.confirmHideFriend(this.friendId, this.friendName, this.playerInfo.getFriendType());
            break;
         }
         case 5: {
            // delete friend
            this.activity.confirmDeleteFriend(this.friendId, this.friendName);
            break;
         }
      }
   }
}
