/*
 * Runs when the message dialog is cancelled, for example with the back button. It asks the
 * activity for a fresh friend list only if the message was in state 0, the same state that
 * triggers sendMarkRead when the dialog opens.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import com.norrato.cribbage.model.PrivateMessage;

class MessageCancelListener implements DialogInterface.OnCancelListener {
   final MessageListItemListener messageAction;
   final PrivateMessage message;

   MessageCancelListener(MessageListItemListener messageAction, PrivateMessage message) {
      this.messageAction = messageAction;
      this.message = message;
   }

    @Override
   public void onCancel(DialogInterface dialog) {
      if (this.message.getState() == 0) {
         messageAction.activity.requestFriendList();
      }
   }
}
