/*
 * Handles the OK button of the message dialog. Besides closing the dialog, a message that was in
 * state 0 makes the activity request a new friend list.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import com.norrato.cribbage.model.PrivateMessage;

class MessageOkListener implements DialogInterface.OnClickListener {
   final MessageListItemListener messageAction;
   final PrivateMessage message;

   MessageOkListener(MessageListItemListener messageAction, PrivateMessage message) {
      this.messageAction = messageAction;
      this.message = message;
   }

    @Override
   public void onClick(DialogInterface dialog, int which) {
      if (this.message.getState() == 0) {
         this.messageAction.activity.requestFriendList();
      }
   }
}
