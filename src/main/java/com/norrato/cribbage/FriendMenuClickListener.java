/*
 * Handles a choice in a friend's option menu, where the tapped position from 0 to 5 picks invite,
 * message, find, stats, hide or delete for one player. The constructor stores the activity, the
 * player's info, name and id. The dialogs built here hand this object to
 * InviteContestClickListener, InviteRegularGameClickListener and ViewStatsItemClickListener, which
 * read those fields back through their owner reference to call the activity.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PlayerInfo;

class FriendMenuClickListener implements DialogInterface.OnClickListener {
    
    /**
     * Package-private and final so the child listeners can read them through owner; they are set
     * once in the constructor and never changed.
     */
    final ShowGamesListTabHostActivity activity;
    final long id;
    final String name;
    final PlayerInfo info;

    FriendMenuClickListener(ShowGamesListTabHostActivity a, PlayerInfo i, String n, long playerId) {
        activity = a;
        info = i;
        name = n;
        id = playerId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position of the tapped item in the menu list, so that list's order must
        // match these cases; a position outside 0 to 5 does nothing.
        switch(which)
        {
            case 0: // invite to game
                // Any status other than 1 blocks the invite and shows a dialog with only an OK
                // button, which has no listener and just closes it.
                if(info.getStatus() != 1)  // 1 = online
                {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                    builder2.setTitle("Friend is Offline");
                    builder2.setMessage("This friend is currently offline. Your friend must be online in order to invite them to a game.");
                    builder2.setPositiveButton("OK", null);
                    builder2.show();
                }
                else
                {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                    
                    builder2.setTitle("Contest or Regular Game?");
                    builder2.setMessage("Do you want this to be a Contest for a prize, or a regular game against \"" + name + "\"?");
                    // Contest is on the neutral button and Regular Game on the positive one; both
                    // listeners get this object so they can read id and name.
                    builder2.setNeutralButton("Contest", new InviteContestClickListener(this));
                    builder2.setPositiveButton("Regular Game", new InviteRegularGameClickListener(this));
                    builder2.setNegativeButton("Cancel", null);
                    builder2.show();
                }
                
                break;
                
            case 1: // send a message
                activity.showSendMessageDialog(id, name, null, null);
                
                break;
                
            case 2: // find a player
                activity.findPlayerNameById(id);
                break;
                
            case 3: // view stats/ratings
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                
                builder2.setTitle("View Stats or Ratings");
                // The array order sets the which values that ViewStatsItemClickListener switches
                // on; Cancel is index 3, which it has no case for, so picking it only closes the
                // list.
                builder2.setItems(new String[] {"Player Statistics", "Versus Statistics", "Player Ratings", "Cancel"}, new ViewStatsItemClickListener(this));
                builder2.show();
                break;
                
            case 4: // remove or hide
                // The stored friend type from info is passed along with id and name.
                activity.confirmFriendHide(id, name, info.getFriendType());
                break;
                
            case 5: // delete friend
                activity.confirmFriendDelete(id, name);
                break;
        }
        
    }
}
