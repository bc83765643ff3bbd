/*
 * Handles Delete on an open message by asking for confirmation in a second dialog. Its Delete
 * button runs MessageDeleteConfirmClickListener and its Cancel button only closes it.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PrivateMessage;

class MessageDeleteClickListener implements DialogInterface.OnClickListener {

    final PrivateMessage message;
    final MessageItemClickListener owner;

    MessageDeleteClickListener(MessageItemClickListener m, PrivateMessage pm) {
        owner = m;
        message = pm;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For a message in state 0 the friend list is requested before the confirmation appears,
        // so this happens even if the user then cancels.
        if(message.getState() == 0)
        {
            owner.activity.requestFriendList();
        }
        
        AlertDialog.Builder builder2 = new AlertDialog.Builder(owner.activity);
        
        builder2.setTitle("Confirm Delete");
        builder2.setMessage("Please confirm you wish to delete this message.");
        builder2.setPositiveButton("Delete", new MessageDeleteConfirmClickListener(this));
        builder2.setNegativeButton("Cancel", null);
        builder2.show();
    }
}
