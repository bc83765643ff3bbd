/*
 * Handles the Reply button by opening the activity's send-message dialog addressed back to the
 * sender. Before that, a state-0 message gets the same friend-list request as the other buttons.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import com.norrato.cribbage.model.PrivateMessage;

class MessageReplyListener implements DialogInterface.OnClickListener {
   final MessageListItemListener messageAction;
   final PrivateMessage message;

   MessageReplyListener(MessageListItemListener messageAction, PrivateMessage message) {
      this.messageAction = messageAction;
      this.message = message;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (this.message.getState() == 0) {
         this.messageAction.activity.requestFriendList();
      }
      // The prefix check is case-sensitive: "Game" becomes "Re: Game", "Re: Game" is kept, and
      // "RE: Game" becomes "Re: RE: Game".
      String replySubject = this.message.getSubject().startsWith("Re:") ? "" : "Re: ";
      replySubject += this.message.getSubject();
      MessageListItemListener itemListener = this.messageAction;
      // The sender name is passed as stored, so it may be null when the list was opened without
      // one.
      itemListener.activity.showSendMessageDialog(itemListener.playerId, 
                                                  itemListener.senderName, replySubject, null);
   }
}
