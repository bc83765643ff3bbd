/*
 * Opens one private message from a list. The tapped position picks a PrivateMessage, which is
 * shown in a dialog: its title carries the sender and the local send time, and its body shows the
 * styled subject above the text. The Reply, OK, Delete and cancel handlers each receive this
 * listener and the message, so they can reach the activity, name and id stored here. After the
 * dialog is shown, a message in state 0 is reported with sendMarkRead when connected.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import androidx.appcompat.app.AlertDialog;

import com.norrato.cribbage.model.PrivateMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class MessageItemClickListener implements DialogInterface.OnClickListener {
    
    /**
     * This is a raw List that is cast on each use; which indexes it directly, so its order must
     * match the list the user tapped.
     */
    final List messages;
    final String name;
    final long id;
    final ShowGamesListTabHostActivity activity;
    
    MessageItemClickListener(ShowGamesListTabHostActivity a, List array, String n, long playerId) {
        activity = a;
        messages = array;
        name = n;
        id = playerId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final PrivateMessage msg = (PrivateMessage)messages.get(which);
        
        // sender is in title
        // date is under sender in smaller font
        // subject is first line in message (underlined, bold italic)
        // actual message is after subject
        
        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        
        builder2.setIcon(android.R.drawable.ic_dialog_email);
        
        String sender;
        if(name != null)
        {
            sender = "Message From \"" + name + "\"";
        }
        else
        {
            // With no name, the title uses a generic Friend label without quotes.
            sender = "Message From " + "Friend";
        }
        
        DateFormat localDate = DateFormat.getDateInstance(DateFormat.SHORT);
        // This gives a 12-hour clock with an AM/PM marker and the zone name; both formatters use
        // the device's default zone, so the time reads locally.
        SimpleDateFormat localTime = new SimpleDateFormat("hh:mm aa zzz");
        
        localDate.setTimeZone(TimeZone.getDefault());
        localTime.setTimeZone(TimeZone.getDefault());
        
        Date createDate = msg.getCreateDate();
      
        String dateTimeStr = localDate.format(createDate) + " " + localTime.format(createDate);
        
        // generate spannable
        
        int sLen = sender.length();
        
        String title = sender + "\nSent " + dateTimeStr;
        
        Spannable titleText = new SpannableString(title);
        // Example: for name Ann, sender is Message From "Ann", 18 characters, so the size-14 span
        // runs from index 18 (the newline) to the end and styles only the Sent line.
        titleText.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 14, null, null), sLen, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        builder2.setTitle(titleText);
        
        String subject = msg.getSubject();
        String message = msg.getMessage();
        
        String combined = subject + "\n" + "\n" + message;
        
        Spannable messageText = new SpannableString(combined);
        int subLen = subject.length();
        // Both spans cover only the subject; for example, subject Hi gives spans over 0 to 2, and
        // the two newlines in combined leave a blank line before the message text.
        messageText.setSpan(new UnderlineSpan(), 0, subLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, subLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        builder2.setMessage(messageText);
        builder2.setPositiveButton("Reply", new MessageReplyClickListener(this, msg));
        builder2.setNeutralButton("OK", new MessageOkClickListener(this, msg));
        builder2.setNegativeButton("Delete", new MessageDeleteClickListener(this, msg));
        
        // Dismissing by back or an outside tap goes to MessageCancelListener rather than to any
        // button handler.
        builder2.setOnCancelListener(new MessageCancelListener(this, msg));
        
        builder2.show();
        
        // This runs after show() returns, so the mark-read request goes out while the dialog is on
        // screen; when not connected it is skipped without notice.
        if((msg.getState() == 0) &&
                (activity.connection != null) && (activity.connection.isConnected()))
        {
            activity.connection.sendMarkRead(msg.getMessageId());
        }
    }
}
