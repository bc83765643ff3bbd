/*
 * Handles Reply on a message dialog: it requests the friend list for a state 0 message, then opens
 * the send-message dialog for the stored id and name.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import com.norrato.cribbage.model.PrivateMessage;

class MessageReplyClickListener implements DialogInterface.OnClickListener {
    
    final PrivateMessage message;
    final MessageItemClickListener owner;

    MessageReplyClickListener(MessageItemClickListener m, PrivateMessage pm) {
        owner = m;
        message = pm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(message.getState() == 0)
        {
            owner.activity.requestFriendList();
        }
        
        // Subject Hello becomes Re: Hello, while Re: Hello is kept as is; the check is
        // case-sensitive.
        owner.activity.showSendMessageDialog(owner.id, owner.name, (message.getSubject().startsWith("Re:") ? "" : "Re: ") + message.getSubject(), null);
    }
}
