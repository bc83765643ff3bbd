/*
 * Handles the Delete button of the message dialog. For a state-0 message it first makes the same
 * friend-list request as the other buttons, then asks for confirmation before anything is deleted.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PrivateMessage;

class MessageDeleteListener implements DialogInterface.OnClickListener {
   final MessageListItemListener messageAction;
   final PrivateMessage message;

   MessageDeleteListener(MessageListItemListener messageAction, PrivateMessage message) {
      this.messageAction = messageAction;
      this.message = message;
   }

    @Override
   public void onClick(DialogInterface dialog, int which) {
      // The refresh happens before the confirmation dialog appears, so it runs even if the user
      // then cancels the delete.
      if (this.message.getState() == 0) {
         this.messageAction.activity.requestFriendList();
      }
      AlertDialog.Builder builder2 = new AlertDialog.Builder(this.messageAction.activity);
      builder2.setTitle("Confirm Delete");
      builder2.setMessage("Please confirm you wish to delete this message.");
      // Passes itself so the confirm handler can reach both the message and the activity.
      builder2.setPositiveButton("Delete", new MessageDeleteConfirmListener(this));
      builder2.setNegativeButton("Cancel", null);
      builder2.show();
   }
}
