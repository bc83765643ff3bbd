/*
 * Handles the OK button of a message dialog: if the message is in state 0 it asks the activity to
 * request the friend list, and otherwise it does nothing.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;

import com.norrato.cribbage.model.PrivateMessage;

class MessageOkClickListener implements DialogInterface.OnClickListener {

    final PrivateMessage message;
    final MessageItemClickListener owner;

    MessageOkClickListener(MessageItemClickListener m, PrivateMessage pm) {
        owner = m;
        message = pm;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(message.getState() == 0)
        {
            owner.activity.requestFriendList();
        }
    }
}
