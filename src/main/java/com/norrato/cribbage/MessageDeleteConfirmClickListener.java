/*
 * Sends the delete request for the message held by its MessageDeleteClickListener, reaching the
 * activity through that listener's owner; without a connected connection the tap does nothing.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

class MessageDeleteConfirmClickListener implements DialogInterface.OnClickListener {

    final MessageDeleteClickListener owner;

    MessageDeleteConfirmClickListener(MessageDeleteClickListener m) {
        owner = m;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if((owner.owner.activity.connection != null) && (owner.owner.activity.connection.isConnected()))
        {
            owner.owner.activity.connection.sendFriendMessageDelete(owner.message.getMessageId());
        }
    }
}
