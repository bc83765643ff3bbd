/*
 * Handles the Delete button of the confirmation dialog by sending a delete request for the
 * message's id. The message and the activity are reached through the MessageDeleteListener that
 * built the dialog.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class MessageDeleteConfirmListener implements DialogInterface.OnClickListener {
   final MessageDeleteListener deleteAction;

   MessageDeleteConfirmListener(MessageDeleteListener deleteAction) {
      this.deleteAction = deleteAction;
   }

    @Override
   public void onClick(DialogInterface dialog, int which) {
      // If there is no connection or it is down, nothing is sent and the message is kept.
      if (this.deleteAction.messageAction.activity.connectionHandler != null && 
            this.deleteAction.messageAction.activity.connectionHandler.isConnected()) {
         this.deleteAction.messageAction.activity.connectionHandler.sendFriendMessageDelete(this.deleteAction.message.getMessageId());
      }
   }
}
